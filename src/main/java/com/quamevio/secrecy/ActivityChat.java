/*
 * Runs a one-to-one conversation screen: it loads the stored messages for one contact, turns them
 * into display rows, and shows them in a list with each row's delivery status. Through
 * MessageSender it sends new, resent and pending messages, read receipts and a resend request.
 * Everything keys off the contact resolved in onCreate from the SENDER_CONTACT_ID extra.
 * allMessages and listViewChatItems are always rebuilt together, so list positions match the
 * ChatItem list. While the activity is resumed, a broadcast receiver delivers send results,
 * incoming messages, redraw requests and clock-offset replies; the accepted reply yields
 * timestampDelta, which is subtracted from incoming message times before display.
 */
package com.quamevio.secrecy;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Extends ListActivity, so layout_chat must contain a ListView with id android.R.id.list;
 * getListView and setListAdapter both act on that view.
 */
public class ActivityChat extends ListActivity {

	/**
	 * Replies whose round trip exceeds this are discarded, because half the round trip is taken as
	 * the one-way latency when the clock offset is computed.
	 */
	private static final long MAXIMUM_ROUNDTRIP_TIME = 4000;		// milliseconds

	private SecrecyApplication secApp;
	private MyBroadcastReceiver myBroadcastReceiver;
	/**
	 * Set once in onCreate. Every send, reload and filter uses it, and incoming broadcasts about
	 * other contacts are ignored by comparing against it.
	 */
	private Contact contact;
	private ArrayAdapter adapter;
	private List<Message> allMessages;
	/**
	 * Row and index chosen by the last long press, kept in fields because the dialog listener runs
	 * later and reads them.
	 */
	private ChatItem chatitem;
	private int position;
	/**
	 * Value returned by the latest sendTimeRequest; a timestamp reply is accepted only if its
	 * MESSAGE_TIMESTAMP_CREATED equals this.
	 */
	private long timestampCreated;
	/**
	 * Estimated peer clock offset in ms; 0 means none has been accepted yet, which onClick uses to
	 * decide whether to ask again.
	 */
	private long timestampDelta;
	/**
	 * Sorted rows currently bound to the list; list positions from clicks index into this list.
	 */
	private List<ChatItem> listViewChatItems;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
				
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.layout_chat);
		
		secApp = (SecrecyApplication) getApplicationContext();
		
		myBroadcastReceiver = new MyBroadcastReceiver();
		
		// getExtras() is used without a check, so the launching Intent must carry extras; a
		// missing SENDER_CONTACT_ID reads as 0.
		long contactId = getIntent().getExtras().getLong("SENDER_CONTACT_ID");
		
		if(contactId < 0) {
			Misc.simpleDialog(this, "Bad contact selected");
			Misc.logMe(this, Misc.ERROR, "ActivityChat.onCreate", "Bad contact selected; contact id:" + contactId);
			finish();
			return;
		}
		
		contact = secApp.getContactBLL().getContactWithId(contactId);
		
		if(contact == null) {
			Misc.simpleDialog(this, "Bad contact selected");
			Misc.logMe(this, Misc.ERROR, "ActivityChat.onCreate", "Bad contact selected; contact id:" + contactId);
			finish();
			return;
		}
		
		// The photo is looked up by contact name and stored on the contact; getListviewChatItems
		// copies it onto every incoming row.
		contact.setPhoto(secApp.getPhoneBook().getPhotoForUserName(secApp.getApplicationContext(), contact.getName()));
			
		setTitle("Conversation with " + contact.getName());
		
		// remove any notfications that might be outstanding
		HandlerNotifications handlerNotifications = new HandlerNotifications(this);
		// The notification id is the contact id narrowed to int, the same id
		// processUpdateChatListIncoming cancels.
		handlerNotifications.cancelNotification((int) contact.getId());
		
		// Sent once per creation, not on every resume, asking the peer to resend anything we have
		// not received.
		requestUndeliveredMessages();
		
		ListView lv = (ListView) findViewById(android.R.id.list);
		// Returning true consumes the long press, so no ordinary item click follows it.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
	    	  contactLongPress(position);
	          return true;
			}
	    }); 	
	}

	private void contactLongPress(int position) {
		
		// get chatitem item
		chatitem = listViewChatItems.get(position);
		this.position = position;
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);

	    // Incoming and outgoing rows offer different option arrays, but both share one listener
	    // that acts on the chosen index.
	    if(chatitem.isIncoming) {	    	
			// show fancy dialog with resources
	    	      
			builder
		       .setTitle(chatitem.message)
			       .setItems(R.array.longPressChatIncoming, dialogChatItemListener)
			       .show();
		} else {
			// show fancy dialog with resources
	    	      
			builder
		       .setTitle(chatitem.message)
			       .setItems(R.array.longPressChatOutgoing, dialogChatItemListener)
			       .show();
		}
	}
	
	/**
	 * Index 0 copies, 1 deletes and 2 resends, by order in the shown array; any other index does
	 * nothing. It acts on the chatitem field set by contactLongPress.
	 */
	DialogInterface.OnClickListener dialogChatItemListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
			case 0:
				// copy to clibboard
				copyMessageToClipboard(chatitem.message);
				break;
			case 1:
				deleteMessage(chatitem.messageId);				
				break;
			case 2:
				resendMessage(chatitem.messageId);
				break;
			default:
				break;
			}
		}
	};
		
	private void resendMessage(long messageId) {
		
		Message message = secApp.getMessageBLL().getMessageById(messageId);
		if(message == null) {
			
			Misc.logMe(this, Misc.INFO, "ActivityChat.resendMessage", "Failed to locate message with message id:" + messageId);
			Misc.simpleDialog(this, "Couldn't resent message - not found");
			return;
		}
		
		// Only outgoing messages can be resent.
		if(message.getIsIncoming()) {
			
			Misc.simpleDialog(this, "You cannot resend received messages");
			Misc.logMe(this, Misc.VERBOSE, "ActivityChat.resendMessage", "User attempted to 'resend' an incoming message with message id:" + message.getId() + ", body:" + message.getBody());
			return;
		}
		
		
		// we're using a fire and forget, so we'll assume it works or make sure it does by forcing resend on start
		
		message.setStatus(Message.deliveryStatus.sendAttempted);
		secApp.getMessageBLL().updateMessage(message);
		
		// send the message
		MessageSender messageSender = new MessageSender();
		// On failure the status becomes sentAttemptFailed, which is still one of the states
		// resendUnsentAndFailedMessages retries.
		if(messageSender.sendChatMessage(this, contact, message) != true) {
			Misc.logMe(this, Misc.ERROR, "ActivityChat.resendMessage", "Failed to resend message id:" + message.getId() + ", body: " + message.getBody() + " to " + contact.getName());
			Misc.simpleDialog(this, "Problem resending message - try again later");
			message.setStatus(Message.deliveryStatus.sentAttemptFailed);
			secApp.getMessageBLL().updateMessage(message);
		} else {
			Misc.logMe(this, Misc.INFO, "ActivityChat.resendMessage", "Resent message id:" + message.getId() + ", body: " + message.getBody() + " to " + contact.getName());
		}
		redraw();	    	// have to reload the BLL to pick up the change in status
	}

		
	private void deleteMessage(long messageId) {
			
		// The list is reloaded from storage rather than edited in place, so listViewChatItems
		// positions follow the store after the delete.
		secApp.getMessageBLL().deleteMessageWithId(messageId);
		
		// remove from local message array
		allMessages = secApp.getMessageBLL().getAllMessagesForContactId(contact.getId());
		// get the listview and bind to the stuff from BLL
		bindChatsToList();
		
		ListView lv = getListView();
		// Keeps the view near the removed row; position 0 leaves the list at its default top.
		if(position >0) {
			lv.setSelection(position);
		}
	}

	private void copyMessageToClipboard(String message) {
		
		// android.text.ClipboardManager is the old text-only clipboard API; setText replaces
		// whatever was on the clipboard.
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(message);
	}	
	
	private void requestUndeliveredMessages() {
		
		// ask our contact to resend any undelivered messages
		MessageSender messageSender = new MessageSender();
		if(messageSender.sendResendRequest(this, contact) != true) {
			Misc.logMe(this, Misc.ERROR, "ActivityChat.requestUndeliveredMessages", "Failed to request undelivered messages to " + contact.getName());
			Misc.simpleDialog(this, "Problem requesting resend");
		}
	
	}
	
	private void sendReadReceipts() {
		
		// send Read receipts for any incoming messages still marked as Received
		MessageSender messageSender = new MessageSender();
		// Works on the allMessages list loaded by the caller. A message whose receipt goes out is
		// set to read and saved; a failure keeps it at received, so a later resume tries again.
		for(Message message : allMessages) {
			if(message.getIsIncoming() && (message.getStatus().equals(Message.deliveryStatus.received))) {
				if(messageSender.sendReadReceipt(this, contact, message) != true) {
					Misc.logMe(this, Misc.ERROR, "ActivityChat.sendReadReceipts", "Failed to send read receipt to " + contact.getName() + " for received message id:" + message.getId());
					Misc.DisplayToast(this, "Failed to send read receipt");
				} else {
					Misc.logMe(this, Misc.INFO, "ActivityChat.sendReadReceipts", "Sent read receipt to " + contact.getName() + " for received message id:" + message.getId() + ", body:" + message.getBody());
					message.setStatus(Message.deliveryStatus.read);
					secApp.getMessageBLL().updateMessage(message);
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// register our receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTIVITYCHAT_MESSAGE");
		// From TIRAMISU onward the flagged overload is used; RECEIVER_NOT_EXPORTED limits delivery
		// to broadcasts sent from within this app, as the signature permission does before it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(myBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(myBroadcastReceiver, filter, SecrecyApplication.BROADCAST_PERMISSION, null);
		}
		
		// get the chatter
		allMessages = secApp.getMessageBLL().getAllMessagesForContactId(contact.getId());
		
		// get the listview and bind to the stuff from BLL
		bindChatsToList();
		
		// Receipts go out before markAllMessagesReadForContactId, using the in-memory list loaded
		// above, where unread incoming messages still show received.
		sendReadReceipts();
		
		// Pending outgoing messages are retried every time the screen comes back to the front.
		resendUnsentAndFailedMessages();

		secApp.getMessageBLL().markAllMessagesReadForContactId(contact.getId());
		
		// scroll to last item
		ListView lv = getListView();
		// Scrolls to the last row of the sorted list.
		lv.setSelection(lv.getCount()-1);
		
		// request timestamp
		timestampCreated = 0;
		// The delta is cleared on every resume, so the offset is measured again, and onClick keeps
		// asking until a reply is accepted.
		timestampDelta = 0;
		MessageSender sender = new MessageSender();
		// The returned value is what the matching reply must echo back.
		timestampCreated = sender.sendTimeRequest(this, contact);
	}

	@Override
	public void onPause() {
		
		super.onPause();
		
		// Must pair with the registration in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(myBroadcastReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_chat, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	    case R.id.chat_help:
			Misc.displayHelpInBrowser(this);
	    	break;
	    }
	    // Returns true for every item, including unknown ones.
	    return true;
	}
	
	/**
	 * Acts only on clicks from chat_send; other view ids fall through untouched.
	 */
	public void onClick(View view) {

		switch (view.getId()) {
			case R.id.chat_send:												
				Button sendButton = (Button) findViewById(R.id.chat_send);
				// On a successful send the button stays disabled here and is re-enabled only by an
				// outgoing update or a send-failed broadcast.
				sendButton.setEnabled(false);		// so multiple sends can't be done

				String messageToSend = Misc.getStringFromEditText(this, R.id.chat_msgToSend);
				// Empty input only re-enables the button; nothing is stored or sent.
				if(messageToSend.length() == 0) {
					
					sendButton.setEnabled(true);	// re-enable the button to allow for another go
					break;
				}
								
				// A contact whose registration id is empty cannot be messaged.
				if(contact.getRegistrationID().length() == 0) {
					Misc.simpleDialog(this, "You cannot send a message to an unregistered contact");
					sendButton.setEnabled(true);
					break;
				}
				
				// clear the typed message from the edittext
				EditText edittext = (EditText) findViewById(R.id.chat_msgToSend);
				edittext.setText("");
				
				String hash = Misc.sha1(messageToSend);
								
				long timestamp = System.currentTimeMillis();
				// Stored before sending with status sendAttempted, so the message exists and stays
				// retryable even if the send call below fails.
				Message newMessage = secApp.getMessageBLL().createMessage(messageToSend,
						contact.getId(),
						timestamp,
						0,
						false,
						Message.deliveryStatus.sendAttempted,
						hash,
						-1);
				
				
				// we're using a fire and forget, so we'll assume it works or make sure it does by forcing resend on start
	
				// send the message
				MessageSender messageSender = new MessageSender();
				// On failure the stored copy is marked sentAttemptFailed, the list is redrawn, and
				// the typed text is put back so the user can try again.
				if(messageSender.sendChatMessage(this, contact, newMessage) != true) {
					Misc.logMe(this, Misc.ERROR, "ActivityChat.onClick", " Failed to send message id:" + newMessage.getId() + ", body: " + newMessage.getBody() + " to " + contact.getName());
					Misc.simpleDialog(this, "Problem sending message - try again later");
					sendButton.setEnabled(true);			// re-enable the button to allow for another go
					newMessage.setStatus(Message.deliveryStatus.sentAttemptFailed);
					secApp.getMessageBLL().updateMessage(newMessage);
					redraw();
					edittext.setText(messageToSend);
					break;
				}
				
				// message successfully sent
				if(timestampDelta == 0) 	{						// only request while we have no delta yet
					MessageSender sender = new MessageSender();
					timestampCreated = sender.sendTimeRequest(this, contact);
				}

				// allMessages has not been reloaded since createMessage on this path, so this
				// retries earlier pending outgoing messages.
				resendUnsentAndFailedMessages();						// TODO hacky - should specifically test for 0 timestamp deltas instead
				break;
			default:
				break;
		}
	}
	
	/**
	 * Resends every outgoing message in allMessages marked sendAttempted or sentAttemptFailed. It
	 * never changes their stored status, so a message stays eligible on every later scan until its
	 * status is updated elsewhere.
	 */
	private void resendUnsentAndFailedMessages() {
				
		MessageSender messageSender = new MessageSender();
		Misc.logMe(this, Misc.VERBOSE, "ActivityChat.resendUnsentAndFailedMessages", "Scanning through " + allMessages.size() + " messages looking for Unsent And Failed messages to send to " + contact.getName());
		for(Message message : allMessages) {
			if( !message.getIsIncoming()) {
				if(message.getStatus().equals(Message.deliveryStatus.sentAttemptFailed) ||
						message.getStatus().equals(Message.deliveryStatus.sendAttempted)) {
					if(messageSender.sendChatMessage(this, contact, message) != true) {
						Misc.logMe(this, Misc.ERROR, "ActivityChat.resendUnsentAndFailedMessages", "Error resending message id: " + message.getId() + ", body:" + message.getBody());	
					} else {
						Misc.logMe(this, Misc.INFO, "ActivityChat.resendUnsentAndFailedMessages", "Successfully resent message id:" + message.getId() + ", body:" + message.getBody());
					}
				}
			}
		}
	}

	/**
	 * Accepts a clock-offset reply only if it comes from this contact, echoes our latest request
	 * time, and arrives within MAXIMUM_ROUNDTRIP_TIME. It then stores the offset on the contact's
	 * zero-delta messages and redraws.
	 */
	private void processTimestampResponse(Bundle extras) {
	
		long timeNow = System.currentTimeMillis();
		long timestampCreatedByPeer;
		long timestampReceivedByPeer;
		
		// extract timestamp info
		timestampReceivedByPeer =  extras.getLong("MESSAGE_TIMESTAMP_RECEIVED");
		timestampCreatedByPeer =  extras.getLong("MESSAGE_TIMESTAMP_CREATED");
		String regid = extras.getString("SENDER_REG_ID");

		
		// Replies are matched by registration id, so a reply meant for another conversation is
		// dropped.
		if(!contact.getRegistrationID().equals(regid)) {
			// this response is not from a contact we're currently talking to
			Misc.logMe(this, Misc.VERBOSE, "ActivityChat.processTimestampResponse", "This timestamp response is from a contact (" + contact.getName() + ") we're not chatting to");
			return;
		}
		// A reply to an older request, for example one sent before the last resume, no longer
		// matches and is ignored.
		if(this.timestampCreated != timestampCreatedByPeer) {
			// the response we're looking for is not the response we got
			Misc.logMe(this, Misc.VERBOSE, "ActivityChat.processTimestampResponse", "This is not the timestamp response we were looking for");
			return;
		}
		
		Misc.logMe(this, Misc.VERBOSE, "ActivityChat.processTimestampResponse", "Timestamp from " + contact.getName() + " created:" + timestampCreatedByPeer + ", received:" + timestampReceivedByPeer);
		// test the round trip time
		long roundTripTime = timeNow - timestampCreatedByPeer;

		if(roundTripTime > MAXIMUM_ROUNDTRIP_TIME) {
			// too slow - reject response
			Misc.logMe(this, Misc.VERBOSE, "ActivityChat.processTimestampResponse", "Round trip from " + contact.getName() + " is too slow at:" + roundTripTime + "ms");
			return;
		} else {
			// calculate latency
			timestampDelta = timestampReceivedByPeer - timestampCreatedByPeer;
			// subtract half round trip time from delta to get true delta
			timestampDelta -= (roundTripTime/2);
			Misc.logMe(this, Misc.INFO, "ActivityChat.processTimestampResponse", "Round trip time from " + contact.getName() + " is acceptable at " + roundTripTime + "ms, so we'll be using a delta of " +  timestampDelta + "ms");
			
			// found the timestamp - now update messages for this contact
			secApp.getMessageBLL().updateZeroTimestampDeltasForContact(contact, timestampDelta);
			
			// force redraw
			redraw();
		}	
	}
	
	/**
	 * Reloads allMessages from storage, rebuilds rows and adapter, and scrolls to the last row;
	 * used after any status change stored elsewhere.
	 */
	private void redraw() {
		
		allMessages = secApp.getMessageBLL().getAllMessagesForContactId(contact.getId());
		bindChatsToList();
		adapter.notifyDataSetChanged();		
		ListView lv = getListView();  
		lv.setSelection(lv.getCount() - 1);
	}
	
	/**
	 * A send-failed broadcast only re-enables the button and reloads; the stored status is
	 * whatever the sender recorded.
	 */
	private void processSendFailed() {
		
		Button sendButton = (Button) findViewById(R.id.chat_send);
		sendButton.setEnabled(true);	// re-enable the button to allow for another go
		redraw();
	}
	
	/**
	 * Confirms an outgoing send: clears the input, re-enables the button disabled in onClick, and
	 * reloads so the new status shows.
	 */
	private void processUpdateChatListOutgoing(Context context, Bundle extras) {
		
		// clear the typed message from the edittext
		EditText edittext = (EditText) findViewById(R.id.chat_msgToSend);
		edittext.setText("");
		
		Button sendButton = (Button) findViewById(R.id.chat_send);
		sendButton.setEnabled(true);		// re-enable the button to allow for another go
		redraw();
	}
		
	/**
	 * Handles a newly arrived message while the chat is open: its notification is cancelled, it is
	 * marked read with the current delta, and a read receipt is sent.
	 */
	private void processUpdateChatListIncoming(Context context, Bundle extras) {
						
		Long senderContactId = extras.getLong("SENDER_CONTACT_ID");
		
		// Broadcasts about other contacts are ignored; the Long is unboxed, so this compares
		// values.
		if(senderContactId == contact.getId()) {
			
			// temporarily remove notification for this contact
			HandlerNotifications handlerNotifications = new HandlerNotifications(context);
			handlerNotifications.cancelNotification(senderContactId.intValue());
			
			secApp.getMessageBLL().markAllMessagesReadForContactId(contact.getId());

			// change the status of the message just received to 'Read'
			long messageId = extras.getLong("MESSAGE_ID");
			Message message = secApp.getMessageBLL().getMessageById(messageId);
			message.setStatus(Message.deliveryStatus.read);
			// The current delta is saved with the message and later subtracted from its timestamp;
			// if no offset is accepted yet, 0 is saved and the time shows uncorrected until
			// processTimestampResponse updates zero deltas.
			message.setTimeStampDelta(timestampDelta);
			// The returned copy is checked, so a failed save or a status that did not change to
			// read is logged separately.
			Message msg = secApp.getMessageBLL().updateMessage(message);
			if(msg == null) {
				Misc.logMe(this, Misc.ERROR, "ActivityChat.processUpdateChatListIncoming", "Failed to update incoming chat from " + contact.getName() + ", message id:" + messageId + " to status read (1)");										
			} else if(!msg.getStatus().equals(Message.deliveryStatus.read)) {
				Misc.logMe(this, Misc.ERROR, "ActivityChat.processUpdateChatListIncoming", "Failed to update incoming chat from " + contact.getName() + ", message id:" + messageId + " to status read: status is now " + msg.getStatus());										
			} else {
				Misc.logMe(this, Misc.INFO, "ActivityChat.processUpdateChatListIncoming", "Updated message from " + contact.getName() + ", message id:" + messageId + ", body: " + message.getBody() + " to status read, delta: " + timestampDelta);
			}
			
			redraw();
	
			// send a read receipt back to the sender
			MessageSender messageSender = new MessageSender();
			// A failed receipt is only logged and shown as a toast; the message stays marked read.
			if(messageSender.sendReadReceipt(context, contact, message) != true) {
				Misc.logMe(this, Misc.ERROR, "ActivityChat.processUpdateChatListIncoming", "Failed to send read receipt for received message id:" + message.getId() + ", contact " + contact.getName());
				Misc.DisplayToast(context, "Failed to send Read message"); 
			}
		}
	}
	
	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public synchronized void onReceive(Context context, Intent intent) {		
			if (intent.getAction().equals("ACTIVITYCHAT_MESSAGE")) {
				
				Bundle extras = intent.getExtras();
				String messageType = extras.getString("ACTIVITYCHAT_MESSAGE_TYPE");
				if(messageType.equals("ACTIVITYCHAT_MESSAGE_TYPE_UPDATE_CHAT_LIST")) {
					// getBoolean defaults to false when IS_INCOMING is absent, which routes the
					// broadcast to the outgoing path.
					Boolean isIncoming = extras.getBoolean("IS_INCOMING");
					if(isIncoming) {
						processUpdateChatListIncoming(context, extras);
					} else {
						processUpdateChatListOutgoing(context, extras);
					}
					
				} else if(messageType.equals("ACTIVITYCHAT_MESSAGE_TYPE_SEND_FAILED")) {
					processSendFailed();
				} else if(messageType.equals("ACTIVITYCHAT_MESSAGE_TYPE_REDRAW")) {
					redraw();
				} else if(messageType.equals("ACTIVITYCHAT_MESSAGE_TYPE_TIMESTAMP_RESPONSE")) {
					processTimestampResponse(extras);
				}
			}
		}
	}
	
	/**
	 * Builds a new adapter on every call, so listViewChatItems and the adapter's rows are always
	 * the same list.
	 */
	private void bindChatsToList() {
		
		// get the listview and bind to the stuff from messages
		listViewChatItems = getListviewChatItems();
		
		// construct the adapter
		adapter = new MyArrayAdapter(getApplication(),
				R.layout.layout_chat_row,
				listViewChatItems);

		setListAdapter(adapter);
	}
	
	/**
	 * Converts allMessages into display rows: the timestamp is fetched per message and corrected
	 * for incoming ones, then a time and a date label are chosen by age, and status text is set
	 * for outgoing rows. The rows are finally sorted by ChatItem's natural ordering.
	 */
	private List<ChatItem> getListviewChatItems() {
	
		List<ChatItem> chatItems = new ArrayList<ChatItem>();
		
		// get midnight today and midnight a week ago
		Calendar calMidnightToday = Calendar.getInstance();
		calMidnightToday.setTimeInMillis(System.currentTimeMillis());
		// Hour, minute and second are zeroed to reach today's midnight; milliseconds keep their
		// current value.
		calMidnightToday.set(Calendar.HOUR_OF_DAY, 0);
		calMidnightToday.set(Calendar.MINUTE, 0);
		calMidnightToday.set(Calendar.SECOND, 0);

		Calendar calMidnightLastWeek = Calendar.getInstance();
		calMidnightLastWeek.setTime(calMidnightToday.getTime());
		// Seven days before today's midnight; messages from then up to today's midnight show a
		// weekday name.
		calMidnightLastWeek.add(Calendar.DATE, -7);
				
		Calendar calMessageTime = Calendar.getInstance();
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm") ;
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d");
		SimpleDateFormat dayFormat = new SimpleDateFormat("EEE");
		
		for(Message message : allMessages) {
	
			ChatItem chatItem = new ChatItem();
			
			chatItem.messageId = message.getId();
			chatItem.message = message.getBody();
			chatItem.isIncoming = message.getIsIncoming();
			long ts = secApp.getMessageBLL().getTimestampForMessageId(message.getId());
			if(chatItem.isIncoming)
				ts -= message.getTimeStampDelta();
			chatItem.timestamp = ts;
			
			calMessageTime.setTimeInMillis(ts);
			String timestamp = timeFormat.format(calMessageTime.getTime()).toString();
			String datestamp;
			// Today gives an empty date, so only the time shows; the last seven days give the
			// weekday, like "Tue"; older messages get month and day, like "Mar 4". after() is
			// strict, so a time exactly on a boundary falls into the older bucket.
			if(calMessageTime.after(calMidnightToday))
				datestamp = "";		// cuz we'll just display the time
			else if(calMessageTime.after(calMidnightLastWeek))
				datestamp = dayFormat.format(calMessageTime.getTime()).toString();
			else
				datestamp = dateFormat.format(calMessageTime.getTime()).toString();
			
			if(chatItem.isIncoming) {
				
				chatItem.deliveryStatus = "";
				chatItem.photo = contact.getPhoto();
				// For today's messages this starts with a newline, because the date part is empty.
				chatItem.receivedTime = datestamp + "\n" + timestamp;
			} else {
				switch (message.getStatus()) {
				case sent :
					chatItem.deliveryStatus = "\nSent";
					break;
				case received :
					chatItem.deliveryStatus = "\nUnread";
					break;
				case read :
					// Only read outgoing messages show a date and time; other states show a status
					// word instead.
					chatItem.deliveryStatus = datestamp + "\n" + timestamp;
					break;
				case sentAttemptFailed :
					chatItem.deliveryStatus = "Failed";
					break;
				case sendAttempted :
					chatItem.deliveryStatus = "Unsent";
					break;
				default:
					break;
				}			
				
				chatItem.photo = null;	// no photo for outgoing messages
				chatItem.receivedTime = "";
			}		
			
			chatItems.add(chatItem);

		}
		
		// Sorting happens after the rows are built, so list positions follow ChatItem's ordering
		// rather than the storage order.
		Collections.sort(chatItems);
		return chatItems;
	}
	
	/**
	 * Renders a ChatItem row, styling it as incoming (photo and right column shown) or outgoing
	 * (both hidden).
	 */
	public class MyArrayAdapter extends ArrayAdapter<ChatItem> {

		  private Context context;
		  private List<ChatItem> chatItems;

		  public MyArrayAdapter(Context context, int textViewResourceId,
		      List<ChatItem> rows) {
		    super(context, textViewResourceId, rows);
		    this.context = context;
		    this.chatItems = rows;
		  }

		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {

			  ViewHolder viewHolder;
			  ChatItem chatItem = chatItems.get(position);
    	
			  // New rows are inflated and their child views cached in a ViewHolder tag; recycled
			  // rows reuse that holder.
			  if(convertView == null) {
				  
				  LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				  convertView = inflater.inflate(R.layout.layout_chat_row, parent, false);
				  viewHolder = new ViewHolder();
				  viewHolder.photo = (ImageView) convertView.findViewById(R.id.theirContactPhoto);
				  viewHolder.message = (TextView) convertView.findViewById(R.id.messageBody);
				  viewHolder.deliveryStatus = (TextView) convertView.findViewById(R.id.deliveryStatus);
				  viewHolder.llLeftCol = (LinearLayout) convertView.findViewById(R.id.llLeftCol);
				  viewHolder.llRightCol = (LinearLayout) convertView.findViewById(R.id.llRightCol);
				  viewHolder.receivedTime = (TextView) convertView.findViewById(R.id.receivedTime);
				  convertView.setTag(viewHolder);
			  } else {
				  viewHolder = (ViewHolder)convertView.getTag();
			  }

			  // Every view is set on every call, because a recycled row keeps whatever the
			  // previous item left in it.
			  viewHolder.photo.setImageBitmap(chatItem.photo);
			  viewHolder.message.setText(chatItem.message);
			  viewHolder.deliveryStatus.setText(chatItem.deliveryStatus);
			  viewHolder.receivedTime.setText(chatItem.receivedTime);
			  
			  if(chatItem.isIncoming) {
				  viewHolder.message.setTextColor(Color.parseColor(getString(R.color.colourwhite)));
				  // These sizes are raw pixel values passed to LayoutParams, and both branches set
				  // them, so a recycled row takes the right shape.
				  viewHolder.llLeftCol.setLayoutParams(new LinearLayout.LayoutParams(96, 96)); 
				  viewHolder.llRightCol.setVisibility(LinearLayout.VISIBLE);
				  viewHolder.photo.setVisibility(View.VISIBLE);
				  viewHolder.receivedTime = (TextView) convertView.findViewById(R.id.receivedTime);
			  } else {
				  viewHolder.message.setTextColor(Color.parseColor(getString(R.color.colourbluegrey)));
				  viewHolder.llLeftCol.setLayoutParams(new LinearLayout.LayoutParams(128, 64));
				  viewHolder.llRightCol.setVisibility(LinearLayout.GONE);
				  viewHolder.photo.setVisibility(View.GONE);
			  }
    	
			  return convertView;
		  }
		  
		  /**
		   * Caches the row's child views so findViewById runs only when a row is first inflated.
		   */
		  private class ViewHolder {
			  ImageView photo;
			  TextView message;
			  TextView deliveryStatus;
			  LinearLayout llLeftCol;
			  LinearLayout llRightCol;
			  TextView receivedTime;
		  }

	}
}
