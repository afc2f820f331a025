/*
 * Robolectric checks of the contacts list screen. Phone-book entries for Bob, with a photo, and
 * Cat are installed first, and contacts and messages are written straight into ContactBLL and
 * MessageBLL. Each check then opens ActivityContactsList and reads rows back by building them from
 * the adapter. Invitation text is put on the clipboard before opening, and the dialogs that follow
 * are read through dialogText and answered. Together the checks cover accepting, refusing and
 * updating invitations, taps, long-press deletions, the menu, and pushes arriving while the list
 * is open.
 */
package com.quamevio.secrecy;

import static com.quamevio.secrecy.SecrecyApplication.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsListTest
{
	private Phones phones;
	private ContactBLL contacts;

	@Before
	public void setUp() throws Exception
	{
		phones = new Phones().start();
		FakeContacts.install().add("Bob", FakeContacts.png(), "bob@example.com").add("Cat", null, "cat@example.com");
		contacts = phones.app.getContactBLL();
	}

	@After
	public void tearDown()
	{
		phones.stop();
	}

	private ActivityContactsList open()
	{
		// setupActivity runs create through resume and makes the screen visible before returning.
		return Robolectric.setupActivity(ActivityContactsList.class);
	}

	private TextView text(ActivityContactsList activity, int position, int id)
	{
		ListView list = activity.getListView();
		// Passing null as convertView asks the adapter for a newly built row on each call.
		return (TextView) list.getAdapter().getView(position, null, list).findViewById(id);
	}

	private void paste(String text)
	{
		((ClipboardManager) phones.app.getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
	}

	/** The text of an invitation email from inviterEmail with inviterRegId. */
	private String invitation(String inviterEmail, String inviterRegId)
	{
		String asterisks = phones.app.getString(R.string.asterisks);
		return "You've been invited...\n\n" + asterisks + "\n" + Misc.Base64Encode("Secrecy:" + inviterEmail + ":" + inviterRegId) + "\n" + asterisks + "\n";
	}

	private String dialogText()
	{
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Uses the message when it has text and the title otherwise, since the prompts checked
		// here come in either slot.
		return String.valueOf(dialog.getMessage() != null && dialog.getMessage().length() > 0 ? dialog.getMessage() : dialog.getTitle());
	}

	@Test
	public void showsStoredContactsInOrderWithStatusWordsTimesAndPhotos() throws Exception
	{
		contacts.createContact("Zed", "", "zed@example.com", Contact.status.invited, 0, "");
		contacts.createContact("Amy", "", "amy@example.com", Contact.status.created, 0, "");
		contacts.createContact("Cat", "reg-cat", "cat@example.com", Contact.status.accepted, 0, "");
		Contact bob = contacts.createContact("Bob", "reg-bob", "bob@example.com", Contact.status.accepted, 0, "");
		phones.app.getMessageBLL().createMessage("hi", bob.getId(), 1000, 0, true, Message.deliveryStatus.received, "h", 1);
		phones.app.getMessageBLL().createMessage("hi", bob.getId(), 2000, 0, true, Message.deliveryStatus.received, "h", 2);

		ActivityContactsList activity = open();
		// Accepted contacts come first, Bob then Cat, then the created Amy and the invited Zed. An
		// accepted contact's status is its message count, which is empty when there are none,
		// while the others show their state word.
		String[][] expected = { { "Bob", "2 messages" }, { "Cat", "" }, { "Amy", "Created" }, { "Zed", "Invited" } };
		assertEquals(expected.length, activity.getListView().getAdapter().getCount());
		for (int i = 0; i < expected.length; i++)
		{
			assertEquals(expected[i][0], text(activity, i, R.id.userName).getText().toString());
			assertEquals(expected[i][1], text(activity, i, R.id.status).getText().toString());
		}
		assertEquals(Typeface.BOLD, text(activity, 0, R.id.status).getTypeface().getStyle());
		assertEquals("bob@example.com", text(activity, 0, R.id.emailAddress).getText().toString());
		// The time column shows the newer of Bob's two messages, at 2000 ms.
		assertEquals(new java.text.SimpleDateFormat("MMM d   HH:mm").format(2000L), text(activity, 0, R.id.timeMostRecentMsgRcvd).getText().toString());
		ListView list = activity.getListView();
		assertNotNull(((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.contactPhoto)).getDrawable());
	}

	@Test
	public void acceptingAPastedInvitationStoresTheInviterAndPostsTheAcceptance() throws Exception
	{
		paste(invitation("Bob@example.com", phones.otherRegId));
		ActivityController<ActivityContactsList> controller = Robolectric.buildActivity(ActivityContactsList.class).setup();
		ActivityContactsList activity = controller.get();
		assertEquals("Accept invitation from Bob(bob@example.com)?", dialogText());
		Phones.choose(0);
		// Accepting asks for the user's own Google account; the picker's component is compared
		// with the one AccountManager.newChooseAccountIntent builds for com.google accounts.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null, null).getComponent(), picker.getComponent());
		// Pausing before the result is delivered and resuming after it follows the order a real
		// return from the picker takes.
		controller.pause();
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
		controller.resume();

		Contact bob = contacts.getContactWithEmailAddress("bob@example.com");
		assertEquals(Contact.status.accepted, bob.getStatus());
		assertEquals(phones.otherRegId, bob.getRegistrationID());
		// The first item sent to Bob is the acceptance, an INVITE that names the picked account as
		// the sender.
		JSONObject acceptance = phones.sentToOther().get(0);
		assertEquals(PROCESS_MESSAGE_TYPE_INVITE, acceptance.getString(JSON_MESSAGE_TYPE));
		assertEquals("me@example.com", acceptance.getString(JSON_SENDER_EMAIL));
		assertEquals(1, activity.getListView().getAdapter().getCount());
	}

	@Test
	public void invitationsThatCannotBeAccepted() throws Exception
	{
		paste(invitation("stranger@example.com", "reg-x"));
		open();
		assertTrue(dialogText().startsWith("You can only add people in your Contacts list"));

		// Reset so the null check below sees only dialogs raised by the two plain pastes; the
		// second has an asterisk yet must not read as an invitation.
		ShadowAlertDialog.reset();
		paste("just some text");
		open();
		paste("Price 5* only today");
		open();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		paste(invitation("cat@example.com", "reg-cat"));
		ActivityContactsList activity = open();
		Phones.choose(0);
		// A cancelled account pick leaves no contact stored and asks the user to try again later.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("Problem obtaining your email address - try again later", dialogText());
		assertEquals(0, contacts.getAllContacts().size());
	}

	@Test
	public void pastedDetailsWithANewRegistrationIdUpdateOnlyOnYes() throws Exception
	{
		// Bob starts invited with an empty registration id, so a pasted invitation from his
		// address with new-id asks whether to update.
		Contact bob = contacts.createContact("Bob", "", "bob@example.com", Contact.status.invited, 0, "");
		paste(invitation("bob@example.com", "new-id"));
		open();
		assertEquals("Update registration id for user 'Bob'?", dialogText());
		Phones.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("", contacts.getContactWithId(bob.getId()).getRegistrationID());

		paste(invitation("bob@example.com", "new-id"));
		ActivityContactsList activity = open();
		// Yes stores new-id and the row's status text becomes empty; a further paste with the same
		// id raises no dialog.
		Phones.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("new-id", contacts.getContactWithId(bob.getId()).getRegistrationID());
		assertEquals("", text(activity, 0, R.id.status).getText().toString());

		ShadowAlertDialog.reset();
		paste(invitation("bob@example.com", "new-id"));
		open();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void tappingAContactOpensItsChatOnceItHasAnswered()
	{
		Contact bob = contacts.createContact("Bob", "reg-bob", "bob@example.com", Contact.status.accepted, 0, "");
		contacts.createContact("Cat", "", "cat@example.com", Contact.status.invited, 0, "");
		ActivityContactsList activity = open();
		// Position 0 is the accepted Bob, whose tap opens the chat with his id; position 1 is the
		// invited Cat, whose tap only shows a toast.
		activity.getListView().performItemClick(null, 0, 0);
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityChat.class.getName(), chat.getComponent().getClassName());
		assertEquals(bob.getId(), chat.getLongExtra(SENDER_CONTACT_ID, -1));

		activity.getListView().performItemClick(null, 1, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("This user has not responded to your invitation to chat", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressDeletesTheContactOrItsMessagesOnYes()
	{
		Contact bob = contacts.createContact("Bob", "reg-bob", "bob@example.com", Contact.status.accepted, 0, "");
		MessageBLL messages = phones.app.getMessageBLL();
		messages.createMessage("one", bob.getId(), 1, 0, true, Message.deliveryStatus.read, "h", 1);
		ActivityContactsList activity = open();
		ListView list = activity.getListView();

		// Option 0 removes the contact and option 1 deletes its messages; answering No to either
		// leaves Bob's message in place.
		for (int option = 0; option < 2; option++)
		{
			list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
			Phones.choose(option);
			Phones.press(DialogInterface.BUTTON_NEGATIVE);
		}
		assertEquals(1, messages.getAllMessagesForContactId(bob.getId()).size());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Phones.choose(1);
		assertEquals("Delete all messages for 'Bob'?", dialogText());
		Phones.press(DialogInterface.BUTTON_POSITIVE);
		// Deleting the messages keeps Bob's row; removing him below also deletes the message added
		// afterwards and empties the list.
		assertEquals(0, messages.getAllMessagesForContactId(bob.getId()).size());
		assertEquals(1, list.getAdapter().getCount());

		messages.createMessage("two", bob.getId(), 2, 0, true, Message.deliveryStatus.read, "h", 2);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Phones.choose(0);
		assertEquals("Remove 'Bob' and delete all their messages?", dialogText());
		Phones.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, contacts.getAllContacts().size());
		assertEquals(0, messages.getAllMessages().size());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void menuOpensHelpInviteScreenAndLog()
	{
		ActivityContactsList activity = open();
		shadowOf(activity).clickMenuItem(R.id.contactslist_help);
		assertEquals(Uri.parse(activity.getString(R.string.helpurl)), shadowOf(activity).getNextStartedActivity().getData());
		// Bob's address is ticked in the stored phone book, so the check after the invite item
		// shows the menu clearing every selection before ActivityInviteContacts opens.
		PhoneBookContact ticked = new PhoneBookContact("Bob", null);
		ticked.addEmailAddress("bob@example.com");
		ticked.EmailAddresses.get(0).isChecked = true;
		phones.app.setPopulatedPhonebook(new java.util.ArrayList<>(List.of(ticked)));
		shadowOf(activity).clickMenuItem(R.id.contactslist_invitecontacts);
		assertEquals(0, phones.app.getPhoneBook().getNumberOfSelectedEmailAddresses());
		assertEquals(ActivityInviteContacts.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.contactslist_viewlog);
		assertEquals(ActivityLog.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pushesRedrawTheOpenListAndCancelTheAcceptedContactsNotification() throws Exception
	{
		// Bob carries the other phone's registration id, so pushes sent without a sender id are
		// expected to count as his; Cat is only invited.
		Contact bob = contacts.createContact("Bob", phones.otherRegId, "bob@example.com", Contact.status.accepted, 0, "");
		Contact cat = contacts.createContact("Cat", "", "cat@example.com", Contact.status.invited, 0, "");
		ActivityContactsList activity = open();
		phones.send(Phones.json(JSON_MESSAGE_TYPE, PROCESS_MESSAGE_TYPE_CHAT, JSON_BODY, "hi", JSON_MESSAGE_ID, 1, JSON_MESSAGE_TIMESTAMP, 5));
		assertEquals("1 message", text(activity, 0, R.id.status).getText().toString());

		// An INVITE push naming Cat's address clears her Invited status and leaves no notification
		// for her, while Bob's notification from the chat push remains.
		phones.send(Phones.json(JSON_MESSAGE_TYPE, PROCESS_MESSAGE_TYPE_INVITE, JSON_SENDER_EMAIL, "cat@example.com"));
		assertEquals("", text(activity, 1, R.id.status).getText().toString());
		NotificationManager manager = (NotificationManager) phones.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(manager).getNotification((int) cat.getId()));
		assertNotNull(shadowOf(manager).getNotification((int) bob.getId()));
	}
}
