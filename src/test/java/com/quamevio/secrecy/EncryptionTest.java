/*
 * Tests one-time-pad encryption against a real pad file. setUp writes a ten-byte pad to external
 * storage and creates an accepted contact that uses it. The tests run Encryption.Encrypt and check
 * each result by XORing the Base64-decoded cipher text with the same pad bytes. They show that a
 * successful call moves the contact's stored offset on by the number of UTF-8 bytes encrypted, and
 * that a failed call leaves the offset as it was.
 */
package com.quamevio.secrecy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest
{
	private final byte[] pad = new byte[10];
	private SecrecyApplication app;
	private Contact contact;

	@Before
	public void setUp() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = (SecrecyApplication) RuntimeEnvironment.getApplication();
		for (int i = 0; i < pad.length; i++)
		{
			// The pad bytes follow a fixed formula so that decrypt can XOR with the very bytes the
			// file holds: i=0 gives 11, i=1 gives 48, i=2 gives 85.
			pad[i] = (byte) (37 * i + 11);
		}
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "pad.bin")))
		{
			out.write(pad);
		}
		// The tests rely on the 1 here being the contact's starting pad offset, which is why the
		// first Encrypt reports originalOffset 1.
		contact = app.getContactBLL().createContact("Bob", "reg", "bob@example.com", Contact.status.accepted, 1, "pad.bin");
	}

	private String decrypt(String cipherText, int offset)
	{
		byte[] bytes = Base64.decode(cipherText, Base64.DEFAULT);
		for (int i = 0; i < bytes.length; i++)
		{
			// offset + i must stay below 10, the pad length, or this throws
			// ArrayIndexOutOfBoundsException.
			bytes[i] ^= pad[offset + i];
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	@Test
	public void consecutiveCallsUseConsecutivePadBytes()
	{
		Encryption encryption = new Encryption(app);
		assertTrue(encryption.Encrypt("héj", contact.getId()));
		assertEquals(1, encryption.originalOffset);
		// "héj" is four UTF-8 bytes because é takes two, so the offset goes from 1 to 5.
		assertEquals(5, encryption.newOffset);
		assertEquals("héj", decrypt(encryption.cipherText, 1));

		assertTrue(encryption.Encrypt("yo", contact.getId()));
		assertEquals(5, encryption.originalOffset);
		assertEquals("yo", decrypt(encryption.cipherText, 5));
		// "yo" takes two more bytes, 5 + 2 = 7, and the new offset is written back to the stored
		// contact.
		assertEquals(7, app.getContactBLL().getContactWithId(contact.getId()).getOtpOffset());
	}

	@Test
	public void shortOrMissingPadFailsAndKeepsTheOffset()
	{
		Encryption encryption = new Encryption(app);
		// Ten bytes from offset 1 would need pad bytes 1 to 10, but the file holds only bytes 0 to
		// 9, so Encrypt returns false.
		assertFalse(encryption.Encrypt("ten bytes!", contact.getId()));
		assertEquals(1, app.getContactBLL().getContactWithId(contact.getId()).getOtpOffset());

		// This pad name was never written to storage, so the next Encrypt cannot read a pad.
		contact.setOtpFilename("none.bin");
		app.getContactBLL().updateContact(contact);
		assertFalse(encryption.Encrypt("a", contact.getId()));
		assertEquals(1, app.getContactBLL().getContactWithId(contact.getId()).getOtpOffset());
	}
}
