package com.quamevio.secrecy;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the host's part. Android, here Robolectric, starts the manifest's
 * application and launcher activity on a phone whose storage holds three contacts, with the push
 * server stand-in running, and prints what the contacts list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Phones phones = new Phones().start();
		FakeContacts.install().add("Bob", null, "bob@example.com");
		ContactBLL stored = phones.app.getContactBLL();
		stored.createContact("Zed", "", "zed@example.com", Contact.status.invited, 0, "");
		stored.createContact("Amy", "", "amy@example.com", Contact.status.created, 0, "");
		stored.createContact("Bob", phones.otherRegId, "bob@example.com", Contact.status.accepted, 0, "");
		phones.send(Phones.json(SecrecyApplication.JSON_MESSAGE_TYPE, SecrecyApplication.PROCESS_MESSAGE_TYPE_CHAT,
				SecrecyApplication.JSON_BODY, "Hello from Bob", SecrecyApplication.JSON_MESSAGE_ID, 1,
				SecrecyApplication.JSON_MESSAGE_TIMESTAMP, System.currentTimeMillis()));

		ActivityContactsList launcher = Robolectric.buildActivity(ActivityContactsList.class).setup().get();
		ListView list = launcher.getListView();
		System.out.println(launcher.getTitle());
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			System.out.println(String.format("%-6s %-18s %-14s %s", text(row, R.id.userName), text(row, R.id.emailAddress),
					text(row, R.id.timeMostRecentMsgRcvd), text(row, R.id.status)));
		}
		phones.stop();
	}

	private static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
