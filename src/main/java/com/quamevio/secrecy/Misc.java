/*
 * Static helpers used across the app: JSON quoting, Base64 and SHA-1 encoding, toasts and dialogs,
 * sound and vibration, gzip file writing, and timestamped logging. logMe is the central path: it
 * formats the time with a shared Calendar and SimpleDateFormat, writes to logcat by level, then
 * stores the entry through the application's log store and purges relative to it. The class lock
 * on logMe protects those two shared formatting objects.
 */
package com.quamevio.secrecy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.text.Editable;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.zip.GZIPOutputStream;

public class Misc {

	// log levels for logMe()
	public static final int VERBOSE = 1;
	/**
	 * Levels run from 1 to 5 in increasing severity; logMe and getLogLevelName map these values,
	 * and any other value is treated as unknown.
	 */
	public static final int DEBUG = 2;
	public static final int INFO = 3;
	public static final int WARN = 4;
	public static final int ERROR = 5;
	
	/**
	 * Mutable and shared; it is used only inside synchronized logMe.
	 */
	static private Calendar cal = Calendar.getInstance();
	/**
	 * SimpleDateFormat is not thread-safe, so it also relies on logMe's lock. The pattern gives
	 * the day name, day, month and time to milliseconds, with no year.
	 */
	static private final SimpleDateFormat timeFormat = new SimpleDateFormat("EEE, d MMM HH:mm:ss.SSS");
	
