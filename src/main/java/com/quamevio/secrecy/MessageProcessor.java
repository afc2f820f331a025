/*
 * Receives this app's "PROCESS_MESSAGE" broadcasts and sends each one, by its PROCESS_MESSAGE_TYPE
 * extra, to a handler. The handlers look up and update contacts and messages through the
 * application's BLL objects, send receipts, time responses or resends through MessageSender, and
 * broadcast ACTIVITYCHAT_MESSAGE or ACTIVITYCONTACTSLIST_MESSAGE intents so that open screens
 * redraw. Creating an instance registers its receiver, so broadcasts are handled from that point
 * on. All dispatch runs under one static lock, so handlers never overlap, even across several
 * instances. Incoming chat messages are checked for duplicates by the sender's message id and
 * timestamp before they are stored or announced.
 */
package com.quamevio.secrecy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import java.util.List;

public class MessageProcessor {
	 /**
	  * Static, so it is shared by every MessageProcessor; onReceive holds it for the whole
	  * dispatch, which makes message handling one at a time across all instances.
	  */
	 private static final Object myLock = new Object();
	 /**
	  * Gives access to the contact and message BLL objects and the contact list that every handler
	  * reads and writes.
	  */
	 private SecrecyApplication secApp;
	 private MyBroadcastReceiver myBroadcastReceiver; 
	
	 /**
	  * The given context's application context must be a SecrecyApplication, or the cast throws
	  * ClassCastException.
	  */
	 public MessageProcessor (Context context) {
	    //Gives us access to the same object which is wrapped around the application
		 secApp = (SecrecyApplication)context.getApplicationContext();  
	 		    			
		 myBroadcastReceiver = new MyBroadcastReceiver();
		 IntentFilter filter = new IntentFilter();
	     filter.addAction("PROCESS_MESSAGE");
	     // From API 33 (TIRAMISU) on, the not-exported flag limits delivery to broadcasts from
	     // this app.
	     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	    	 context.registerReceiver(myBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	     }
	     else {
	    	 // before TIRAMISU there is no flag: the permission keeps other apps' broadcasts out
	    	 context.registerReceiver(myBroadcastReceiver, filter, SecrecyApplication.BROADCAST_PERMISSION, null);
	     }
	 }
		
	 /**
	  * Inner (non-static) class, so its handlers reach secApp through the enclosing
	  * MessageProcessor.
	  */
	 private class MyBroadcastReceiver extends BroadcastReceiver {
		 @Override
		 public void onReceive(Context context, Intent intent) {
			synchronized(myLock) {
				if (intent.getAction().equals("PROCESS_MESSAGE")) {
					Bundle extras = intent.getExtras();
					// The intent must carry an extras bundle with PROCESS_MESSAGE_TYPE set, or the
					// calls below throw NullPointerException; a type string matching none of the
					// branches is ignored.
					String messageType = extras.getString("PROCESS_MESSAGE_TYPE");
				
					if (messageType.equals("PROCESS_MESSAGE_TYPE_CHAT")) {
						processChat (context, extras);
					}
					else if (messageType.equals("PROCESS_MESSAGE_TYPE_RECEIVE_RECEIPT")) {
						processChatReceivedReceipt (context, extras);
					}	
					else if (messageType.equals("PROCESS_MESSAGE_TYPE_READ_RECEIPT")) {
						processChatReadReceipt (context, extras);
					}
					else if (messageType.equals("PROCESS_MESSAGE_TYPE_INVITE")) {
						processInvite (context, extras);
					}
					else if (messageType.equals("PROCESS_MESSAGE_TYPE_REQUEST_RESEND_SENT_MESSAGES")) {
						processResendSentMessages (context, extras);
					}
					else if (messageType.equals("PROCESS_MESSAGE_TYPE_REQUEST_TIMESTAMP")) {
						processRequestTimestamp (context, extras);
					}
					else if (messageType.equals("PROCESS_MESSAGE_TYPE_TIMESTAMP_RESPONSE")) {
						processTimestampResponse (context, extras);
					}
				}
				return;
			}
		 }            	          	    
	 }	 
	 
