/*
 * Runs an endless worker loop that keeps the shared socket manager in Globals in step with the
 * stored socket settings and drains the AuditFIFO one slot at a time. Each pass sends the unsent
 * packets of the TAIL slot in order and passes audit IDs from start and beacon packets to the
 * packets after them. It then writes the slot back and advances TAIL only if every send succeeded.
 * A failed send pauses the loop for five minutes, and the same slot is retried later. While the
 * queue is empty, version control is updated at most once an hour.
 */
package com.dsi.agsone.communication;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dsi.agsone.Globals;
import com.dsi.agsone.R;
import com.dsi.agsone.communication.CommPacket.PacketType;
import com.dsi.agsone.communication.Misc.VersionControl;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * onHandleIntent returns only when its thread is interrupted between passes. It polls once a
 * second to keep the socket alive and to drain the audit FIFO.
 */
public class BackgroundCommService extends IntentService{
	/**
	 * ID for success notices. It is incremented after each one so they do not replace each other,
	 * and it is passed to every Send.
	 */
	int nNotificationID = 111000;
    Handler mHandler;
	public BackgroundCommService() {
        super("BackgroundCommService");
        mHandler = new Handler();

    }
    @Override
    protected void onHandleIntent(Intent intent) {


	
        // Starting at time 0 makes the first idle pass run the version update at once.
        Calendar last_update = Calendar.getInstance();
        last_update.setTimeInMillis(0);
        
        VersionControl vc = new VersionControl();
        vc.Initialize();

        if (SocketCommManager.SettingsExists(this.getApplicationContext()))
        {
			if (Globals.socketManager==null)
				Globals.socketManager =new SocketCommManager(this);

        }

        Calendar dLastWebsocketPing = Calendar.getInstance();
        while (true)
        {
	        //Make the thread sleep for a second!
	        try {
				// An interrupt during this one-second sleep is the only way the loop ends.
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				return;
			}
	        
	        synchronized (this) {
		        try
		        {
			        // Each pass handles one of four cases. It creates a manager once settings
			        // exist, stops and drops it once settings are gone, rebuilds it when settings
			        // changed, or otherwise reconnects or pings.
			        if (SocketCommManager.SettingsExists(this.getApplicationContext()) && Globals.socketManager == null) {
						Globals.socketManager = new SocketCommManager(this);
			        } else if (!SocketCommManager.SettingsExists(this.getApplicationContext()) && Globals.socketManager != null) {
						Globals.socketManager.Stop();
						Globals.socketManager = null;
					}
			        else  if (SocketCommManager.SettingsExists(this.getApplicationContext())){
				        if (Globals.socketManager!=null) {
					        if (SocketCommManager.SettingsChanged(this.getApplicationContext())) {
						        Log.d("WEB SOCKET", "Settings Changed!");
						        Globals.socketManager.Stop();
						        Globals.socketManager = new SocketCommManager(this);
					        } else if (!Globals.socketManager.IsConnected()) {
						        Log.d("WEB SOCKET", "Socket disconnected try go connect again!");
						        // After reconnecting, the pass waits three seconds and restarts
						        // the ping timer, so no ping follows right away.
						        Globals.socketManager.CloseSocket();
						        Globals.socketManager.Connect();
						        Thread.sleep(3000);
						        dLastWebsocketPing = Calendar.getInstance();
					        } else {
						        //check if we have 30 sec or time away from the last ping
						        if ((dLastWebsocketPing.getTimeInMillis() + (30 * 1000)) <= Calendar.getInstance().getTimeInMillis()) {
							        dLastWebsocketPing = Calendar.getInstance();
							        Globals.socketManager.Ping();
						        }
					        }
				        }
			        }

		        	if (AuditFIFO.HaveData())	{
		        		ArrayList<CommPacket> arLst = AuditFIFO.PeekFromFile();
		        		// An empty result means the TAIL slot is missing or unreadable, so that
		        		// slot is skipped. With no packets, SaveToFile returns at once and the
		        		// later IncTail is not reached, so TAIL moves only once.
		        		if (arLst.size() == 0) {
		        			AuditFIFO.IncTail();
		        		}
		        		// Holds the last start or beacon ID seen. It is given to each later packet
		        		// that is not itself a start, task or beacon.
		        		int nAuditID = 0;
		        		boolean bDontRemoveAudit = false;
		        		for (int i = 0; i < arLst.size(); i++) {
		        			CommPacket cp = arLst.get(i);
		        			// Packets sent in an earlier pass are skipped. A sent start or beacon
		        			// still supplies its ID, so packets retried after a failure link to
		        			// the same audit or result.
		        			if (cp.IsPacketSent()) {
		    	            	if (cp.m_eType == PacketType.PT_AUDIT_START ||
		    	            			cp.m_eType == PacketType.PT_CAF_RESULT_START || cp.m_eType == PacketType.PT_BEACON)	{
		    	            		nAuditID = cp.nAuditID;
		    	            	}
		        				
		        				continue;
		        			}
		                   	// CAF result packets take the ID through SetCafResultID, and every
		                   	// other linked type takes it through SetAuditID.
		                   	if (cp.m_eType != PacketType.PT_AUDIT_START &&
		        					cp.m_eType != PacketType.PT_TASK &&
		        					cp.m_eType != PacketType.PT_CAF_RESULT_START &&
		        					cp.m_eType != PacketType.PT_BEACON) {
			        			if (cp.m_eType == PacketType.PT_CAF_RESULT) {
									cp.SetCafResultID(nAuditID);
								}
								else
			        				cp.SetAuditID(nAuditID);
		        			}
		        			// On a failed send, the later packets are not tried and TAIL is kept,
		        			// so the same slot is retried after the pause.
		        			if (! cp.Send(this, nNotificationID)) {
		        				bDontRemoveAudit = true;
                                try{
                                    // A user notice is raised only for logical errors while not
                                    // offline. It uses a fixed ID, so a new failure notice
                                    // replaces the previous one.
                                    if (cp.bHaveLogicalError && !Globals.bOfflineMode) {
                                        NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            NotificationChannel notificationChannel = new NotificationChannel(Globals.CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                                            if (mNotifyManager != null) {
                                                mNotifyManager.createNotificationChannel(notificationChannel);
                                            }
                                        }
                                        String strNotificationText = getString(R.string.FailedAudit);

                                        // A non-empty notification text on the first packet
                                        // switches the title to a fixed phrase.
                                        if (arLst.get(0).strNotificationText.length() > 0)
                                            strNotificationText = "Sending failed";

                                        NotificationCompat.Builder mBuilder =
                                                new NotificationCompat.Builder(this)
                                                        .setSmallIcon(R.drawable.ic_launcher)
                                                        .setContentTitle(strNotificationText)
                                                        .setContentText(cp.m_strResult)
                                                        .setStyle(new NotificationCompat.BigTextStyle()
                                                                .bigText(cp.m_strResult));

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            mBuilder.setChannelId(Globals.CHANNEL_ID);
                                        }
                                        // Sets an ID for the notification
                                        int mNotificationId = 12345;
										if (mNotifyManager != null) {
											mNotifyManager.notify(mNotificationId, mBuilder.build());
										}
                                    }
                                }
                                catch (Exception eNotifications){
                                    eNotifications.printStackTrace();
                                }

                                try{
									// Pauses for five minutes before the retry. An interrupt here
									// is only printed, and the loop carries on.
									Thread.sleep(5*60*1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
		        				break;
		        			}
		                	// The ID is taken only after a successful send and then passed to the
		                	// packets that follow.
		                	if (cp.m_eType == PacketType.PT_AUDIT_START || 
		                			cp.m_eType == PacketType.PT_CAF_RESULT_START || cp.m_eType == PacketType.PT_BEACON)	{
		                		nAuditID = cp.nAuditID;
		                	}
		        		}
		            	// The slot is rewritten at TAIL, not HEAD, with the packets as they stand
		            	// after this pass, so a retry reads back the IDs set here.
		            	AuditFIFO.SaveToFile(arLst, false);
		            	
		            	if (!bDontRemoveAudit && arLst.size() > 0) {
		            		// Tasks and beacons finish without a success notice. For any other
		            		// first packet, the notice shows that packet's audit number.
		            		if (arLst.get(0).m_eType != PacketType.PT_TASK && arLst.get(0).m_eType != PacketType.PT_BEACON) {
                                NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    NotificationChannel notificationChannel = new NotificationChannel(Globals.CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                                    if (mNotifyManager != null) {
                                        mNotifyManager.createNotificationChannel(notificationChannel);
                                    }
                                }
                                String strNotificationText = getString(R.string.AuditSent);
                                String strNotificationTextInside = getString(R.string.Audit) + " number: " + arLst.get(0).nAuditID;

                                if (arLst.get(0).strNotificationText.length() > 0) {
                                    strNotificationText = "Send successfully";
                                    strNotificationTextInside = "";
                                }

                                NotificationCompat.Builder mBuilder =
                                        new NotificationCompat.Builder(this)
                                                .setSmallIcon(R.drawable.ic_launcher)
                                                .setContentTitle(strNotificationText)
                                                .setContentText(strNotificationTextInside)
                                                .setStyle(new NotificationCompat.BigTextStyle()
                                                        .bigText(strNotificationTextInside));

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    mBuilder.setChannelId(Globals.CHANNEL_ID);
                                }
                                if (mNotifyManager != null) {
									mNotifyManager.notify(nNotificationID++, mBuilder.build());
								}
                            }
			            	// TAIL advances only when every packet was sent, which removes the
			            	// slot from the queue.
			            	AuditFIFO.IncTail();
		            	}
		        	}
		            else
		            {
		        		// The version update runs only while the queue is empty, and at most once
		        		// per 3,600,000 ms.
		        		if ((last_update.getTimeInMillis()+ (1000*60*60)) < Calendar.getInstance().getTimeInMillis())
		        		{
		        			last_update = Calendar.getInstance();
		        			vc.Update(this);
		        		}
		        		
		        	}
	        	}
		        catch (Exception ex)
		        {
		        	// Any exception ends only the current pass, and the loop goes on with the next
		        	// second.
		        	Log.d("COMMUNICATION","EXCEPTION: " + ex.toString());
		        }
	        }
        }
    }
	@Override
    public int onStartCommand(Intent intent,int flags, int startId ){
        // Loads HEAD and TAIL from disk before the intent is queued for onHandleIntent.
        AuditFIFO.Initialize();
        return super.onStartCommand(intent,flags,startId);
    }



}
