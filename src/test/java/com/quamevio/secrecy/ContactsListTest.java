package com.quamevio.secrecy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Typeface;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsListTest
{
	private Phones phones;
	private FakeContacts phoneBook;

	@Before
	public void setUp() throws Exception
	{
		phones = new Phones().start();
		phoneBook = FakeContacts.install();
	}

	@After
	public void tearDown()
	{
		phones.stop();
	}

	@Test
	public void showsStoredContactsInOrderWithStatusWords() throws Exception
	{
		ContactBLL contacts = phones.app.getContactBLL();
		contacts.createContact("Zed", "", "zed@example.com", Contact.status.invited, 0, "");
		contacts.createContact("Amy", "", "amy@example.com", Contact.status.created, 0, "");
		Contact bob = contacts.createContact("Bob", "reg-bob", "bob@example.com", Contact.status.accepted, 0, "");
		phones.app.getMessageBLL().createMessage("hi", bob.getId(), 1000, 0, true, Message.deliveryStatus.received, "h", 1);

		ActivityContactsList activity = Robolectric.setupActivity(ActivityContactsList.class);
		ListView list = activity.getListView();
		assertEquals(3, list.getAdapter().getCount());
		String[][] expected = { { "Bob", "1 message" }, { "Amy", "Created" }, { "Zed", "Invited" } };
		for (int i = 0; i < 3; i++)
		{
			android.view.View row = list.getAdapter().getView(i, null, list);
			assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.userName)).getText().toString());
			assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.status)).getText().toString());
		}
	}
}
