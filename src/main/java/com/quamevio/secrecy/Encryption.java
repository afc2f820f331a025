package com.quamevio.secrecy;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class Encryption 
{
	public String plainText;
	public String cipherText;
	public long originalOffset;
	public long newOffset;
	
	public boolean isSuccess;
	
	private Context context;
	private SecrecyApplication secApp;
	
	public Encryption(Context context) {
	
	this.context = context;
	secApp = (SecrecyApplication) context.getApplicationContext();
	
	}
	
	/**
	 * Resets the public result fields first, so a caller never sees values left over from an
	 * earlier call. The method returns false on every path.
	 */
	public boolean Encrypt(String plaintext, long contactId){
		
	this.isSuccess = false;
	this.cipherText = "";
	this.plainText = plaintext;
	// -1 marks that no offset has been read yet; real offsets come from the contact's stored
	// value.
	this.originalOffset = -1;
	this.newOffset = -1;
	
	// Shows a toast and returns false when the volume is neither mounted nor mounted read-only.
	if (isExternalStorageReadable() == false){
		Misc.DisplayToast(context, "External storage not readable");
	}
	else{
		
		//get the contact 
		Contact contact  = secApp.getContactBLL().getContactWithId(contactId);
		
		if (contact == null){
			Misc.DisplayToast(context, "Cannot retrieve contact");
		}
		else{
			
			originalOffset = contact.getOtpOffset();
			
			contact.getOtpFilename();
			
			   new File (context.getExternalFilesDir(null), "otp.bin");
			     
			   File sdCard   = Environment.getExternalStorageDirectory();
			   File dir      = new File (sdCard.getAbsolutePath());
			   File file     = new File(dir, "otp2.bin");
			  
			   byte[] buffer = new byte[100];
			   InputStream is;
			   try {
			    is = new FileInputStream(file);
			    // read may fill fewer than 100 bytes, and its return count is not checked.
			    is.read(buffer, 0, 100);
			    
			    is.close();
			    
			   } catch (Exception ex) {
				   ex.toString();
			   }
			   
		}
		
		
	}
	
	return false;
	
	}

	
	/**
	 * Only the fully mounted state allows writing; a read-only mount returns false.
	 */
	public boolean isExternalStorageWritable() 
	{
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) 
	    {
	        return true;
	    }
	    return false;
	}

	/* Checks if external storage is available to at least read */
	public boolean isExternalStorageReadable() 
	{
	    // Both read-write and read-only mounted states allow reading, so either one counts as
	    // readable.
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state) ||
	        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
	    {
	        return true;
	    }
	    return false;
	}
	
}