	 /**
	  * Answers a timestamp request by echoing the request's created and received timestamps back
	  * to the sender, who is found by registration id; Bundle.getLong yields 0 for a missing key.
	  */
	 private void processRequestTimestamp (Context context, Bundle extras) {
			String senderRegId = extras.getString("SENDER_REG_ID");
			
			Contact contact = secApp.getContactBLL().getContactWithRegId(senderRegId);
			
			if (contact == null) {
				Misc.logMe(context, Misc.ERROR, "MessageProcessor.processRequestTimestamp", "Null contact (tried to locate them via regid: " + senderRegId + "); giving up on returning a timestamp");
				return; //can't get the contact
			}
	
			//Send the timestamp back
			MessageSender sender = new MessageSender();
			long timestampCreated = extras.getLong("MESSAGE_TIMESTAMP_CREATED");
			long timestampReceived = extras.getLong("MESSAGE_TIMESTAMP_RECEIVED");

			sender.sendTimeResponse(context, contact, timestampCreated, timestampReceived);
		}
	 
		 /**
		  * Passes a timestamp reply to the chat screen without looking up a contact; the sender's
		  * registration id goes along so the screen can tell whose reply it is.
		  */
		 private void processTimestampResponse (Context context, Bundle extras) {
				long timestampCreated = extras.getLong("MESSAGE_TIMESTAMP_CREATED");
				long timestampReceived = extras.getLong("MESSAGE_TIMESTAMP_RECEIVED");
				String senderRegId = extras.getString("SENDER_REG_ID");
		
				//Send back to the UI
				Intent timestampResponse = new Intent ("ACTIVITYCHAT_MESSAGE");
				timestampResponse.putExtra("ACTIVITYCHAT_MESSAGE_TYPE", "ACTIVITYCHAT_MESSAGE_TYPE_TIMESTAMP_RESPONSE");
				timestampResponse.putExtra("MESSAGE_TIMESTAMP_CREATED", timestampCreated);
				timestampResponse.putExtra("MESSAGE_TIMESTAMP_RECEIVED", timestampReceived);
				timestampResponse.putExtra("SENDER_REG_ID", senderRegId);
				context.sendBroadcast(timestampResponse);
		 }
	 
	 /**
	  * Bundle.getBoolean returns false when IS_INCOMING is absent, so such a bundle is handled as
	  * the result of an outgoing send.
	  */
	 private void processChat (Context context, Bundle extras) {
		 String msgBody = extras.getString("MESSAGE_BODY");
	 
		 boolean isIncomingMessage = extras.getBoolean("IS_INCOMING");
		 
		 if (isIncomingMessage) {
			 String senderRegId = extras.getString("SENDER_REG_ID");
			 long sendersMessageId = extras.getLong("MESSAGE_ID");
			 processChatReceived (context, msgBody, senderRegId, sendersMessageId, extras);
		 }
		 else {
			 boolean wasSentSuccessfully = extras.getBoolean("WAS_SENT_SUCCESSFULLY");
			 processChatSent (context, msgBody, wasSentSuccessfully, extras);
		 }
	 }
	 
	 /**
	  * MESSAGE_ID here is the local database id of the outgoing message; the contact is looked up
	  * only for the failure log text.
	  */
	 private void processChatSent (Context context, String msg, Boolean wasSentSuccessfully, Bundle extras) {
			long messageId = extras.getLong("MESSAGE_ID");
			
			//Retrieve the message as added into the database earlier
			Message message = secApp.getMessageBLL().getMessageById (messageId);
			if (message == null) {
				return; //deleted while it was being sent
			}
			
			//Retrieve the contact information
			Contact contact = secApp.getContactBLL().getContactWithId (message.getContactId());
		
			// Failure marks the message sentAttemptFailed and sends SEND_FAILED with no message
			// id; success marks it sent and sends UPDATE_CHAT_LIST with the id and IS_INCOMING
			// false, so the screen can redraw that one row.
			if (wasSentSuccessfully == false) {
				Misc.logMe(context, Misc.ERROR, "MessageProcessor.processChatSent", "Failed to send message to  " + contact.getName() + ", message id:" + message.getId() + ", body: " + message.getBody());
				
				//Mark the send attempt as failed
				message.setStatus(Message.deliveryStatus.sentAttemptFailed);
	     		secApp.getMessageBLL().updateMessage(message);
	     		
	     		//Update the UI if the user is in the chat window so they know it never went through
				Intent updateChatListIntent = new Intent ("ACTIVITYCHAT_MESSAGE");
				updateChatListIntent.putExtra("ACTIVITYCHAT_MESSAGE_TYPE", "ACTIVITYCHAT_MESSAGE_TYPE_SEND_FAILED");
				context.sendBroadcast(updateChatListIntent);
			}
			else {
				 //Successfully sent, so record the status as sent
				 message.setStatus(Message.deliveryStatus.sent);
				 secApp.getMessageBLL().updateMessage(message);
				 
				 //update the chat screen
				 Intent updateChatListIntent = new Intent ("ACTIVITYCHAT_MESSAGE");
				 updateChatListIntent.putExtra("ACTIVITYCHAT_MESSAGE_TYPE", "ACTIVITYCHAT_MESSAGE_TYPE_UPDATE_CHAT_LIST");
				 updateChatListIntent.putExtra("MESSAGE_ID", messageId);
				 updateChatListIntent.putExtra("IS_INCOMING", false);
				 context.sendBroadcast(updateChatListIntent); 
			}
			
			return;
	 }
	 
