package com.dsi.agsone.communication.Beacons;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.dsi.agsone.communication.CommPacket;

import java.util.ArrayList;

/**
 * onHandleIntent never returns. Once a second it sends the oldest slot of the beacons FIFO, and
 * after a failed send it waits a minute before trying again.
 */
public class BackgroundBeaconService extends IntentService {
	private static final int BACK_OFF_MS = 60 * 1000;
	int nNotificationID = 112000;

	public BackgroundBeaconService() {
		super("BackgroundBeaconService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			try {
				if (!BeaconsFIFO.HaveData())
					continue;
				ArrayList<CommPacket> arLst = BeaconsFIFO.PeekFromFile();
				boolean bFailed = false;
				boolean bRejected = false;
				for (int i = 0; i < arLst.size(); i++) {
					CommPacket cp = arLst.get(i);
					if (cp.IsPacketSent())
						continue;
					if (!cp.Send(this, nNotificationID)) {
						bFailed = true;
						// The server refused it: retrying the same reading would not help.
						bRejected = cp.bHaveLogicalError;
						break;
					}
				}
				if (!bFailed || bRejected) {
					BeaconsFIFO.IncTail();
				} else {
					// Keeps the sent flags of the packets that went through for the retry.
					BeaconsFIFO.SaveToFile(arLst, false);
					Thread.sleep(BACK_OFF_MS);
				}
			}
			catch (Exception ex) {
				Log.d("BEACONS", "EXCEPTION: " + ex.toString());
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		BeaconsFIFO.Initialize(this);
		return super.onStartCommand(intent, flags, startId);
	}
}