	// open the help page in the browser
	public static void displayHelpInBrowser(Context cxt){
	    // The help URL is read from string resources.
	    Intent intIntent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(cxt.getResources().getString(R.string.helpurl)));
	    cxt.startActivity(intIntent);
	}
	
	// extract the value inside a edittext identified by id, from within an activity
	public static String getStringFromEditText(Activity activity, int identifier){
		
		// Throws ClassCastException if the view is not an EditText, and NullPointerException if
		// the activity has no view with that id.
		EditText ET = (EditText)activity.findViewById(identifier);
		Editable ED = ET.getText();
		String value = ED.toString();
		return value;
		
	}

	public static String formJsonPair(String name, String value){
	
		// Both sides are quoted, so the value is always a JSON string: formJsonPair("a", "b")
		// gives "a":"b".
		return quote(name) + ":" + quote(value);
	}
	
	/**
	 * Quotes and escapes the string as a JSON string value.
	 */
	public static String quote(String string){
		return JSONObject.quote(string);
	}
	
	public static String Base64Encode(String plaintext) {
    
		// Encodes the UTF-8 bytes. Base64.DEFAULT wraps output lines and ends them with a newline,
		// so code comparing results must allow for it.
		byte[] data = Base64.encode(plaintext.getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);
        return new String(data);
    }
    
	public static String Base64Encode(byte[] plain) {
		byte[] data = Base64.encode(plain, Base64.DEFAULT);
        return new String(data);

    }
	public static String Base64Decode(String plaintext) {
		// Decoded bytes become a String in the platform default charset, which is UTF-8 on
		// Android, so this reverses Base64Encode(String).
		byte[] data = Base64.decode(plaintext.getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);
        return new String(data);
    }
	
	public static void DisplayToast(Context context, String message) {
		
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.show();
	
	}
	
	/**
	 * One shared no-op listener, so the OK button only dismisses the dialog.
	 */
	private static DialogInterface.OnClickListener userNotificationClickListener =
	         new DialogInterface.OnClickListener() {
	             public void onClick(DialogInterface dialog, int which) {
	                 // nothing to do, the dialog just closes
	             }
	         };
	         
	public static void simpleDialog(Context context, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Shown at once; the context must be able to host a dialog, such as an Activity.
		builder.setMessage(message)
				.setPositiveButton("OK", userNotificationClickListener)
				.show();
	}
	
	public static String sha1(String s) {
		
		MessageDigest digest;
 
		try {
			digest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			// Callers get an empty string instead of a hash.
			return "";
		}
 
		digest.reset();
		// getBytes() uses the platform default charset, so the hash of non-ASCII input depends on
		// it.
		byte[] data = digest.digest(s.getBytes());
		// The width is two hex digits per byte, 40 for SHA-1's 20 bytes. Zero-padding restores
		// leading zero bytes that BigInteger drops, and signum 1 keeps a high first bit from
		// making the number negative. Letters are upper case.
		return String.format("%0" + (data.length * 2) + "X", new BigInteger(1,data));
	}
	
	public static void playNotificationSound(Context context) {
		
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(context, notification);
			// Any failure, such as no ringtone being available, is swallowed so that a missing
			// sound does not stop the caller.
			r.play();
		} catch (Exception ex) {
			// this one is not vital enough to log
		}
		
	}
	
	public static void makePhoneVibrate(Context context, int duration){
		
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Vibrates in normal and vibrate ringer modes but not in silent mode; duration is in
		// milliseconds.
		if(am.getRingerMode()!=AudioManager.RINGER_MODE_SILENT){
			
			Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
	        v.vibrate(duration);
			
		}
		
	}
	
	public static String getLogLevelName(int logLevel){
		
		String logLevelName;
		
		switch (logLevel){
			
			case VERBOSE:
				// Names are padded to seven characters so levels line up in log output; unknown
				// levels give "???".
				logLevelName = "Verbose";
				break;
				
			case DEBUG:
				logLevelName = "Debug  ";
				break;
				
			case INFO:
				logLevelName = "Info   ";
				break;
				
			case WARN:
				logLevelName = "Warn   ";
				break;
				
			case ERROR:
				logLevelName = "Error  ";
				break;
				
			default:
				logLevelName = "???";
				break;
			
		}
		
		return logLevelName;
	}
	
	public static synchronized void logMe(Context context, int logLevel, String tag, String logLineOfText){
		
		// One timestamp feeds both the logcat text and the stored entry, so the two agree.
		long lTimestamp = System.currentTimeMillis();
		
        // format Tue, 22 Jul HH:MM:SS.mmm
        cal.setTimeInMillis(lTimestamp);
        String timestamp = timeFormat.format(cal.getTime()).toString();
        
		// The tag goes to logcat separately; the stored entry carries it as a "[tag]" header line
		// above the text instead of the formatted time.
		String textToLog = timestamp +" -> " + logLineOfText;

		// for anyone watching logcat
		switch (logLevel){
		
			case VERBOSE:
				Log.v(tag, textToLog);
				break;
				
			case DEBUG:
				Log.d(tag, textToLog);
				break;
				
			case INFO:
				Log.i(tag, textToLog);
				break;
				
			case WARN:
				Log.w(tag, textToLog);
				break;
				
			case ERROR:
				Log.e(tag, textToLog);
				break;
				
			// Unknown levels skip logcat but are still stored below.
			default:
				break;
		}
		
		// store the entry in the database log, then purge the log relative to the new entry
		Logclass log = ((SecrecyApplication)context.getApplicationContext()).getLogBLL().createLog(lTimestamp, logLevel, "[" + tag + "]\n" +logLineOfText);
		((SecrecyApplication)context.getApplicationContext()).getLogBLL().purgeLog(log.getId());
		
	}
	
	/**
	 * Writes data gzip-compressed to a file at the top of external storage, replacing any existing
	 * file of that name; on any exception it logs at INFO and returns false.
	 */
	public static boolean writeZippedData(Context context, String fileToWriteTo, byte[] data) {
	    
		boolean success = false;
	    try {
		       
		    File root = Environment.getExternalStorageDirectory();
			File dir = new File(root.getAbsolutePath());
			// mkdir on the existing storage root does nothing, and its result is ignored.
			dir.mkdir();
			File fileGz = new File(dir, fileToWriteTo);
		    OutputStream fos = new FileOutputStream(fileGz);
	        GZIPOutputStream zos = new GZIPOutputStream(new BufferedOutputStream(fos));
	        try {
	            zos.write(data);
	        } finally {
	            // Closing the gzip stream writes the trailer, and the finally runs it even if
	            // write throws.
	            zos.close();
	        }
	        
	        fos.close();
	        success = true;
	        
	    } catch (Exception ex) {
	    	logMe(context, INFO, "Misc.writeZippedData", "Exception writing data: "+ ex.toString());
	    }
	    
	    return success;
		
	}
	
}
