/*
 * Represents one contact as a name, a photo and a list of email addresses, each with a checked
 * flag that PhoneBook's selection methods read and clear.
 */
package com.quamevio.secrecy;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class PhoneBookContact implements Comparable<PhoneBookContact>
{
	public String Name;
	public Bitmap ContactPhoto;

	public class EmailAddress implements Comparable<EmailAddress>
	{
		public String EmailAdr;
		public boolean isChecked;

		@Override
		public int compareTo(EmailAddress that)
		{
			return (this.EmailAdr.toLowerCase().compareTo(that.EmailAdr.toLowerCase()));
		}
	}

	public ArrayList<EmailAddress> EmailAddresses;

	public void addEmailAddress(String emailAddress)
	{
		EmailAddress anEmailAddress = new EmailAddress();
		// Stored lowercased, so getSelectedEmailAddresses returns only lowercase addresses.
		anEmailAddress.EmailAdr = emailAddress.toLowerCase();
		this.EmailAddresses.add(anEmailAddress);
	}

	public PhoneBookContact(String name, Bitmap contactPhoto)
	{
		this.Name = name;
		this.ContactPhoto = contactPhoto;
		this.EmailAddresses = new ArrayList<>();
	}

	@Override
	public int compareTo(PhoneBookContact another)
	{
		// Sorting ignores case but equals and hashCode do not, so Ann and ann sort as equal yet
		// stay distinct in a set.
		int retval = this.Name.toUpperCase().compareTo(another.Name.toUpperCase());

		return retval;
	}

	@Override
	public int hashCode()
	{
		return Name.hashCode();
	}

	@Override
	public boolean equals(Object o)
	{
		return (Name.equals(((PhoneBookContact) o).Name));
	}
}
