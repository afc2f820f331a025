/*
 * Holds one contact's database fields in a mutable record. Each setter returns this, so calls can
 * be chained, except setOtpFilename. The status enum tracks progress from created through invited
 * to accepted, and otpOffset and otpFilename locate the one-time pad used with that contact.
 */
package com.quamevio.secrecy;

import android.graphics.Bitmap;

/**
 * Contains details of a contact - as stored in the database
 */
public class Contact
{
	private status _status; 
	private String name; // The contact's name
	private long id; // The id as used internally in the database 
	private String emailAddress; // (If known) the contact's email address
	private String registrationID; // (If known) the contact's registration ID
	private long otpOffset; // The number of bytes used so far from the one time pad for this contact
	private String otpFilename; // The file containing the one time pad for this particular conversation
	private Bitmap photo;
	
	/**
	 * Encoding of status
	 */
	public enum status
	{
		/**
		 * Ordinals follow declaration order, giving the 0, 1 and 2 noted here, so inserting or
		 * reordering constants changes them.
		 */
		created,//(0)
		invited,//(1)
		accepted //(2)
	};

	/**
	 * Fetches then returns the Id (used internally within Secrecy to reference contact)
	 */
	public long getId()
	{
		return id;
	}
	
	/**
	 * Set the Id (used internally within Secrecy to reference contact)
	 */
	public Contact setId(long id)
	{
		this.id = id;
		return this;
	}

	/**
	 * Fetches then returns the contact's name 
	 */
	public String getName() 
	{
		return name;
	}
	
	/**
	 * Sets the contact's name
	 */
	public Contact setName(String name) 
	{
		this.name = name;
		return this;
	}
	
	/**
	 * Fetches then returns the contact's email address
	 */
	public String getEmailAddress() 
	{
		return emailAddress;
	}

	/**
	 * Sets the contact's email address
	 */
	public Contact setEmailAddress(String emailAddress) 
	{
		this.emailAddress = emailAddress;
		return this;
	}
	
	/**
	 * Fetches then returns the contact's registrationID
	 */
	public String getRegistrationID() 
	{
		return registrationID;
	}

	/**
	 * Sets the contact's registrationID
	 */
	public Contact setRegistrationID(String registrationID) 
	{
		this.registrationID = registrationID;
		return this;
	}
	
	/**
	 * Fetches then returns the status
	 */
	public status getStatus() 
	{
		return _status;
	}
	
	/**
	 * Sets the contact's status
	 */
	public Contact setStatus(status status) 
	{
		this._status =status;
		return this;
	}
	
	public Bitmap getPhoto() 
	{
		return photo;
	}

	public Contact setPhoto(Bitmap photo)
	{
		this.photo = photo;
		return this;
	}
	
	/**
	 * Fetches then returns the one time pad offset for this contact, i.e. the number of bytes next available to us in our onetimepad.
	 */
	public long getOtpOffset() 
	{
		return otpOffset;
	}

	/**
	 * Sets the one time pad file's offset.
	 */
	public Contact setOtpOffset(long otpOffset)
	{
		this.otpOffset = otpOffset;
		return this;
	}
	
	/**
	 * Fetches then returns the filename of the one-time pad used to encode messages with this contact.
	 */
	public String getOtpFilename() 
	{
		return otpFilename;
	}

	/**
	 * Sets the filename of the one-time pad
	 */
	public void setOtpFilename(String otpFile) 
	{
		this.otpFilename = otpFile;
	}

	public String toString()
	{
		// Lists display the address; the result is null if no address was ever set.
		return emailAddress;
	}
}