	 /**
	  * Looks up the sender, checks for a duplicate, stores the message if it is new, refreshes the
	  * chat and contacts screens, notifies the user only for new messages, then sends a receipt
	  * whose kind comes from the stored message's status.
	  */
	 private void processChatReceived (Context context, String msg, String senderRegId, long sendersMessageId, Bundle extras) {
		 	boolean isWeHaveMessageAlready = false;
			Message message;
			Message.deliveryStatus status = Message.deliveryStatus.received;
			
		 	Contact contact = secApp.getContactBLL().getContactWithRegId(senderRegId);
			if (contact == null) {
				Misc.logMe(context, Misc.ERROR, "MessageProcessor.processChatReceived", "Can't locate contact with regid:" + senderRegId);
				return;
			}
		
			//Check whether we already have this message from the sender
			long msgTimestamp = extras.getLong("MESSAGE_TIMESTAMP");
			// The same sender's message id with the same timestamp for this contact counts as a
			// message already received, so a second delivery does not create a second row.
			if (secApp.getMessageBLL().isExistsMsgForContactWithSenderMsgId(contact.getId(), sendersMessageId, msgTimestamp)){
					Misc.logMe(context, Misc.INFO, "MessageProcessor.processChatReceived", "We already have a message from " + contact.getName() + " with senders message id:" + sendersMessageId);
					isWeHaveMessageAlready = true;
			}
		 
			String messageNamedContent = msg;
			
			// Computed for every message but used only when a new row is created.
			String hash = Misc.sha1(msg);
			
			// For a duplicate, the stored copy's status decides the receipt: a message the user
			// has already read gets a read receipt again instead of a received one. A new message
			// is stored with status received, so it always gets a received receipt.
			if (isWeHaveMessageAlready == true) { 				
				//Retrieve the message in order to send the correct receipt
				message = secApp.getMessageBLL().getMessageBySendersMessageId(sendersMessageId, msgTimestamp);
				if (message == null) {
					Misc.logMe(context, Misc.ERROR, "MessageProcessor.processChatReceived", "Couldn't retrieve message with sender's message id:" + sendersMessageId + ", timestamp:" + msgTimestamp);
					return;
				}
				else {
					status = message.getStatus();
				}			
			}
			else {
				//Add the received message to the database
				message = secApp.getMessageBLL().createMessage(messageNamedContent, contact.getId(), msgTimestamp, 0, true, Message.deliveryStatus.received, hash, sendersMessageId);
			}										
		 	
			//push up the UI
			Intent updateChatListIntent = new Intent ("ACTIVITYCHAT_MESSAGE");
			// Both screen broadcasts are sent for duplicates too, so an open chat still shows the
			// stored message.
			updateChatListIntent.putExtra("ACTIVITYCHAT_MESSAGE_TYPE", "ACTIVITYCHAT_MESSAGE_TYPE_UPDATE_CHAT_LIST");
			updateChatListIntent.putExtra("MESSAGE_ID", message.getId());
			updateChatListIntent.putExtra("SENDER_CONTACT_ID", contact.getId());
			updateChatListIntent.putExtra("IS_INCOMING", true);
			context.sendBroadcast(updateChatListIntent);
				  
			Intent updateContactsListIntent = new Intent ("ACTIVITYCONTACTSLIST_MESSAGE");
			updateContactsListIntent.putExtra("ACTIVITYCONTACTSLIST_MESSAGE_TYPE", "ACTIVITYCONTACTSLIST_MESSAGE_TYPE_REDRAW");
			context.sendBroadcast(updateContactsListIntent);		

			//Notify the user unless this is a duplicate of a message we already have
			if (isWeHaveMessageAlready == false) {
				// The unread count is taken after the new message is stored, so it counts that
				// message; for example 1 gives "1 new message from Ann" and 3 gives "3 new
				// messages from Ann". The contact id, cast to int, is used as the notification id,
				// so each contact always gets the same id.
				long unread = secApp.getMessageBLL().getNumUnreadMessagesForContactId (contact.getId());
				HandlerNotifications notificationHandler = new HandlerNotifications(context);
				notificationHandler.sendNotification((int) (contact.getId()), unread + " new message" + (unread>1 ? "s" : "") + " from " +  contact.getName(),  contact.getId(), ActivityChat.class);
				Misc.playNotificationSound(context);
				 
				//Make the phone vibrate for 700 milliseconds
				Misc.makePhoneVibrate (secApp.getApplicationContext(), 700);
				
			}
			
			//Send a received or read receipt
			MessageSender messageSender = new MessageSender();
			// Only received and read lead to a receipt; any other stored status is logged and no
			// receipt is sent. A failed send is logged only and not retried here.
			if (status == Message.deliveryStatus.received) {
				if (messageSender.sendReceivedReceipt(context, contact, message) == false) {
					Misc.logMe(context, Misc.ERROR, "MessageProcessor.processChatReceived", "Failed to send received receipt to " + contact.getName() + " for senders message id: " + sendersMessageId);
					return;
				}
			}
			
			else if (status == Message.deliveryStatus.read) {
				if (messageSender.sendReadReceipt(context, contact, message) == false) {
					Misc.logMe(context, Misc.ERROR, "MessageProcessor.processChatReceived", "Failed to send read receipt to " + contact.getName() + " for senders message id: " + sendersMessageId);
					return;
				}
			}
			else {
				//status is neither received nor read so log this and get out
				Misc.logMe(context, Misc.ERROR, "MessageProcessor.processChatReceived", "Want to send receipt to " + contact.getName() + "but status: " + status.toString() + " is neither received nor read");
				return;
			}
			
			return;
	 }
	 
