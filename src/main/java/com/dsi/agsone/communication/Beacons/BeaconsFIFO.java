package com.dsi.agsone.communication.Beacons;

import android.content.Context;

import com.dsi.agsone.Globals;
import com.dsi.agsone.communication.CommPacket;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Disk-backed ring of beacon packet files, like AuditFIFO. HEAD and TAIL are slot indexes kept as
 * one byte each in their own files. Loaded on first use; all methods are synchronized.
 */
public class BeaconsFIFO {
	private static final int FIFO_SIZE = 128;
	private static final String strHeadFileName = "beaconsHead.dat";
	private static final String strTailFileName = "beaconsTail.dat";
	private static final String strPacketFileName = "fifoBeacons";
	private static final String strPacketFileExt = ".dat";
	private static Context m_context;
	private static boolean bInitialized = false;
	private static int pHEAD = 0;
	private static int pTAIL = 0;

	private BeaconsFIFO() {
		//do nothing
	}

	/**
	 * Loads HEAD and TAIL from disk. The context gives the files directory when Globals.activity
	 * is not set (a service started without the activity).
	 */
	public static synchronized void Initialize(Context context) {
		if (context != null)
			m_context = context.getApplicationContext();
		// Without any context it stays unloaded and tries again on the next call.
		if (m_context == null && Globals.activity == null)
			return;
		pHEAD = ReadIndex(strHeadFileName);
		pTAIL = ReadIndex(strTailFileName);
		bInitialized = true;
	}

	private static void EnsureInit() {
		if (!bInitialized)
			Initialize(null);
	}

	public static synchronized boolean HaveData() {
		EnsureInit();
		return pHEAD != pTAIL;
	}

	public static synchronized void IncTail() {
		EnsureInit();
		pTAIL = (pTAIL + 1) % FIFO_SIZE;
		WriteIndex(strTailFileName, pTAIL);
	}

	private static void IncHead() {
		pHEAD = (pHEAD + 1) % FIFO_SIZE;
		// When the ring is full the oldest slot is dropped.
		if (pHEAD == pTAIL)
			IncTail();
		WriteIndex(strHeadFileName, pHEAD);
	}

	/**
	 * Writes the packets into the slot at HEAD and advances HEAD, or rewrites the slot at TAIL
	 * when bIncHead is false.
	 */
	public static synchronized void SaveToFile(ArrayList<CommPacket> arLst, boolean bIncHead) throws Exception {
		if (arLst == null || arLst.size() == 0)
			return;
		EnsureInit();
		File fSlot = GetFile(strPacketFileName + (bIncHead ? pHEAD : pTAIL) + strPacketFileExt);
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fSlot, false));
		try {
			for (int i = 0; i < arLst.size(); i++)
				out.writeObject(arLst.get(i));
		}
		finally {
			out.close();
		}
		if (bIncHead)
			IncHead();
	}

	/**
	 * Reads all packets of the slot at TAIL without removing it. A missing or unreadable file
	 * gives an empty list.
	 */
	public static synchronized ArrayList<CommPacket> PeekFromFile() {
		EnsureInit();
		ArrayList<CommPacket> arLst = new ArrayList<CommPacket>();
		File fSlot = GetFile(strPacketFileName + pTAIL + strPacketFileExt);
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(fSlot));
			while (true)
				try {
					CommPacket cp = (CommPacket) in.readObject();
					cp.CreateEntity();
					arLst.add(cp);
				}
				catch (Exception ex) {
					// End of file, or a bad packet that ends the list early.
					break;
				}
			in.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return arLst;
	}

	private static File GetFile(String strName) {
		Context context = m_context != null ? m_context : Globals.activity;
		return new File(context.getFilesDir(), strName);
	}

	private static int ReadIndex(String strName) {
		try {
			File f = GetFile(strName);
			if (!f.exists())
				return 0;
			FileInputStream fis = new FileInputStream(f);
			int nIdx = fis.read();
			fis.close();
			return (nIdx >= 0 && nIdx < FIFO_SIZE) ? nIdx : 0;
		}
		catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	private static void WriteIndex(String strName, int nIdx) {
		try {
			FileOutputStream fos = new FileOutputStream(GetFile(strName), false);
			fos.write(nIdx);
			fos.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
