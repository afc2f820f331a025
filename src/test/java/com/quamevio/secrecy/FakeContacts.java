/*
 * Stands in for the phone book: a content provider that answers queries from rows a test adds in
 * memory. query picks its answer from the URI path. A "data" path returns the email addresses of
 * the person whose id is in args[0]. A three-segment path returns the photo of the person whose id
 * is the middle segment. Any other path returns the id and display name of every person. A
 * person's id is their list position plus one, so each lookup subtracts one.
 */
package com.quamevio.secrecy;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import javax.imageio.ImageIO;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The device's phone book for tests: a contacts provider holding the rows a test adds. */
public class FakeContacts extends ContentProvider
{
	/**
	 * Each row holds a Long id, the name, the photo bytes or null, and a String[] of emails, at
	 * indexes 0 to 3 in that order.
	 */
	private final List<Object[]> people = new ArrayList<>(); // id, name, photo, emails...

	public static FakeContacts install()
	{
		// Registering under the contacts authority routes the app's contacts queries in the test
		// to this provider.
		return Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
	}

	public FakeContacts add(String name, byte[] photo, String... emails)
	{
		// The first person added gets id 1, the second id 2, and so on, matching the "- 1" lookups
		// in query.
		people.add(new Object[] { people.size() + 1L, name, photo, emails });
		return this;
	}

	/** A small photo as the phone book stores it. */
	public static byte[] png() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A new 4x4 RGB image is all black and is encoded as PNG bytes.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", bytes);
		return bytes.toByteArray();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
	{
		List<String> path = uri.getPathSegments();
		if (path.get(0).equals("data"))
		{
			MatrixCursor emails = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Email.DATA });
			// args[0] is parsed as the person id; an id with no matching row throws
			// IndexOutOfBoundsException.
			for (String email : (String[]) people.get(Integer.parseInt(args[0]) - 1)[3])
			{
				emails.addRow(new Object[] { email });
			}
			return emails;
		}
		// Three segments, a contact id between two fixed parts, is taken as a request for that
		// contact's photo.
		if (path.size() == 3)
		{
			MatrixCursor photo = new MatrixCursor(new String[] { ContactsContract.Contacts.Photo.PHOTO });
			Object bytes = people.get(Integer.parseInt(path.get(1)) - 1)[2];
			// A person without a photo yields an empty cursor rather than a row holding null.
			if (bytes != null)
			{
				photo.addRow(new Object[] { bytes });
			}
			return photo;
		}
		MatrixCursor contacts = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME });
		for (Object[] person : people)
		{
			contacts.addRow(new Object[] { person[0], person[1] });
		}
		return contacts;
	}

	/**
	 * The provider only answers queries; creating it always succeeds and writes are no-ops.
	 */
	@Override public boolean onCreate() { return true; }
	@Override public String getType(Uri uri) { return null; }
	@Override public Uri insert(Uri uri, ContentValues values) { return null; }
	@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
	@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
