package com.quamevio.secrecy;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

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
	 * earlier call. XORs the plaintext's UTF-8 bytes with as many bytes of the contact's one-time
	 * pad, from the contact's offset on, and moves that offset past them so no pad byte is used
	 * twice. Returns false, leaving the offset, when the pad is missing or too short.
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
			
			   File sdCard   = Environment.getExternalStorageDirectory();
			   File dir      = new File (sdCard.getAbsolutePath());
			   File file     = new File(dir, contact.getOtpFilename());
			  
			   byte[] plain = plaintext.getBytes(Charset.forName("UTF-8"));
			   byte[] buffer = new byte[plain.length];
			   InputStream is;
			   try {
			    is = new FileInputStream(file);
			    int read = 0, count = 0;
			    is.skip(originalOffset);
			    while (read < buffer.length && (count = is.read(buffer, read, buffer.length - read)) > 0) {
			    	read += count;
			    }
			    is.close();
			    
			    if (read < buffer.length) {
			    	Misc.logMe(context, Misc.ERROR, "Encryption.Encrypt", "One-time pad " + contact.getOtpFilename() + " too short for " + contact.getName());
			    	return false;
			    }
			    
			    for (int i = 0; i < plain.length; i++) {
			    	plain[i] ^= buffer[i];
			    }
			    cipherText = Misc.Base64Encode(plain);
			    newOffset = originalOffset + plain.length;
			    contact.setOtpOffset(newOffset);
			    secApp.getContactBLL().updateContact(contact);
			    isSuccess = true;
			    
			   } catch (Exception ex) {
				   Misc.logMe(context, Misc.ERROR, "Encryption.Encrypt", "Cannot read one-time pad " + contact.getOtpFilename() + ": " + ex.toString());
			   }
			   
		}
		
		
	}
	
	return isSuccess;
	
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
