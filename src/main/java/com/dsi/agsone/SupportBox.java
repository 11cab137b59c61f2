/*
 * Shows a support-ticket dialog whose subject and message fields are prefilled from text saved on
 * Globals.activity.objServer. Pressing Create saves both fields back, then either reopens the
 * dialog with a toast when a field is empty or calls SendSupportTicket. If inflating the layout
 * throws InflateException, no dialog appears and nothing is reported.
 */
package com.dsi.agsone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class SupportBox {

public static void Show(final MainActivity activity)
{
	try
	{
	final LayoutInflater factory = activity.getLayoutInflater();
	final View supportbox = factory.inflate(R.layout.supportbox,activity.findViewById( R.id.supportView )  );
	final EditText textTicketSub = supportbox.findViewById( R.id.supportSubject );
	// Text size comes from Globals.txtSize, in scaled pixels.
	textTicketSub.setTextSize(TypedValue.COMPLEX_UNIT_SP,Globals.txtSize);
	
	// Only non-empty saved text is filled in, so a reopened dialog shows what was typed before.
	if (Globals.activity.objServer.supportSubject.length()>0)
		textTicketSub.setText(Globals.activity.objServer.supportSubject);

	final EditText textTicketAns = supportbox.findViewById( R.id.supportMessage );
	textTicketAns.setTextSize(TypedValue.COMPLEX_UNIT_SP,Globals.txtSize);
	if (Globals.activity.objServer.supportMessage.length()>0)
		textTicketAns.setText(Globals.activity.objServer.supportMessage);

	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	builder.setTitle(activity.getString(R.string.Support)).setCancelable(true).setIcon(R.drawable.ic_launcher).setPositiveButton(activity.getString(R.string.Create),
	    	new DialogInterface.OnClickListener()
		    {
		        public void onClick(DialogInterface dialog, int whichButton)
		        {
		        	// Both fields are saved before validation so that a dialog reopened for a
		        	// missing field keeps what was entered; they are read through the inflated
		        	// view captured above.
		        	Globals.activity.objServer.supportSubject=((EditText) supportbox.findViewById( R.id.supportSubject )).getText().toString();
		        	Globals.activity.objServer.supportMessage=((EditText) supportbox.findViewById( R.id.supportMessage )).getText().toString();
		        	
		        	if (Globals.activity.objServer.supportSubject.length()==0)
		        	{
		        		Toast.makeText(Globals.activity, "Please enter subject.", Toast.LENGTH_LONG).show();
		        		// Shows a fresh dialog, since pressing the button closes this one. It uses
		        		// Globals.activity rather than the activity passed in.
		        		Show(Globals.activity);
		        	}
		        	else if (Globals.activity.objServer.supportMessage.length()==0)
		        	{
		        		Toast.makeText(Globals.activity, "Please enter message.", Toast.LENGTH_LONG).show();
		        		Show(Globals.activity);
		        	}
		        	else
		        		Globals.activity.objServer.SendSupportTicket();
		        }
		     }
	    ).setView(supportbox);
		// Build and show in one step; the dialog is cancelable, so closing it without Create
		// leaves the saved text unchanged.
		builder.show(); 
	
	}
	catch (InflateException e)
	{
	}
}
}