	 /**
	  * Incoming means the other person accepted an invitation; outgoing means this device's own
	  * send attempt has finished.
	  */
	 private void processInvite (Context context, Bundle extras) {
		 boolean isIncomingMessage = extras.getBoolean("IS_INCOMING");
		 
		 if (isIncomingMessage) {
			 String senderRegId = extras.getString("SENDER_REG_ID");
			 String emailAddress = extras.getString("SENDER_EMAIL_ADR");
			 processInviteAccepted (context, senderRegId, emailAddress);
		 }
		 else {
			 // getBoolean gives false for a missing key, so an absent flag is handled as a failed
			 // send.
			 Boolean wasSentSuccessfully = extras.getBoolean("WAS_SENT_SUCCESSFULLY");
			 processInviteSent (context, wasSentSuccessfully);
		 }
	 }
	 
	 /**
	  * Only failure has an effect: a toast and an error log entry. Success returns without doing
	  * anything.
	  */
	 private void processInviteSent (Context context, Boolean wasSentSuccessfully) {
			
			if (wasSentSuccessfully == false) {
				Misc.DisplayToast(context, "Problem accepting invitation - try again later");
				Misc.logMe(context, Misc.ERROR, "MessageProcessor.processInviteSent", "Failed to accept invite");
				return;
			}
			
			return;
	}
	 
	/**
	 * The contact is matched by email address, not by registration id, because the registration id
	 * in the message is the new value to be stored on the contact.
	 */
	private void processInviteAccepted (Context context, String senderRegId, String emailAddress) {
			//See if we can find the contact with this email address
			Contact contact = secApp.getContactBLL().getContactWithEmailAddress(emailAddress);
			if (contact == null) {
				//log an error and bail
				Misc.logMe(context, Misc.ERROR, "MessageProcessor.processInviteAccepted", "Received message from unknown contact with email address " + emailAddress);
				return;
			}

			//Update the status of the contact and save
			boolean isAlreadyAccepted = contact.getStatus().equals(Contact.status.accepted);
			
			contact.setStatus(Contact.status.accepted);
			contact.setRegistrationID(senderRegId);
			secApp.getContactBLL().updateContact (contact);
			secApp.getAllContacts(true);
			
			//Send the notification only if this is an actual change in status
			if (!isAlreadyAccepted) {
				HandlerNotifications notificationHandler = new HandlerNotifications(context);
				notificationHandler.sendNotification((int) (contact.getId()), contact.getName() + " accepted your Secrecy invitation", contact.getId(), ActivityContactsList.class);
			}

			//Let the contacts list screen know there was a change
			Intent updateContactsListIntent = new Intent ("ACTIVITYCONTACTSLIST_MESSAGE");
			updateContactsListIntent.putExtra("ACTIVITYCONTACTSLIST_MESSAGE_TYPE", "ACTIVITYCONTACTSLIST_MESSAGE_TYPE_SENDER_ACCEPTED_INVITE");
			updateContactsListIntent.putExtra("SENDER_CONTACT_ID", contact.getId());
			// Sent whether or not the status changed, so the contacts screen refreshes on every
			// acceptance.
			context.sendBroadcast(updateContactsListIntent);
			
			
	 }
	 
