package com.quamevio.secrecy;

import static com.quamevio.secrecy.SecrecyApplication.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceivingTest
{
	private Phones phones;
	private Contact other;

	@Before
	public void setUp() throws Exception
	{
		phones = new Phones().start();
		// The contacts authority gets an empty FakeContacts provider.
		FakeContacts.install();
		other = phones.app.getContactBLL().createContact("Bob", phones.otherRegId, "bob@example.com", Contact.status.accepted, 0, "");
	}

	@After
	public void tearDown()
	{
		phones.stop();
	}

	private List<Message> messages()
	{
		return phones.app.getMessageBLL().getAllMessagesForContactId(other.getId());
	}

	private List<String> broadcastTypes()
	{
		List<String> types = new ArrayList<>();
		for (Intent intent : shadowOf(phones.app).getBroadcastIntents())
		{
			types.add(intent.getStringExtra(ACTIVITYCHAT_MESSAGE_TYPE) + "/" + intent.getStringExtra(ACTIVITYCONTACTSLIST_MESSAGE_TYPE));
		}
		return types;
	}

	private Intent notificationTap(int id)
	{
		NotificationManager manager = (NotificationManager) phones.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(id);
		// This is the intent a tap on the notification would start.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	private JSONObject chat(String body, long id) throws Exception
	{
		// The id is the sender's own message id, which the app stores and echoes in its receipts.
		return Phones.json(JSON_MESSAGE_TYPE, PROCESS_MESSAGE_TYPE_CHAT, JSON_BODY, body, JSON_MESSAGE_ID, id, JSON_MESSAGE_TIMESTAMP, 5000);
	}

	@Test
	public void incomingChatIsStoredOnceNotifiedAndReceipted() throws Exception
	{
		phones.send(chat("hello", 17));
		assertEquals(1, messages().size());
		Message message = messages().get(0);
		assertEquals("hello", message.getBody());
		assertTrue(message.getIsIncoming());
		assertEquals(Message.deliveryStatus.received, message.getStatus());
		assertEquals(17, message.getSendersMessageId());
		assertTrue(broadcastTypes().contains(ACTIVITYCHAT_MESSAGE_TYPE_UPDATE_CHAT_LIST + "/null"));
		assertTrue(broadcastTypes().contains("null/" + ACTIVITYCONTACTSLIST_MESSAGE_TYPE_REDRAW));
		// The notification is posted under the contact id cast to int.
		Intent tap = notificationTap((int) other.getId());
		assertEquals(ActivityChat.class.getName(), tap.getComponent().getClassName());
		assertEquals(other.getId(), tap.getLongExtra(SENDER_CONTACT_ID, -1));

		// sentToOther runs queued main-thread work, then takes the objects off the server, so each
		// later call sees only new replies.
		List<JSONObject> receipts = phones.sentToOther();
		assertEquals(PROCESS_MESSAGE_TYPE_RECEIVE_RECEIPT, receipts.get(0).getString(JSON_MESSAGE_TYPE));
		assertEquals(17, receipts.get(0).getLong(JSON_MESSAGE_ID));

		phones.app.getMessageBLL().markAllMessagesReadForContactId(other.getId());
		// The repeated id 17 is not stored twice. Because the message is now read, the answer is a
		// read receipt rather than a received receipt.
		phones.send(chat("hello", 17));
		assertEquals(1, messages().size());
		assertEquals(PROCESS_MESSAGE_TYPE_READ_RECEIPT, phones.sentToOther().get(0).getString(JSON_MESSAGE_TYPE));
	}

	@Test
	public void receiptsMakeOwnMessageReceivedThenRead() throws Exception
	{
		Message mine = phones.app.getMessageBLL().createMessage("mine", other.getId(), 5, 0, false, Message.deliveryStatus.sent, "h", -1);
		// A receipt names the app's own message by its local id.
		phones.send(Phones.json(JSON_MESSAGE_TYPE, PROCESS_MESSAGE_TYPE_RECEIVE_RECEIPT, JSON_MESSAGE_ID, mine.getId()));
		assertEquals(Message.deliveryStatus.received, messages().get(0).getStatus());
		assertTrue(broadcastTypes().contains(ACTIVITYCHAT_MESSAGE_TYPE_REDRAW + "/null"));
		phones.send(Phones.json(JSON_MESSAGE_TYPE, PROCESS_MESSAGE_TYPE_READ_RECEIPT, JSON_MESSAGE_ID, mine.getId()));
		assertEquals(Message.deliveryStatus.read, messages().get(0).getStatus());
	}

	@Test
	public void invitationAcceptanceAcceptsTheContact() throws Exception
	{
		Contact invited = phones.app.getContactBLL().createContact("Cat", "", "cat@example.com", Contact.status.invited, 0, "");
		// The sender email differs from the stored one only in letter case, and the contact is
		// still matched. It also takes its registration id from the sender id that Phones.post
		// adds.
		phones.send(Phones.json(JSON_MESSAGE_TYPE, PROCESS_MESSAGE_TYPE_INVITE, JSON_SENDER_EMAIL, "Cat@Example.com"));
		Contact accepted = phones.app.getContactBLL().getContactWithId(invited.getId());
		assertEquals(Contact.status.accepted, accepted.getStatus());
		assertEquals(phones.otherRegId, accepted.getRegistrationID());
		assertEquals(ActivityContactsList.class.getName(), notificationTap((int) invited.getId()).getComponent().getClassName());
		assertTrue(broadcastTypes().contains("null/" + ACTIVITYCONTACTSLIST_MESSAGE_TYPE_SENDER_ACCEPTED_INVITE));
	}

	@Test
	public void resendRequestPostsTheMessagesStillInSent() throws Exception
	{
		MessageBLL bll = phones.app.getMessageBLL();
		bll.createMessage("one", other.getId(), 1, 0, false, Message.deliveryStatus.sent, "h", -1);
		bll.createMessage("read", other.getId(), 2, 0, false, Message.deliveryStatus.read, "h", -1);
		bll.createMessage("two", other.getId(), 3, 0, false, Message.deliveryStatus.sent, "h", -1);
		// Incoming messages are skipped even when marked sent, as is the outgoing one that is
		// already read. So only "one" and "two" are posted, in creation order.
		bll.createMessage("theirs", other.getId(), 4, 0, true, Message.deliveryStatus.sent, "h", 9);
		phones.send(Phones.json(JSON_MESSAGE_TYPE, PROCESS_MESSAGE_TYPE_REQUEST_RESEND_SENT_MESSAGES));
		List<JSONObject> resent = phones.sentToOther();
		assertEquals(2, resent.size());
		assertEquals("one", resent.get(0).getString(JSON_BODY));
		assertEquals("two", resent.get(1).getString(JSON_BODY));
	}

	@Test
	public void timestampRequestIsAnsweredAndResponsePassedToTheChat() throws Exception
	{
		long before = System.currentTimeMillis();
		phones.send(Phones.json(JSON_MESSAGE_TYPE, PROCESS_MESSAGE_TYPE_REQUEST_TIMESTAMP, JSON_MESSAGE_TIMESTAMP_CREATED, 1111));
		JSONObject response = phones.sentToOther().get(0);
		assertEquals(PROCESS_MESSAGE_TYPE_TIMESTAMP_RESPONSE, response.getString(JSON_MESSAGE_TYPE));
		assertEquals(1111, response.getLong(JSON_MESSAGE_TIMESTAMP_CREATED));
		// The reply echoes the request's created time and adds a received time taken on this
		// device, so it is at least the test's start time.
		assertTrue(response.getLong(JSON_MESSAGE_TIMESTAMP_RECEIVED) >= before);

		phones.send(Phones.json(JSON_MESSAGE_TYPE, PROCESS_MESSAGE_TYPE_TIMESTAMP_RESPONSE, JSON_MESSAGE_TIMESTAMP_CREATED, 1111, JSON_MESSAGE_TIMESTAMP_RECEIVED, 2222));
		List<Intent> broadcasts = shadowOf(phones.app).getBroadcastIntents();
		// The response is passed on as the last broadcast sent.
		Intent toChat = broadcasts.get(broadcasts.size() - 1);
		assertEquals(ACTIVITYCHAT_MESSAGE_TYPE_TIMESTAMP_RESPONSE, toChat.getStringExtra(ACTIVITYCHAT_MESSAGE_TYPE));
		assertEquals(1111, toChat.getLongExtra(MESSAGE_TIMESTAMP_CREATED, 0));
		assertEquals(2222, toChat.getLongExtra(MESSAGE_TIMESTAMP_RECEIVED, 0));
		assertEquals(phones.otherRegId, toChat.getStringExtra(SENDER_REG_ID));
	}

	@Test
	public void pushFromAnUnknownIdChangesNothing() throws Exception
	{
		// After this change no stored contact has the other phone's id, so its pushes are dropped
		// and an error naming that id is logged.
		other.setRegistrationID("someone-else");
		phones.app.getContactBLL().updateContact(other);
		phones.send(chat("who?", 1));
		phones.send(Phones.json(JSON_MESSAGE_TYPE, PROCESS_MESSAGE_TYPE_REQUEST_TIMESTAMP, JSON_MESSAGE_TIMESTAMP_CREATED, 1));
		assertEquals(0, messages().size());
		assertEquals(0, phones.sentToOther().size());
		List<Logclass> errors = phones.app.getLogBLL().getLogsAtOrAboveLevel(Misc.ERROR);
		assertTrue(errors.get(errors.size() - 1).getBody().contains("Null contact (tried to locate them via regid: " + phones.otherRegId));
	}
}
