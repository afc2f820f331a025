package com.quamevio.secrecy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InviteContactsTest
{
	private Phones phones;
	private ActivityInviteContacts activity;

	@Before
	public void setUp() throws Exception
	{
		// Phones.start makes AsyncTasks run at once on the calling thread, so the activity's
		// contact load has finished when setupActivity returns.
		phones = new Phones().start();
		// Without an app that handles message/rfc822 sends, no invitation email can be handed on.
		phones.installEmailApp();
		FakeContacts.install().add("zoe", null, "Zoe@Example.com").add("Nomail", null, "not an address")
				.add("Adam", FakeContacts.png(), "not an address", "adam@work.example", "adam@home.example");
		activity = Robolectric.setupActivity(ActivityInviteContacts.class);
	}

	@After
	public void tearDown()
	{
		phones.stop();
	}

	/**
	 * The adapter builds a new row view on each call, so the tick and untick steps below only
	 * carry over if the adapter keeps its own state.
	 */
	private View row(int position)
	{
		ListView list = activity.getListView();
		return list.getAdapter().getView(position, null, list);
	}

	private CheckBox checkBox(int position, int address)
	{
		ViewGroup emails = row(position).findViewById(R.id.emailscontainer);
		// Each address entry is a group whose first child is its checkbox and whose second child
		// shows the address text.
		return (CheckBox) ((ViewGroup) emails.getChildAt(address)).getChildAt(0);
	}

	private Intent inviteAs(String account)
	{
		// Sending first starts an account picker for a result. Feeding it the chosen account name
		// lets the activity go on to start the email chooser.
		shadowOf(activity).clickMenuItem(R.id.invitecontacts_sendinvites);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
		return Phones.emailSentFrom(activity);
	}

	@Test
	public void listsPhoneBookContactsWithValidAddressesSortedWithCheckboxes()
	{
		assertEquals(View.GONE, activity.findViewById(R.id.llprogress).getVisibility());
		// Nomail has no valid address, so only Adam and zoe get rows.
		assertEquals(2, activity.getListView().getAdapter().getCount());
		assertEquals("Adam", ((TextView) row(0).findViewById(R.id.username)).getText().toString());
		ViewGroup emails = row(0).findViewById(R.id.emailscontainer);
		assertEquals(2, emails.getChildCount());
		// Adam's invalid address is dropped, and his remaining addresses are listed with the home
		// address first.
		assertEquals("adam@home.example", ((TextView) ((ViewGroup) emails.getChildAt(0)).getChildAt(1)).getText().toString());
		assertEquals("zoe", ((TextView) row(1).findViewById(R.id.username)).getText().toString());
	}

	@Test
	public void everyLoadShowsTheProgressBarUntilItEnds()
	{
		ActivityController<ActivityInviteContacts> controller = Robolectric.buildActivity(ActivityInviteContacts.class).setup();
		activity = controller.get();
		List<Runnable> loads = new ArrayList<>();
		// This overrides the run-at-once executor set by Phones.start, so the load started by the
		// next resume is only captured. That leaves the progress bar visible until the test runs
		// the load itself.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		controller.pause().resume();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llprogress).getVisibility());
		loads.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, activity.findViewById(R.id.llprogress).getVisibility());
	}

	@Test
	public void oneTickedAddressIsInvitedInToAndStoredAsInvited()
	{
		Contact zoe = phones.app.getContactBLL().createContact("zoe", "", "zoe@example.com", Contact.status.created, 0, "");
		checkBox(1, 0).performClick();
		Intent email = inviteAs("Me@Example.com");
		assertArrayEquals(new String[] { "zoe@example.com" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// With a single recipient, the address goes in To and no Bcc is set.
		assertNull(email.getStringArrayExtra(Intent.EXTRA_BCC));
		RegistrationDetails marker = new RegistrationDetails(email.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(marker.isValid);
		assertEquals("me@example.com", marker.senderEmailAddress);
		assertEquals(phones.appRegId(), marker.senderRegistrationID);
		assertEquals(Contact.status.invited, phones.app.getContactBLL().getContactWithId(zoe.getId()).getStatus());
	}

	@Test
	public void severalTickedAddressesGoInBccAndAreStoredAsInvited()
	{
		// Adam's home address is ticked, his work address is ticked and then unticked, and zoe's
		// address is ticked, leaving two addresses.
		checkBox(0, 0).performClick();
		checkBox(0, 1).performClick();
		checkBox(0, 1).performClick();
		checkBox(1, 0).performClick();
		Intent email = inviteAs("me@example.com");
		// With several recipients, To holds only the sender's own address and the invitees go in
		// Bcc, so they don't see each other.
		assertArrayEquals(new String[] { "me@example.com" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertArrayEquals(new String[] { "adam@home.example", "zoe@example.com" }, email.getStringArrayExtra(Intent.EXTRA_BCC));
		Contact adam = phones.app.getContactBLL().getContactWithEmailAddress("adam@home.example");
		assertEquals(Contact.status.invited, adam.getStatus());
		assertEquals("Adam", adam.getName());
		// Only ticked addresses become contacts, so Adam's work address adds none.
		assertEquals(2, phones.app.getContactBLL().getAllContacts().size());
	}

	@Test
	public void sendWithNothingTickedAsksForContactsAndHelpOpensHelp()
	{
		shadowOf(activity).clickMenuItem(R.id.invitecontacts_sendinvites);
		// A send with nothing ticked stops at this dialog, before any account picker starts.
		assertEquals("You haven't chosen any contacts yet!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		shadowOf(activity).clickMenuItem(R.id.invitecontacts_help);
		assertEquals(Uri.parse(activity.getString(R.string.helpurl)), shadowOf(activity).getNextStartedActivity().getData());
	}
}