	/**
	 * Handles a received receipt for one of this device's outgoing messages, found by local id. If
	 * the sender is unknown it returns without logging; if the message is missing it logs at INFO
	 * level and returns.
	 */
	private void processChatReceivedReceipt (Context context, Bundle extras) {
			String senderRegId = extras.getString("SENDER_REG_ID");
			long messageId = extras.getLong("MESSAGE_ID");
			
			Contact contact = secApp.getContactBLL().getContactWithRegId(senderRegId);
			
			if (contact == null) {
				return; 
			}
			    		    	
	    	Message newMessage = secApp.getMessageBLL().getMessageById (messageId);
	    	
	    	if (newMessage == null) {
	    		//Just log it and exit quietly
	    		Misc.logMe(context, Misc.INFO, "MessageProcessor.processChatReceivedReceipt", "Could not locate message with message id: " + messageId + "send from " + contact.getName());
	    		return; 
	    	}
	    	
	    	// A message that is already read is never set back to received, so a received receipt
	    	// that arrives after the read receipt leaves the status as read.
	    	if (!newMessage.getStatus().equals(Message.deliveryStatus.read)) {
	    		Misc.logMe(context, Misc.INFO, "MessageProcessor.processChatReceivedReceipt", "Updating to status received the chat message from " + contact.getName() + ", message id:" + newMessage.getId() + ", body:" + newMessage.getBody());
	    		newMessage.setStatus(Message.deliveryStatus.received);

	    		//Update the status to received and if not successful, write to the log
	    		Message updated = secApp.getMessageBLL().updateMessage(newMessage);
	    		// The update result is checked twice: null means the update failed, and a status
	    		// other than received means the saved row differs. Both only log, and the redraw
	    		// below is still sent.
	    		if (updated == null) {
	    			Misc.logMe(context, Misc.ERROR, "MessageProcessor.processChatReceivedReceipt", "Failed to set message id:" + messageId + ", body:" + newMessage.getBody() + " from " + contact.getName() + " to status received (1)");
	    		}
	    		else if (!updated.getStatus().equals(Message.deliveryStatus.received)) {
	    			Misc.logMe(context, Misc.ERROR, "MessageProcessor.processChatReceivedReceipt", "Failed to set message id:" + messageId + ", body:" + newMessage.getBody() + " from " + contact.getName() + " to status received (2)");
	    		}
	    		
	    		//update the chat screen
	    		Intent updateChatListIntent = new Intent ("ACTIVITYCHAT_MESSAGE");
	    		updateChatListIntent.putExtra("ACTIVITYCHAT_MESSAGE_TYPE", "ACTIVITYCHAT_MESSAGE_TYPE_REDRAW");
	    		context.sendBroadcast(updateChatListIntent);			
	    	}
	    	else {
	    		Misc.logMe(context, Misc.INFO, "MessageProcessor.processChatReceivedReceipt", "Not updating chat message from " + contact.getName() + ", messageid:" + newMessage.getId() + ", body:" + newMessage.getBody() + " to status received as status is " + newMessage.getStatus());
	    	}
	}
	 
