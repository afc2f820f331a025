/*
 * Stores contacts in the contacts table of the application's database and turns rows back into
 * Contact objects. Each create or update reads the row back by id through cursorToContact, so the
 * caller receives what the database now holds, or null if no row has that id. Lookups by name,
 * registration id, email address or id load the whole table with getAllContacts and scan it in
 * Java, returning the first match or logging and returning null. Email addresses are lowercased on
 * write, on read and in the email lookup, so matching on them ignores case.
 */
package com.quamevio.secrecy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class ContactBLL {

	/**
	 * Used for logging and, in the constructor, to reach the application object.
	 */
	private Context context;
	/**
	 * Supplies the database on every call through getDatabase; the cast in the constructor throws
	 * ClassCastException unless the application object is a SecrecyApplication.
	 */
	private SecrecyApplication secApp;
	
	
	/**
	 * The order must match the DLL.CONTACT_*_COL indexes, because cursorToContact reads by
	 * position: status, for example, comes from index 4, the fifth name here.
	 */
	private String[] allColumns = { DLL.CONTACT_ID, 
			DLL.CONTACT_NAME, 
			DLL.CONTACT_REGID, 
			DLL.CONTACT_EMAILADR, 
			DLL.CONTACT_STATUS, 
			DLL.CONTACT_OTPOFFSET,
			DLL.CONTACT_OTPFILENAME
			};

	public ContactBLL(Context context) {
		super();
		
		this.context = context;
		
		secApp = (SecrecyApplication) context.getApplicationContext();
	}
	
	
	/**
	 * Overwrites every column of the row with this id, then re-reads that row, so a missing id
	 * gives null rather than an error.
	 */
	synchronized public Contact updateContact(long id, String username, String registrationId, String emailAddress, Contact.status status, long otpOffset, String OtpFilename){
		
		ContentValues values = new ContentValues();
		values.put(DLL.CONTACT_NAME, username);
		values.put(DLL.CONTACT_REGID, registrationId);
		values.put(DLL.CONTACT_EMAILADR, emailAddress.toLowerCase());
		values.put(DLL.CONTACT_STATUS, status.toString());
		values.put(DLL.CONTACT_OTPOFFSET, otpOffset);
		values.put(DLL.CONTACT_OTPFILENAME, OtpFilename);
		
		
		// The number of rows changed is not checked; the query below decides whether a contact is
		// returned.
		secApp.getDatabase().update(DLL.TABLE_NAME_CONTACTS, values, DLL.CONTACT_ID + " = " + id, null);
		
		Cursor cursor = secApp.getDatabase().query(DLL.TABLE_NAME_CONTACTS,
		    allColumns, DLL.CONTACT_ID + " = " + id, null,
		    null, null, null);
		
		// An empty cursor, when no row has this id, gives a null contact.
		cursor.moveToFirst();
		Contact contact = cursor.isAfterLast() ? null : cursorToContact(cursor);
		cursor.close();
		
		if (contact == null)
			Misc.logMe(context, Misc.INFO, "ContactBLL.updateContact", "updateContact (id:" + id + ", username:" + username + ") is null");
		
		return contact;
	}

	/**
	 * Writes all fields of contact back to the row matching its id.
	 */
	synchronized public Contact updateContact(Contact contact){
		
	return updateContact(contact.getId(), contact.getName(), contact.getRegistrationID(), contact.getEmailAddress(),contact.getStatus(), contact.getOtpOffset(), contact.getOtpFilename());
		
	}
	
	/**
	 * The database assigns the id. If insert fails it returns -1, the query then finds no row, and
	 * null is returned.
	 */
	synchronized public Contact createContact(String contactName, String registrationID, String emailAddress, Contact.status status, long otpOffset, String OtpFilename){

	    ContentValues values = new ContentValues();
	    values.put(DLL.CONTACT_NAME, contactName);
	    values.put(DLL.CONTACT_REGID, registrationID);
	    values.put(DLL.CONTACT_EMAILADR, emailAddress.toLowerCase());
	    values.put(DLL.CONTACT_STATUS, status.toString());
	    values.put(DLL.CONTACT_OTPOFFSET, otpOffset);
	    values.put(DLL.CONTACT_OTPFILENAME, OtpFilename);
	    
	    
	    long insertId = secApp.getDatabase().insert(DLL.TABLE_NAME_CONTACTS, null, values);
	    
	    Cursor cursor = secApp.getDatabase().query(DLL.TABLE_NAME_CONTACTS,
	        allColumns, DLL.CONTACT_ID + " = " + insertId, null,
	        null, null, null);
	    
	    cursor.moveToFirst();
	    Contact contact = cursor.isAfterLast() ? null : cursorToContact(cursor);
	    cursor.close();
	    
	    if (contact == null)
	    	Misc.logMe(context, Misc.INFO, "ContactBLL.createContact", "createContact (username:" + contactName + ") is null");
	    
	    return contact;
	}
	

	/**
	 * Only the contact's id is used; an id with no row deletes nothing.
	 */
	synchronized public void deleteContact(Contact contact) {
		long id = contact.getId();
		secApp.getDatabase().delete(DLL.TABLE_NAME_CONTACTS, DLL.CONTACT_ID
			+ " = " + id, null);
	}

	/**
	 * Returns every row in the order the query yields them, with no sort, or an empty list for an
	 * empty table.
	 */
	synchronized public List<Contact> getAllContacts() {
		
		List<Contact> contacts = new ArrayList<Contact>();
	    
	    Cursor cursor = secApp.getDatabase().query(DLL.TABLE_NAME_CONTACTS,
	        allColumns, null, null, null, null, null);
	    
	    cursor.moveToFirst();
	    
	    while (!cursor.isAfterLast()) {
	      Contact contact = cursorToContact(cursor);
	      contacts.add(contact);
	      cursor.moveToNext();
	    }
	    // make sure to close the cursor
	    cursor.close();
	    
	    return contacts;
		
	}
	
	/**
	 * Exact, case-sensitive match. Each call reads the whole table again.
	 */
	synchronized public Contact getContactWithName(String name){
				
		List<Contact> contacts = getAllContacts();
		
		for(Contact contact: contacts) {
		    if (contact.getName().equals(name))
		    	return contact;
		}
		
	    Misc.logMe(context, Misc.INFO, "ContactBLL.getContactWithName", "returning null for name: " + name);
	    
	    return null;
	}
	
	synchronized public Contact getContactWithRegId(String regId){
		
		List<Contact> contacts = getAllContacts();
		
		for(Contact contact: contacts) {
		    if (contact.getRegistrationID().equals(regId))
		    	return contact;
		}
		
		Misc.logMe(context, Misc.INFO, "ContactBLL.getContactWithRegId", "returning null for reg id: " + regId);
		
		return null;
		
	}
	
	synchronized public Contact getContactWithEmailAddress(String emailAddress){
		
		List<Contact> contacts = getAllContacts();
		
		for(Contact contact: contacts) {
		    if (contact.getEmailAddress().equals(emailAddress.toLowerCase()))
		    	return contact;
		}
		
		Misc.logMe(context, Misc.INFO, "ContactBLL.getContactWithEmailAddress", "returning null for email adr: " + emailAddress);
			
		return null;
		
	}
	
	/**
	 * Scans all rows rather than querying by the key.
	 */
	synchronized public Contact getContactWithId(long id){
		
		List<Contact> contacts = getAllContacts();
		
		for(Contact contact: contacts) {
		    if (contact.getId() == id)
		    	return contact;
		}
		
		Misc.logMe(context, Misc.INFO, "ContactBLL.getContactWithId", "returning null for id: " + id);

		return null;
		
	}
	
	/**
	 * Reads by fixed column positions. Contact.status.valueOf throws IllegalArgumentException
	 * unless the stored status text is exactly the name of a constant.
	 */
	synchronized private Contact cursorToContact(Cursor cursor) {
	    Contact contact = new Contact();
	    contact.setId(cursor.getLong(DLL.CONTACT_ID_COL));
	    contact.setName(cursor.getString(DLL.CONTACT_NAME_COL));
	    contact.setRegistrationID(cursor.getString(DLL.CONTACT_REGID_COL));
	    contact.setEmailAddress(cursor.getString(DLL.CONTACT_EMAILADR_COL).toLowerCase());
	    contact.setStatus(Contact.status.valueOf(cursor.getString(DLL.CONTACT_STATUS_COL)));
	    contact.setOtpOffset(cursor.getLong(DLL.CONTACT_OTPOFFSET_COL));
	    contact.setOtpFilename(cursor.getString(DLL.CONTACT_OTPFILENAME_COL));
	    return contact;
	}
	
}
