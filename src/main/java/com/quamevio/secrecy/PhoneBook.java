/*
 * Holds an in-memory list of contacts, each with email addresses that carry a checked flag, and
 * answers lookups against the device contacts provider. The list is supplied from outside through
 * setPopulatedPhonebook. The selection methods count, collect and clear the checked flags across
 * that list, and treat a list that was never set as having nothing selected. The lookup methods
 * ignore that list and query the provider directly: they walk every contact, open a second cursor
 * for that contact's email rows, and close both before returning. getPhotoForUserName reuses
 * getContactPhoto once it has matched a contact by display name.
 */
package com.quamevio.secrecy;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class PhoneBook
{
    /**
     * Null until setPopulatedPhonebook is called; the selection methods treat null as no contacts.
     */
    private ArrayList<PhoneBookContact> phoneBookContacts;

    public Boolean isPhonebookEmpty()
    {
        // True only while no list has been set; a list that is set but empty gives false.
        return (phoneBookContacts == null);
    }

    public void dumpContacts(Context context)
	{
		// Logs the size first, then builds all names and addresses into one string so the whole
		// list goes out as a single log entry.
		Misc.logMe(context, Misc.VERBOSE, "ActivityInviteContacts.getContacts.doInBackground",
				"Having sorted and uniquified, there are " + phoneBookContacts.size() + " contacts:");
		String log = "";
		for (PhoneBookContact con : phoneBookContacts)
		{
			log += "Name:" + con.Name + "\n";
			for (PhoneBookContact.EmailAddress u : con.EmailAddresses)
				log += "     Email:" + u.EmailAdr + "\n";
		}
		Misc.logMe(context, Misc.VERBOSE, "ActivityInviteContacts.getContacts.doInBackground", log);
	}

	public void setPopulatedPhonebook(ArrayList<PhoneBookContact> populatedPhonebook)
	{
		// Keeps the caller's list itself, not a copy, so later changes to isChecked on those
		// objects are seen by the selection methods.
		phoneBookContacts = populatedPhonebook;
	}

	public ArrayList<PhoneBookContact> retrievePhoneContacts(Context context)
	{
		// Returns the stored list itself, or null if none was set.
		return phoneBookContacts;
	}

    public Bitmap getContactPhoto(long contactId, Context context)
    {
        Bitmap photo = null;

        // For contact id 42 this yields the contact's URI ending in /42, and then the photo
        // sub-directory beneath it, which is queried below.
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        
        Cursor cursor = context.getContentResolver().query(photoUri,
             new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);

        // The provider may return no cursor, which is treated as no photo.
        if (cursor == null)
        {
            return null;
        }
        try
        {
            // Only the first row is read; no row, a null blob, or bytes BitmapFactory cannot
            // decode all leave the result null.
            if (cursor.moveToFirst())
            {
                byte[] data = cursor.getBlob(0);
                if (data != null)
                {
					photo = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                }
            }
        }
        finally
        {
            // Closed in finally so a failure while reading or decoding does not leave the cursor
            // open.
            cursor.close();
        }
        
        return photo;
    }

    public boolean isContactWithThisEmailAddress(Context context, String emailAddress)
    {
        // Walks every contact and, for each one, runs a separate email query filtered by that
        // contact's id, so cost grows with the number of contacts.
        Cursor cur = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        while (cur.moveToNext())
        {
            String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));

            Cursor emailCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id},null);

            while (emailCursor.moveToNext())
            {
				String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				if (email != null && emailAddress.equals(email.toLowerCase()))
				{
					// Both cursors are closed before the early return, since the loop's own
					// closing code is skipped.
					emailCursor.close();
					cur.close();
					return true;
				}
            }

            emailCursor.close();
        }

        cur.close();
        return false;
    }

    public String getNameForUserWithEmailAddress(Context context, String emailAddress)
    {
        String name = null;

        // Same scan as isContactWithThisEmailAddress, with the same rule that the argument must
        // already be lowercase.
        Cursor cur = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        while (cur.moveToNext())
        {
            String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));

            Cursor emailCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id},null);

            while (emailCursor.moveToNext())
            {
				String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				if (email != null && emailAddress.equals(email.toLowerCase()))
				{
					// The outer cursor is still on the matching contact, so its display name is
					// read here before the cursors are closed.
					name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					emailCursor.close();
					cur.close();
					return name;
				}
            }

            emailCursor.close();
        }

        cur.close();
        return name;
    }

    public Bitmap getPhotoForUserName(Context context, String userName)
    {
        Bitmap bmp = null;

        Cursor cur = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        while (cur.moveToNext())
        {
            String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            // The match on display name is exact and case-sensitive; a contact row with a null
            // name never matches.
            if (userName.equals(name))
            {
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));

                bmp = getContactPhoto(Long.parseLong(id), context);

                // A matching contact without a photo does not end the search: if two contacts are
                // named Sam and only the second has a photo, that photo is returned.
                if (bmp != null)
                {
                    break;
                }
            }
        }

        cur.close();
        return bmp;
    }

    public int getNumberOfSelectedEmailAddresses()
    {
        // With no list set this gives 0, whereas getSelectedEmailAddresses gives null.
        if (phoneBookContacts == null)
        {
            return 0;
        }

        int selectedNumber = 0;

        for (PhoneBookContact contact : phoneBookContacts)
        {
            for (PhoneBookContact.EmailAddress eAdr : contact.EmailAddresses)
            {
                if (eAdr.isChecked)
                {
                    selectedNumber++;
                }
            }
        }
        return selectedNumber;
    }

    public ArrayList<String> getSelectedEmailAddresses()
    {
        if (phoneBookContacts == null)
        {
            return null;
        }
        // An empty result, not null, means a list exists but nothing in it is checked.
        ArrayList<String> selectedEmailAddresses = new ArrayList<>();
        for (PhoneBookContact contact : phoneBookContacts)
        {
            for (PhoneBookContact.EmailAddress eAdr : contact.EmailAddresses)
            {
                if (eAdr.isChecked)
                {
                    // Addresses are collected in contact order, then address order; the same
                    // address checked under two contacts appears twice.
                    selectedEmailAddresses.add(eAdr.EmailAdr);
                }
            }
        }

        return selectedEmailAddresses;
    }

    public void unselectAllEmailAddresses()
    {
        // Does nothing when no list has been set; otherwise every checked flag becomes false, so
        // afterwards the count is 0.
        if (phoneBookContacts != null)
        {
            for (PhoneBookContact contact : phoneBookContacts)
            {
                for (PhoneBookContact.EmailAddress eAdr : contact.EmailAddresses)
                {
                    eAdr.isChecked = false;
                }
            }
        }
    }
}
