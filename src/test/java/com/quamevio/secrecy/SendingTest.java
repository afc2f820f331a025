package com.quamevio.secrecy;

import static com.quamevio.secrecy.SecrecyApplication.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SendingTest
{
	private Phones phones;
	private Contact other;

	@Before
	public void setUp() throws Exception
	{
		phones = new Phones().start();
		FakeContacts.install();
		other = phones.app.getContactBLL().createContact("Bob", phones.otherRegId, "bob@example.com", Contact.status.accepted, 0, "");
	}

	@After
	public void tearDown()
	{
		phones.stop();
	}

	private Message outgoing(String body)
	{
		// Outgoing test message with timestamp 1234 and status sendAttempted.
		return phones.app.getMessageBLL().createMessage(body, other.getId(), 1234, 0, false, Message.deliveryStatus.sendAttempted, "h", -1);
	}

	@Test
	public void registrationIdIsObtainedAtStartAndKeptPerVersion() throws Exception
	{
		// Opening the contacts list registers the app and saves the id in the "GooglePlayServices"
		// preferences.
		Robolectric.setupActivity(ActivityContactsList.class);
		String regId = phones.app.getSharedPreferences("GooglePlayServices", Context.MODE_PRIVATE).getString("registration_id", null);
		assertTrue(phones.post(regId, new JSONObject()).contains("\"success\":1"));

		phones.stop();
		// With the server stopped, the saved id is still returned, so a stored id is reused
		// without contacting the server.
		assertEquals(regId, phones.appRegId());

		phones.start();
		// A stored appVersion of 0 marks the saved id as stale, so the next registration obtains a
		// new id.
		phones.app.getSharedPreferences("GooglePlayServices", Context.MODE_PRIVATE).edit().putInt("appVersion", 0).commit();
		assertNotEquals(regId, phones.appRegId());
	}

	@Test
	public void everySendReachesTheContactWithItsFields() throws Exception
	{
		MessageSender sender = new MessageSender();
		Message message = outgoing("hello");
		Message theirs = phones.app.getMessageBLL().createMessage("hi", other.getId(), 99, 0, true, Message.deliveryStatus.received, "h", 42);
		assertTrue(sender.sendChatMessage(phones.app, other, message));
		assertTrue(sender.sendReceivedReceipt(phones.app, other, theirs));
		assertTrue(sender.sendReadReceipt(phones.app, other, theirs));
		assertTrue(sender.sendInvitationAcceptance(phones.app, other, "me@example.com"));
		assertTrue(sender.sendResendRequest(phones.app, other));
		long created = sender.sendTimeRequest(phones.app, other);
		assertTrue(sender.sendTimeResponse(phones.app, other, 7, 8));

		List<JSONObject> sent = phones.sentToOther();
		// Seven calls give seven posted objects, read back in the order they were sent.
		assertEquals(7, sent.size());
		for (JSONObject data : sent)
		{
			assertEquals(phones.appRegId(), data.getString(JSON_SENDER_REG_ID));
		}
		assertEquals(PROCESS_MESSAGE_TYPE_CHAT, sent.get(0).getString(JSON_MESSAGE_TYPE));
		assertEquals("hello", sent.get(0).getString(JSON_BODY));
		assertEquals(message.getId(), sent.get(0).getLong(JSON_MESSAGE_ID));
		assertEquals(1234, sent.get(0).getLong(JSON_MESSAGE_TIMESTAMP));
		assertEquals(PROCESS_MESSAGE_TYPE_RECEIVE_RECEIPT, sent.get(1).getString(JSON_MESSAGE_TYPE));
		// Receipts carry the sender's message id, 42, not the local id of the stored message.
		assertEquals(42, sent.get(1).getLong(JSON_MESSAGE_ID));
		assertEquals(PROCESS_MESSAGE_TYPE_READ_RECEIPT, sent.get(2).getString(JSON_MESSAGE_TYPE));
		assertEquals(42, sent.get(2).getLong(JSON_MESSAGE_ID));
		assertEquals(PROCESS_MESSAGE_TYPE_INVITE, sent.get(3).getString(JSON_MESSAGE_TYPE));
		assertEquals("me@example.com", sent.get(3).getString(JSON_SENDER_EMAIL));
		assertEquals(PROCESS_MESSAGE_TYPE_REQUEST_RESEND_SENT_MESSAGES, sent.get(4).getString(JSON_MESSAGE_TYPE));
		assertEquals(PROCESS_MESSAGE_TYPE_REQUEST_TIMESTAMP, sent.get(5).getString(JSON_MESSAGE_TYPE));
		assertEquals(created, sent.get(5).getLong(JSON_MESSAGE_TIMESTAMP_CREATED));
		assertEquals(PROCESS_MESSAGE_TYPE_TIMESTAMP_RESPONSE, sent.get(6).getString(JSON_MESSAGE_TYPE));
		assertEquals(7, sent.get(6).getLong(JSON_MESSAGE_TIMESTAMP_CREATED));
		assertEquals(8, sent.get(6).getLong(JSON_MESSAGE_TIMESTAMP_RECEIVED));
		// formJsonPair must escape quotes, backslashes and newlines so the text survives a round
		// trip through a JSON parser.
		assertEquals("say \"hi\"\\\n", new JSONObject("{" + Misc.formJsonPair("body", "say \"hi\"\\\n") + "}").getString("body"));
	}

	@Test
	public void chatPostIsSentWhenAcceptedAndFailedWhenRefused() throws Exception
	{
		Message accepted = outgoing("to a known id");
		new MessageSender().sendChatMessage(phones.app, other, accepted);
		Phones.idle();
		assertEquals(Message.deliveryStatus.sent, phones.app.getMessageBLL().getMessageById(accepted.getId()).getStatus());
		// After an accepted post, a PROCESS_MESSAGE broadcast names the recipient contact.
		Intent result = shadowOf(phones.app).getBroadcastIntents().stream().filter(i -> PROCESS_MESSAGE.equals(i.getAction())).findFirst().get();
		assertEquals(other.getId(), result.getLongExtra(RECIPIENT_CONTACT_ID, -1));

		// The server refuses a post to an id it never registered, so the message becomes
		// sentAttemptFailed and the chat is told the send failed.
		other.setRegistrationID("unknown-id");
		Message refused = outgoing("to an unknown id");
		new MessageSender().sendChatMessage(phones.app, other, refused);
		Phones.idle();
		assertEquals(Message.deliveryStatus.sentAttemptFailed, phones.app.getMessageBLL().getMessageById(refused.getId()).getStatus());
		List<Intent> broadcasts = shadowOf(phones.app).getBroadcastIntents();
		assertEquals(ACTIVITYCHAT_MESSAGE_TYPE_SEND_FAILED, broadcasts.get(broadcasts.size() - 1).getStringExtra(ACTIVITYCHAT_MESSAGE_TYPE));

		new MessageSender().sendInvitationAcceptance(phones.app, other, "me@example.com");
		Phones.idle();
		assertEquals("Problem accepting invitation - try again later", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withNoPushServiceNothingIsSent()
	{
		phones.stop();
		assertFalse(new GooglePlayServices(phones.app).register());
		MessageSender sender = new MessageSender();
		Message message = outgoing("hello");
		String toast = phones.app.getString(R.string.problem_registering_google_play_services_try_again_later);
		assertFalse(sender.sendChatMessage(phones.app, other, message));
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertFalse(sender.sendReceivedReceipt(phones.app, other, message));
		assertFalse(sender.sendReadReceipt(phones.app, other, message));
		assertFalse(sender.sendInvitationAcceptance(phones.app, other, "me@example.com"));
		assertFalse(sender.sendResendRequest(phones.app, other));
		assertEquals(-1, sender.sendTimeRequest(phones.app, other));
		assertFalse(sender.sendTimeResponse(phones.app, other, 1, 2));
		// Each of the seven send calls fails and shows its own toast; sendTimeRequest reports
		// failure as -1.
		assertEquals(7, ShadowToast.shownToastCount());
	}
}
