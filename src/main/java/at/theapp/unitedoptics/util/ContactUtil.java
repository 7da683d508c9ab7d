/*
 * Static helpers for contacting someone and for reformatting a birth date string. composeMail and
 * call hand work to other apps through intents, each with its own handling for the case where that
 * cannot happen.
 */
package at.theapp.unitedoptics.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import at.theapp.unitedoptics.R;

public class ContactUtil {

	/**
	 * The message/rfc822 type limits matching apps to mail clients; resolveActivity is checked
	 * first, so with none installed a toast is shown instead of the start failing.
	 */
	public static void composeMail(Activity activity, String mailaddress, String subject, String text){
	    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	    emailIntent.setType("message/rfc822");
	    
	    // EXTRA_EMAIL takes an array of addresses, so the single address is wrapped.
	    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ mailaddress});
	    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
	 
	    ResolveInfo info=activity.getPackageManager().resolveActivity(emailIntent, 0);
	    
	    if (info != null)
	    	 activity.startActivity(emailIntent);
	    else
	    	Toast.makeText(activity, activity.getString(R.string.no_email_client_installed), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Asks for confirmation before calling; only Yes places the call.
	 */
	public static void call(final Activity a, final String number){
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle(a.getString(R.string.make_call));
		builder.setMessage(a.getString(R.string.call_this_number)+ " " + number);
		builder.setPositiveButton(a.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				//Place the call
				try{
					// ACTION_CALL dials at once and needs the CALL_PHONE permission; any thrown
					// exception is only printed.
					a.startActivity(new Intent (Intent.ACTION_CALL, 
							Uri.parse("tel:" + number)));	
				}catch(Exception e){e.printStackTrace();}
			
			}
		});
		builder.setNegativeButton(a.getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});

		builder.show();
	}
	
	/**
	 * Expects year-month-day separated by dashes and returns day.month.year; parsing to int drops
	 * leading zeros, so a 04 month becomes 4. Any other shape, or null input, returns null.
	 */
	public static String toDotSeperatedBirthdate(String birthdate){
		try{
			String[] split = birthdate.split("-");
			Integer year = Integer.parseInt(split[0]);
			Integer month = Integer.parseInt(split[1]);
			Integer day = Integer.parseInt(split[2]);
			return  String.format("%1$d.%2$d.%3$d",day, month, year);
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
}
