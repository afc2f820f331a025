/*
 * Robolectric checks of the chat screen for one accepted contact, Bob, whose messages are written
 * straight into MessageBLL before the screen opens. Each check drives ActivityChat through its
 * lifecycle, reads the rows back from the list adapter and inspects what went out to the other
 * phone as type or type:body strings. Together they cover ordering and row text, notification
 * cancelling, sending, the long-press menu, clock-offset responses, messages arriving while the
 * screen is open, and the help link.
 */
package com.quamevio.secrecy;

import static com.quamevio.secrecy.SecrecyApplication.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatTest
{
	/**
	 * Kept long so that 30 * DAY, 2,592,000,000 ms, does not overflow int arithmetic.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	private Phones phones;
	private Contact bob;
	private MessageBLL messages;
	private long midnight;

	@Before
	public void setUp() throws Exception
	{
		phones = new Phones().start();
		FakeContacts.install().add("Bob", null, "bob@example.com");
		bob = phones.app.getContactBLL().createContact("Bob", phones.otherRegId, "bob@example.com", Contact.status.accepted, 0, "");
		messages = phones.app.getMessageBLL();
		// midnight is really 00:00:01 today with the current milliseconds left in, so offsets of a
		// few hundred ms keep today's messages in the same minute and their HH:mm matches
		// format("HH:mm", midnight).
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 1);
		midnight = today.getTimeInMillis();
	}

	@After
	public void tearDown()
	{
		phones.stop();
	}

	private Message message(String body, long timestamp, boolean incoming, Message.deliveryStatus status)
	{
		// Incoming messages reuse their timestamp as the sender's message id and outgoing ones get
		// -1; the hash is the SHA-1 of the body and the clock delta starts at 0.
		return messages.createMessage(body, bob.getId(), timestamp, 0, incoming, status, Misc.sha1(body), incoming ? timestamp : -1);
	}

	/**
	 * Resumes without idling, so callers can look at the screen before queued work has run; open
	 * adds the idle.
	 */
	private ActivityController<ActivityChat> create(Contact contact)
	{
		Intent intent = new Intent(phones.app, ActivityChat.class).putExtra(SENDER_CONTACT_ID, contact.getId());
		return Robolectric.buildActivity(ActivityChat.class, intent).create().start().resume();
	}

	private ActivityChat open(Contact contact)
	{
		ActivityChat chat = create(contact).get();
		Phones.idle();
		return chat;
	}

	private List<ChatItem> rows(ActivityChat chat)
	{
		List<ChatItem> rows = new ArrayList<>();
		ListView list = chat.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			rows.add((ChatItem) list.getAdapter().getItem(i));
		}
		return rows;
	}

	private List<String> sentTypes() throws Exception
	{
		List<String> types = new ArrayList<>();
		for (JSONObject data : phones.sentToOther())
		{
			// Each sent item becomes its type, plus ":" and the body when it has one, as in CHAT +
			// ":hello".
			types.add(data.getString(JSON_MESSAGE_TYPE) + (data.has(JSON_BODY) ? ":" + data.getString(JSON_BODY) : ""));
		}
		return types;
	}

	private static String format(String pattern, long time)
	{
		return new SimpleDateFormat(pattern).format(time);
	}

	private void type(ActivityChat chat, String text)
	{
		((EditText) chat.findViewById(R.id.chat_msgToSend)).setText(text);
		chat.findViewById(R.id.chat_send).performClick();
		Phones.idle();
	}

	@Test
	public void openingListsMessagesInTimeOrderWithTimesAndStatesAndCatchesUp() throws Exception
	{
		// Posted before opening so the null check below shows that creating the chat cancels Bob's
		// notification.
		new HandlerNotifications(phones.app).sendNotification((int) bob.getId(), "1 new message", bob.getId(), ActivityChat.class);
		message("unsent", midnight + 600, false, Message.deliveryStatus.sendAttempted);
		message("week", midnight - 3 * DAY, true, Message.deliveryStatus.received);
		message("old", midnight - 30 * DAY, true, Message.deliveryStatus.read);
		message("failed", midnight + 500, false, Message.deliveryStatus.sentAttemptFailed);
		message("sent", midnight + 200, false, Message.deliveryStatus.sent);
		message("unread", midnight + 300, false, Message.deliveryStatus.received);
		message("read", midnight + 400, false, Message.deliveryStatus.read);

		ActivityChat chat = create(bob).get();
		assertEquals("Conversation with Bob", chat.getTitle().toString());
		NotificationManager manager = (NotificationManager) phones.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(manager).getNotification((int) bob.getId()));
		// Rows sort by timestamp, not by insert order. The 30-day-old message shows its date and
		// the 3-day-old one its weekday, each over HH:mm; today's outgoing rows carry only a
		// status, and the read one shows its time instead.
		String[][] expected = {
				{ "old", format("MMM d", midnight - 30 * DAY) + "\n" + format("HH:mm", midnight - 30 * DAY), "" },
				{ "week", format("EEE", midnight - 3 * DAY) + "\n" + format("HH:mm", midnight - 3 * DAY), "" },
				{ "sent", "", "\nSent" }, { "unread", "", "\nUnread" }, { "read", "", "\n" + format("HH:mm", midnight) },
				{ "failed", "", "Failed" }, { "unsent", "", "Unsent" } };
		List<ChatItem> rows = rows(chat);
		for (int i = 0; i < expected.length; i++)
		{
			assertEquals(expected[i][0], rows.get(i).message);
			assertEquals(expected[i][1], rows.get(i).receivedTime);
			assertEquals(expected[i][2], rows.get(i).deliveryStatus);
		}

		// Once queued work runs, the failed and unsent messages are resent and show Sent, the
		// received message becomes read, and the outgoing list starts with a resend request and a
		// read receipt.
		Phones.idle();
		assertEquals("\nSent", rows(chat).get(5).deliveryStatus);
		assertEquals("\nSent", rows(chat).get(6).deliveryStatus);
		assertEquals(Message.deliveryStatus.read, messages.getMessageById(rows.get(1).messageId).getStatus());
		assertEquals(List.of(PROCESS_MESSAGE_TYPE_REQUEST_RESEND_SENT_MESSAGES, PROCESS_MESSAGE_TYPE_READ_RECEIPT,
				PROCESS_MESSAGE_TYPE_CHAT + ":unsent", PROCESS_MESSAGE_TYPE_CHAT + ":failed", PROCESS_MESSAGE_TYPE_REQUEST_TIMESTAMP), sentTypes());
	}

	@Test
	public void notificationOfAContactSinceDeletedClosesTheChat()
	{
		new HandlerNotifications(phones.app).sendNotification((int) bob.getId(), "1 new message", bob.getId(), ActivityChat.class);
		phones.app.getContactBLL().deleteContact(bob);
		NotificationManager manager = (NotificationManager) phones.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The saved intent is what a tap would start; opening it for a contact that no longer
		// exists must finish the screen at once.
		Intent tap = shadowOf(shadowOf(manager).getNotification((int) bob.getId()).contentIntent).getSavedIntent();
		assertTrue(Robolectric.buildActivity(ActivityChat.class, tap).create().get().isFinishing());
	}

	@Test
	public void sendingStoresPostsAndShowsTheOutcome() throws Exception
	{
		ActivityChat chat = open(bob);
		phones.sentToOther();
		// Sending an empty field stores no message. Cat's registration id, unknown-id, is expected
		// to fail delivery, leaving a Failed row with the send button still enabled.
		type(chat, "");
		assertEquals(0, messages.getAllMessages().size());

		type(chat, "hello");
		assertEquals("\nSent", rows(chat).get(0).deliveryStatus);
		assertEquals("", ((EditText) chat.findViewById(R.id.chat_msgToSend)).getText().toString());
		assertTrue(sentTypes().contains(PROCESS_MESSAGE_TYPE_CHAT + ":hello"));

		chat = open(phones.app.getContactBLL().createContact("Cat", "unknown-id", "cat@example.com", Contact.status.accepted, 0, ""));
		type(chat, "lost");
		assertEquals("Failed", rows(chat).get(0).deliveryStatus);
		assertEquals(Message.deliveryStatus.sentAttemptFailed, messages.getMessageById(rows(chat).get(0).messageId).getStatus());
		assertTrue(((Button) chat.findViewById(R.id.chat_send)).isEnabled());
	}

	@Test
	public void longPressCopiesDeletesAndResends() throws Exception
	{
		message("theirs", midnight, true, Message.deliveryStatus.read);
		message("mine", midnight + 100, false, Message.deliveryStatus.sent);
		message("gone", midnight + 200, false, Message.deliveryStatus.sent);
		ActivityChat chat = open(bob);
		// Expected to clear the sends made on opening, so the exact list asserted after the resend
		// holds only that one message.
		phones.sentToOther();
		ListView list = chat.getListView();

		// Row positions follow timestamps: 0 is theirs, 1 is mine and 2 is gone. Menu option 0
		// copies, 1 deletes and 2 resends.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Phones.choose(0);
		assertEquals("theirs", ((ClipboardManager) phones.app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// Calls the menu's listener directly with option 2 to reach the refusal shown for an
		// incoming message.
		chat.dialogChatItemListener.onClick(ShadowAlertDialog.getLatestAlertDialog(), 2);
		assertEquals("You cannot resend received messages", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
		Phones.choose(1);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2, messages.getAllMessages().size());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		Phones.choose(2);
		assertEquals(List.of(PROCESS_MESSAGE_TYPE_CHAT + ":mine"), sentTypes());
		assertEquals("\nSent", rows(chat).get(1).deliveryStatus);
	}

	@Test
	public void timestampResponseToTheLatestRequestSetsTheClockOffset() throws Exception
	{
		// Two hours after midnight by Bob's clock; the displayed time should move back by the
		// offset found below.
		Message theirs = message("theirs", midnight + 7200 * 1000L, true, Message.deliveryStatus.read);
		phones.app.getContactBLL().createContact("Cat", "reg-cat", "cat@example.com", Contact.status.accepted, 0, "");
		ActivityChat chat = open(bob);
		long created = 0;
		for (JSONObject data : phones.sentToOther())
		{
			// optLong keeps the previous value when a sent item has no creation time, so created
			// ends as the last request's stamp.
			created = data.optLong(JSON_MESSAGE_TIMESTAMP_CREATED, created);
		}
		long hour = 3600 * 1000L;
		// Neither this response, which answers a stamp one ms earlier, nor the next one, from
		// Cat's registration id, may change Bob's offset, which stays 0.
		phones.send(Phones.json(JSON_MESSAGE_TYPE, PROCESS_MESSAGE_TYPE_TIMESTAMP_RESPONSE, JSON_MESSAGE_TIMESTAMP_CREATED, created - 1, JSON_MESSAGE_TIMESTAMP_RECEIVED, created + hour));
		phones.send(Phones.json(JSON_SENDER_REG_ID, "reg-cat", JSON_MESSAGE_TYPE, PROCESS_MESSAGE_TYPE_TIMESTAMP_RESPONSE, JSON_MESSAGE_TIMESTAMP_CREATED, created, JSON_MESSAGE_TIMESTAMP_RECEIVED, created + hour));
		assertEquals(0, messages.getTimestampDeltaForMessageId(theirs.getId()));

		phones.send(Phones.json(JSON_MESSAGE_TYPE, PROCESS_MESSAGE_TYPE_TIMESTAMP_RESPONSE, JSON_MESSAGE_TIMESTAMP_CREATED, created, JSON_MESSAGE_TIMESTAMP_RECEIVED, created + hour));
		long delta = messages.getTimestampDeltaForMessageId(theirs.getId());
		// The peer claims it received the request an hour after it was created, so the offset
		// comes out at most an hour and less than two seconds short of it.
		assertTrue(delta > hour - 2000 && delta <= hour);
		assertEquals("\n" + format("HH:mm", theirs.getTimeStamp() - delta), rows(chat).get(0).receivedTime);
	}

	@Test
	public void messageArrivingWhileOpenIsShownReadAndReceipted() throws Exception
	{
		ActivityChat chat = open(bob);
		phones.sentToOther();
		// A chat push with sender message id 9 that arrives while Bob's chat is open must be
		// stored as read, raise no notification and send a read receipt.
		phones.send(Phones.json(JSON_MESSAGE_TYPE, PROCESS_MESSAGE_TYPE_CHAT, JSON_BODY, "hi there", JSON_MESSAGE_ID, 9, JSON_MESSAGE_TIMESTAMP, midnight));
		assertEquals("hi there", rows(chat).get(0).message);
		assertEquals(Message.deliveryStatus.read, messages.getMessageById(rows(chat).get(0).messageId).getStatus());
		NotificationManager manager = (NotificationManager) phones.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(manager).getNotification((int) bob.getId()));
		assertTrue(sentTypes().contains(PROCESS_MESSAGE_TYPE_READ_RECEIPT));
	}

	@Test
	public void helpOpensTheHelpPage()
	{
		ActivityChat chat = open(bob);
		shadowOf(chat).clickMenuItem(R.id.chat_help);
		// The help menu item starts a view of the helpurl string as a Uri.
		assertEquals(Uri.parse(chat.getString(R.string.helpurl)), shadowOf(chat).getNextStartedActivity().getData());
	}
}