	/**
	 * Unlike received receipts, a read receipt sets read whatever the current status is, so it can
	 * move a message to read from any state.
	 */
	private void processChatReadReceipt (Context context, Bundle extras) {
			 			 
			String senderRegId = extras.getString("SENDER_REG_ID");
			
			Contact contact = secApp.getContactBLL().getContactWithRegId(senderRegId);

			if (contact == null) {
				return; 
			}
			    		    	
	     	//Retrieve the message
	     	long messageId = extras.getLong("MESSAGE_ID");
	    	Message newMessage = secApp.getMessageBLL().getMessageById (messageId);
	    		
	    	if (newMessage != null) {
	    		Misc.logMe(context, Misc.INFO, "MessageProcessor.processChatReadReceipt", "Updating to status read the chat message from " + contact.getName() + ", message id:" + newMessage.getId() + ", body:" + newMessage.getBody());
	    		newMessage.setStatus(Message.deliveryStatus.read);
	    		Message updated = secApp.getMessageBLL().updateMessage(newMessage);
	    		// As with received receipts, a failed or mismatched update is only logged, and the
	    		// chat screen is still asked to redraw.
	    		if (updated == null) {
	    			Misc.logMe(context, Misc.ERROR, "MessageProcessor.processChatReadReceipt", "Failed to set message id:" + messageId + ", body:" + newMessage.getBody() + " from " + contact.getName() + " to status read (1)");
	    		}
	    		else if (!updated.getStatus().equals(Message.deliveryStatus.read)) {
	    			Misc.logMe(context, Misc.ERROR, "MessageProcessor.processChatReadReceipt", "Failed to set message id:" + messageId + ", body:" + newMessage.getBody() + " from " + contact.getName() + " to status read (2)");
	    		}
	    		 	    		    		
	    		//update the chat screen
	    		Intent updateChatListIntent = new Intent ("ACTIVITYCHAT_MESSAGE");
	    		updateChatListIntent.putExtra("ACTIVITYCHAT_MESSAGE_TYPE", "ACTIVITYCHAT_MESSAGE_TYPE_REDRAW");
	    		context.sendBroadcast(updateChatListIntent);			
	    	}
	    	else {
	    		Misc.logMe(context, Misc.ERROR, "MessageProcessor.processChatReadReceipt", "Failed to locate message with message id:" + messageId + ", sent from " + contact.getName());
	    	}
	}
	
	/**
	 * Resends this contact's outgoing messages whose status is still sent. Messages in
	 * sentAttemptFailed, received or read, and all incoming messages, are skipped.
	 */
	private void processResendSentMessages(Context context, Bundle extras) {
		//Find all of the messages sent to this person that are still in sent status and re-send them
		
		String senderRegId = extras.getString("SENDER_REG_ID");
		
		Contact contact = secApp.getContactBLL().getContactWithRegId(senderRegId);
		
		if (contact == null) {
			return; //can't locate who sent this message
		}
		
		MessageSender messageSender = new MessageSender();
		
		// Loads every message for the contact, both directions; the loop below filters them, so
		// its cost grows with the whole conversation.
		List<Message> allMessages = secApp.getMessageBLL().getAllMessagesForContactId(contact.getId());
    	
		Misc.logMe(context, Misc.VERBOSE, "MessageProcessor.processResendSentMessages", "Scanning through " + allMessages.size() + " messages looking for sent messages to send to " + contact.getName());
		
		int resentAttemptCount = 0;
    	for (Message message: allMessages) {
    		Misc.logMe(context, Misc.VERBOSE, "MessageProcessor.processResendSentMessages", "Considering message id:" + message.getId() + ", incoming:" + message.getIsIncoming() + ", status:" + message.getStatus() + ", body:" + message.getBody());
    		if (!message.getIsIncoming()) {
       			if (message.getStatus().equals(Message.deliveryStatus.sent)) {
       				// Counts attempts, not successes: a resend that fails still adds one, so the
       				// summary log reports how many messages were tried.
       				resentAttemptCount++;
       				Misc.logMe(context, Misc.INFO, "MessageProcessor.processResendSentMessages", "Resending message id:" + message.getId() + ", incoming:" + message.getIsIncoming() + ", status:" + message.getStatus() + ", body:" + message.getBody());
       				// A failed resend shows a dialog and logs an error, then the loop carries on
       				// with the next message; nothing changes the stored status here.
       				if (messageSender.sendChatMessage(context, contact, message) == false) {
       					Misc.logMe(context, Misc.ERROR, "MessageProcessor.processResendSentMessages", "Error resending message id: " + message.getId() + " to " + contact.getName() + ": " + message.getBody());
       					Misc.simpleDialog(context, "Problem resending message");
       				}
       			}
       		}
    	}	    
    	
    	//Log how many messages we attempted to resend
		if (resentAttemptCount > 0) {
			// Logged only when at least one resend was tried, so a scan with no matching messages
			// writes just the verbose lines.
			Misc.logMe(context, Misc.INFO, "MessageProcessor.processResendSentMessages", "Resent " + resentAttemptCount + " message(s)");
		}
		
		Misc.logMe(context, Misc.VERBOSE, "MessageProcessor.processResendSentMessages", "Done scanning");

		return;
	}
}
