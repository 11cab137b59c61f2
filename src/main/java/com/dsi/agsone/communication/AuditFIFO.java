/*
 * Keeps a disk-backed ring queue of packet lists, one serialized file per slot, named fifoAudit
 * plus the slot index plus .dat. Two indices shared by all methods live in static fields and are
 * stored as one byte each in their own files: HEAD, the next slot to write, and TAIL, the next
 * slot to read. Initialize must run first so the in-memory indices match the disk. SaveToFile then
 * fills the HEAD slot and advances HEAD, PeekFromFile reads the TAIL slot, and IncTail drops that
 * slot once the caller is done with it.
 */
package com.dsi.agsone.communication;

import com.dsi.agsone.Globals;
import com.dsi.agsone.custom.AppendingObjectOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;

public class AuditFIFO {
	/**
	 * Number of slots. Indices wrap from 127 back to 0, and one slot always stays unused so that a
	 * full ring is never mistaken for an empty one.
	 */
	private static int 		FIFO_SIZE = 128;
	private static String strAuditFileExt = ".dat";
	private static String strHeadFileName = "fifoHead.dat";	
	private static String strTailFileName = "fifoTail.dat";
	private static String strAuditFileName = "fifoAudit";	
	private static int		pHEAD = 0;
	private static int		pTAIL = 0;
	private AuditFIFO(){
		//do nothing
	}
	/**
	 * A failure is only printed, and the indices keep whatever values they had before.
	 */
	public static void Initialize() {
		try {
			GetHead();
		  	GetTail();
		}
		catch (Exception ex)	{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Moves HEAD onto TAIL in memory only. No slot file or index file is written here.
	 */
	public static void Delete() {
		try {
			pHEAD = pTAIL;
		}
	 	catch (Exception ex) {
	 		ex.printStackTrace();
	 	}
	}
	
	public static boolean HaveData() {
		if (pHEAD != pTAIL)
			return true;
		else
			return false;
	}
	
	/**
	 * Loads the HEAD index byte from the disk. HEAD points to the file index to be written.
	 */
	public static int GetHead() {
		File fHEAD;
		try	{
			String strPath = Globals.activity.getFilesDir().getPath() + strHeadFileName;
			fHEAD = new File(strPath);
			// A missing index file is created holding 0, and pHEAD keeps its current value.
			if (!fHEAD.exists()){
				fHEAD.createNewFile();
				FileOutputStream fos = new FileOutputStream(fHEAD, false);
				fos.write(0);
				fos.close();
			}
			else
			{
				FileInputStream fis = new FileInputStream(fHEAD);
				FileChannel ch = fis.getChannel();
				FileLock lock = ch.lock(0L, Long.MAX_VALUE, true);
				
				// read returns one byte as 0 to 255, which covers the 0 to 127 range of slot
				// indices.
				pHEAD = fis.read();
				fis.close();
				lock.release();
			}
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}

		
		return pHEAD;
	}
	/**
	 * Loads the TAIL index byte from the disk. TAIL points to the file index to be read.
	 */
	public static int GetTail() {
		File fTAIL;
		try	{
			String strPath = Globals.activity.getFilesDir().getPath() + strTailFileName;
			fTAIL = new File(strPath);
			if (!fTAIL.exists()){
				fTAIL.createNewFile();
				FileOutputStream fos = new FileOutputStream(fTAIL, false);
				fos.write(0);
				fos.close();
			}
			else
			{
				FileInputStream fis = new FileInputStream(fTAIL);
				FileChannel ch = fis.getChannel();
				FileLock lock = ch.lock(0L, Long.MAX_VALUE, true);
				
				pTAIL = fis.read();
				fis.close();
				lock.release();
			}
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}

		
		return pTAIL;
	}
	/**
	 * Incremets the head pointer resets it when needed and resaves it to disk
	 */
	private static void IncHead()
	{
		File fHEAD;
		// Wraps at FIFO_SIZE, so 127 becomes 128 and then 0.
		pHEAD++;
		if (pHEAD>=FIFO_SIZE)
			pHEAD = 0;

		try	{
			String strPath = Globals.activity.getFilesDir().getPath() + strHeadFileName;
			fHEAD = new File(strPath);
			if (!fHEAD.exists()){
				fHEAD.createNewFile();
				FileOutputStream fos = new FileOutputStream(fHEAD, false);
				FileChannel ch = fos.getChannel();
				FileLock lock = ch.lock();
				fos.write(0);
				fos.close();
				lock.release();
			}
			else
			{
				// Opening without append truncates the file, so it holds only the latest index
				// byte.
				FileOutputStream fos = new FileOutputStream(fHEAD);
				FileChannel ch = fos.getChannel();
				FileLock lock = ch.lock();
				
				fos.write(pHEAD);
				fos.close();
				lock.release();
			}
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	
	/**
	 * Incremets the tail pointer resets it when needed and resaves it to disk
	 */
	public static void IncTail()
	{
		File fTAIL;
		pTAIL++;
		if (pTAIL>=FIFO_SIZE)
			pTAIL = 0;
		try	{
			String strPath = Globals.activity.getFilesDir().getPath() + strTailFileName;
			fTAIL = new File(strPath);
			if (!fTAIL.exists()){
				fTAIL.createNewFile();
				FileOutputStream fos = new FileOutputStream(fTAIL, false);
				FileChannel ch = fos.getChannel();
				FileLock lock = ch.lock();
				fos.write(0);
				fos.close();
				lock.release();
			}
			else
			{
				FileOutputStream fos = new FileOutputStream(fTAIL, false);
				FileChannel ch = fos.getChannel();
				FileLock lock = ch.lock();
				
				fos.write(pTAIL);
				fos.close();
				lock.release();
			}
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the audit into the file at the current HEAD (and advances HEAD),
	 * or rewrites the file at the current TAIL when bIncHead is false
	 * @throws Exception 
	 */
	@SuppressWarnings("resource")
	public static void SaveToFile(ArrayList<CommPacket> arLst, boolean bIncHead)throws Exception
	{
		
		// An empty or null list is ignored: no file is written and HEAD does not move.
		if (arLst==null || arLst.size() == 0)
			return;
		// HEAD may not move onto TAIL: that would make the full ring read as empty.
		if (bIncHead && (pHEAD + 1) % FIFO_SIZE == pTAIL)
			throw new IOException("The audit queue is full");
		try {
			String strPath = Globals.activity.getFilesDir().getPath() + strAuditFileName;						
			// Picks the slot: HEAD when adding a new entry, TAIL when rewriting the entry being
			// drained. For example, HEAD 5 gives fifoAudit5.dat.
			strPath+=bIncHead?pHEAD:pTAIL;
			strPath+= strAuditFileExt;
			File fAudit = new File(strPath);
			if (!fAudit.exists())
			{
				fAudit.createNewFile();
			}
			else
			{
				// The slot file is deleted and recreated, so old contents never mix with the new
				// list.
				fAudit.delete();
				fAudit.createNewFile();
			}
			ObjectOutputStream out = null;
			
			// Each packet reopens the file. The first uses a plain ObjectOutputStream, which
			// writes the stream header, and each later one appends through
			// AppendingObjectOutputStream. The previous stream is closed first, so only one stream
			// writes at a time.
			for (int i = 0; i < arLst.size(); i++) {
				boolean bAppend = false;
				if (i>0)
					bAppend = true;
				if (out != null)
					out.close();
				FileOutputStream fos = new FileOutputStream(fAudit, bAppend);
				
				if (bAppend) {
					out = new AppendingObjectOutputStream(fos);
				} else {
				        out = new ObjectOutputStream(fos);
				}
				out.writeObject(arLst.get(i));
			}
			
			try{
				out.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			// HEAD advances only after every packet was written. If a write throws, HEAD stays put
			// and the next save overwrites this slot.
			if (bIncHead)
				IncHead();
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} 
		catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Reads all packets of the file at the current TAIL without removing it from the FIFO
	 */
	public static ArrayList<CommPacket> PeekFromFile()
	{
		// Stays empty when the slot file is missing or its header cannot be read. It may hold only
		// part of the slot if a later object fails to read.
		ArrayList<CommPacket> arLst = new ArrayList<CommPacket>();
		try {

			String strPath = Globals.activity.getFilesDir().getPath() + strAuditFileName;						
			strPath+=pTAIL;
			strPath+= strAuditFileExt;
			
			File fAudit = new File(strPath);

			FileInputStream fis = new FileInputStream(fAudit);
			ObjectInputStream in = new ObjectInputStream(fis);
			// The loop has no end test and stops at the first readObject failure, which includes
			// reaching the end of the file. CreateEntity runs on each packet before it is added.
			while (true)
				try {
					CommPacket cp = (CommPacket) in.readObject();
					cp.CreateEntity();
					arLst.add(cp);
				}
				catch (Exception ex)	{
					ex.printStackTrace();
				break;
				}
			in.close();
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		return arLst;
	}
}
