/*
 * Stores and reads chat messages in the "messages" table of the application's database, turning
 * each row into a Message object. Every read projects the nine columns in allColumns and hands the
 * cursor to getCursorIntoMessage or cursorToMessage, so that array's order and the DLL index
 * constants must stay aligned. Create and update write a row and then read it back by _id,
 * returning null when no row is found. Bulk changes for one contact run as plain SQL through
 * execSQL, while counts and single values come from compiled statements. The lookups by id, sender
 * id, body or hash load the whole table with getAllMessages and return the first match in the
 * order the query yields rows.
 */
package com.quamevio.secrecy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Every method is synchronized on this instance, so calls made through one MessageBLL never
 * overlap; separate instances do not share that lock. The private helpers are also synchronized,
 * but they are only entered from methods that already hold the lock, and Java locks are reentrant.
 */
public class MessageBLL 
{
	/**
	 * Projection used by every query here. cursorToMessage reads by position, so the DLL column
	 * constants must match this order: _id at 0, body at 1, contactid at 2, and so on up to
	 * sendersmsgid at 8.
	 */
	private String[] allColumns = {"_id", "body", "contactid", "timestamp", "timestampdelta", "isincoming", "delivery", "hash", "sendersmsgid"};
	private Context context = null;
	/**
	 * Gives access to the shared database via getDatabase; it is looked up once here and reused by
	 * every method.
	 */
	private SecrecyApplication secApp = null;
	
	public MessageBLL(Context con)
	{
		context = con;			
		// The application context must be a SecrecyApplication, or the cast throws
		// ClassCastException and no MessageBLL is built.
		secApp = (SecrecyApplication) context.getApplicationContext();
	}

	//--------------------------------------------------------------------------------------------
	//EDIT A MESSAGE 
	//--------------------------------------------------------------------------------------------
	public synchronized Message updateMessage(long id, String message, long contactId, long timestamp, long timestampDelta, boolean isIncoming, Message.deliveryStatus status, String hash, long sendersMessageId)
	{
		ContentValues newValues = new ContentValues();
		newValues.put("body", message);
		newValues.put("contactid", contactId);
		newValues.put("timestamp", timestamp);
		// isincoming is stored as 1 or 0. cursorToMessage reads any value above zero as true.
		newValues.put("isincoming", (isIncoming == true ? 1L:0L));
		newValues.put("delivery", status.toString());
		newValues.put("hash", hash);
		newValues.put("sendersmsgid", sendersMessageId);
		newValues.put("timestampdelta", timestampDelta);			
		secApp.getDatabase().update("messages", newValues, "_id = " + id, null);
		
		// Reads the row back so the caller gets what was stored. If no row has this id, the update
		// changes nothing, the cursor is empty and null is returned.
		Cursor cursor = secApp.getDatabase().query("messages", allColumns, "_id = " + id, null, null, null, null);		
		cursor.moveToFirst();
		Message newMessage = cursor.isAfterLast() ? null : cursorToMessage(cursor);
		cursor.close();
		
		if (newMessage == null)
			Misc.logMe(context, Misc.INFO, "MessageBLL.updateMessage", "returning null for id: " + id + ", body:" + message);
		return newMessage;
	}
	
	/**
	 * Copies all nine fields out of the Message, so the row takes exactly the state the object
	 * holds, and the return value is the row as read back.
	 */
	public synchronized Message updateMessage(Message m)
	{
		return updateMessage(m.getId(), m.getBody(), m.getContactId(), m.getTimeStamp(), m.getTimeStampDelta(), m.getIsIncoming(), m.getStatus(), m.getHash(), m.getSendersMessageId());
	}
	
	//--------------------------------------------------------------------------------------------
	//CREATE A NEW MESSAGE 
	//--------------------------------------------------------------------------------------------
	public synchronized Message createMessage(String message, long contactId, long timestamp, long timestampDelta, Boolean isIncoming, Message.deliveryStatus status, String hash, long sendersMessageId)
	{
		ContentValues values = new ContentValues();
		values.put("body", message);
		values.put("contactid", contactId);
		values.put("timestamp", timestamp);
		values.put("isincoming", (isIncoming == true ? 1L:0L));
		values.put("delivery", status.toString());
		values.put("hash", hash);
		values.put("sendersmsgid", sendersMessageId);
		values.put("timestampdelta", timestampDelta);
		// insert returns -1 on failure; the query then finds no row and null is returned.
		long insertId = secApp.getDatabase().insert("messages", null, values);		
		// The new row is re-read rather than built from the arguments, so the returned Message
		// carries the _id the database assigned.
		Cursor cursor = secApp.getDatabase().query("messages", allColumns, "_id = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		Message newMessage = cursor.isAfterLast() ? null : cursorToMessage(cursor);
		cursor.close();
		
		if (newMessage == null)
			Misc.logMe(context, Misc.INFO, "MessageBLL.createMessage", "returning null for contact id: " + contactId + ", timestamp: " + timestamp + ", message:" + message);
		return newMessage;
	}
	
	//--------------------------------------------------------------------------------------------
	//DELETE A MESSAGE 
	//--------------------------------------------------------------------------------------------
	public synchronized void deleteMessage(Message message) 
	{
		long id = message.getId();
		secApp.getDatabase().delete("messages", "_id = " + id, null);
	}
	
	public synchronized void deleteMessageWithId(long msgId)
	{
		secApp.getDatabase().delete("messages", "_id = " + msgId, null);
	}
	
	//--------------------------------------------------------------------------------------------
	//GET ALL MESSAGES
	//--------------------------------------------------------------------------------------------
	public synchronized List<Message> getAllMessages()
	{	
		List<Message> messages = new ArrayList<Message>();
		Cursor cursor = secApp.getDatabase().query("messages", allColumns, null, null, null, null, null);
		messages = getCursorIntoMessage(messages, cursor);
		return messages;
	}
	
	//--------------------------------------------------------------------------------------------
	//GET ALL MESSAGES BY CONTACT ID 
	//--------------------------------------------------------------------------------------------
	public synchronized List<Message> getAllMessagesForContactId(long contactId)
	{	
		List<Message> messages = new ArrayList<Message>();
		Cursor cursor = secApp.getDatabase().query("messages", allColumns, "contactid=" + contactId, null, null, null, null);
		messages = getCursorIntoMessage(messages, cursor);
		return messages;
	}
	
	//--------------------------------------------------------------------------------------------
	//DELETE ALL MESSSAGES BY CONTACT ID
	//--------------------------------------------------------------------------------------------
	public synchronized void deleteAllMessagesForContactId(long contactId)
	{	
		String s = "delete from messages where contactid = " + contactId; 
		secApp.getDatabase().execSQL(s);
	}
	
	//--------------------------------------------------------------------------------------------
	//SET STATUS TO READ FOR ALL INCOMING MESSAGES FOR A CONTACT
	//--------------------------------------------------------------------------------------------
	public synchronized void markAllMessagesReadForContactId(long contactId)
	{
		String s = "update messages SET delivery = '" + Message.deliveryStatus.read.toString() + "' where contactid = " + contactId + " and isincoming = 1";			 
		secApp.getDatabase().execSQL(s);
	}
	
	//--------------------------------------------------------------------------------------------
	//SET STATUS FOR ALL MESSAGES FOR A CONTACT
	//--------------------------------------------------------------------------------------------
	public synchronized void updateAllMessagesForContactIdWithStatus(long contactId, Message.deliveryStatus status)
	{
		String s = "update messages SET delivery = '" + status.toString() + "' where contactid = " + contactId;			 
		secApp.getDatabase().execSQL(s);
	}	
	
	//--------------------------------------------------------------------------------------------
	//GET NUMBER OF UNREAD MESSSAGES FROM A CONTACT
	//--------------------------------------------------------------------------------------------
	public synchronized long getNumUnreadMessagesForContactId(long contactId)
	{
		SQLiteStatement s = secApp.getDatabase().compileStatement("select count(*) " + 
													 " from messages where contactid = " + contactId +
													 " and isincoming = 1 " +
													 " and delivery = '" + Message.deliveryStatus.received.toString() + "'");
		long count = s.simpleQueryForLong();
		s.close();
		return count;
	}
	
	//--------------------------------------------------------------------------------------------
	//GET DATE FOR LATEST MESSSAGE FOR A CONTACT
	//--------------------------------------------------------------------------------------------
	public synchronized long getLatestTimestampForContactId(long contactId)
	{
		SQLiteStatement s = secApp.getDatabase().compileStatement("select max(timestamp) from messages where contactid = " + contactId);			
		long count = s.simpleQueryForLong();
		s.close();
		return count;
	}
	
	//--------------------------------------------------------------------------------------------
	//GET TIMESTAMP FOR A MESSAGE
	//--------------------------------------------------------------------------------------------
	public synchronized long getTimestampForMessageId(long messageId)
	{
		SQLiteStatement s = secApp.getDatabase().compileStatement("select timestamp " + 
																  " from messages where _id = " + messageId);
			
		long count = s.simpleQueryForLong();
		s.close();
		return count;
	}
	
	//--------------------------------------------------------------------------------------------
	//GET TIMESTAMP DELTA FOR A MESSAGE
	//--------------------------------------------------------------------------------------------
	public synchronized long getTimestampDeltaForMessageId(long messageId)
	{
		SQLiteStatement s = secApp.getDatabase().compileStatement("select timestampdelta from messages where _id = " + messageId);
		long count = s.simpleQueryForLong();
		s.close();
		return count;
	}	
	
	//--------------------------------------------------------------------------------------------
	//CHECK WHETHER A MESSAGE FROM A CONTACT WITH THE SENDER'S MESSAGE ID AND TIMESTAMP EXISTS
	//--------------------------------------------------------------------------------------------
	public synchronized boolean isExistsMsgForContactWithSenderMsgId(long sendersContactId, long sendersMessageId, long msgTimestamp)
	{
		String ss = "select count(*) from messages where sendersmsgid = " + sendersMessageId + " and contactid = " + sendersContactId + " and timestamp = " + msgTimestamp; 
		SQLiteStatement s = secApp.getDatabase().compileStatement(ss);			
		long count = s.simpleQueryForLong();
		s.close();
		if (count > 0)
			return true;
		return false;
	}	
	
	//--------------------------------------------------------------------------------------------
	//SET TIME STAMP DELTAS FOR ALL MESSSAGES FOR A CONTACT WHOSE DELTA IS ZERO OUT TO CALCULATED VALUE
	//--------------------------------------------------------------------------------------------
	public synchronized void updateZeroTimestampDeltasForContact(Contact contact, long timestampDelta)
	{
		//debug code
		List<Message> allMesssages = new ArrayList<Message>();		
		allMesssages = getAllMessages();
		for (Message m : allMesssages)
		{
			if (m.getContactId() == contact.getId() && m.getTimeStampDelta() == 0 && m.getIsIncoming() == true)				
				Misc.logMe(context, Misc.INFO, "MessageBLL.updateZeroTimestampDeltasForContact", "About to set delta on message id: "  + m.getId() + ", body: " + m.getBody());
		}
		
		//run the update statement that we are debugging
		String s = "update messages set timestampdelta = " + timestampDelta + " where contactid = " + contact.getId() + " and timestampdelta = 0 and isincoming = 1";		
		secApp.getDatabase().execSQL(s);
	
		//debug code again
		allMesssages = new ArrayList<Message>();		
		allMesssages = getAllMessages();
		for (Message m : allMesssages)
		{
			if (m.getContactId() == contact.getId() && m.getTimeStampDelta() == 0 && m.getIsIncoming() == true)
				Misc.logMe(context, Misc.INFO, "MessageBLL.updateZeroTimestampDeltasForContact", "Somehow we didn't set delta on message id: " + m.getId() + ", body: " + m.getBody());
		}
	}	
	
	//-------------------------------------------------------------------------------------------
	// GET MESSAGES FROM DB
	//-------------------------------------------------------------------------------------------
	public synchronized Message getMessageById(long messageId) 
	{
		Message message = null;
		
		List<Message> allMessages = new ArrayList<Message>();		
		allMessages = getAllMessages();
		for (Message m : allMessages)
		{
			if (m.getId() == messageId)
			{
				message = m;
				break;
			}			
		}		
		
		//want to put some negative sanity checking on this so it doesn't take down the app
		if (message == null)
			Misc.logMe(context, Misc.INFO, "MessageBLL.getMessageById", "returning null for message id:" + messageId);		
		
		return message;
	}

	//--------------------------------------------------------------------------------------------
	// GET MESSAGE FROM SENDER BY SENDERSMSGID
	//--------------------------------------------------------------------------------------------
	public synchronized Message getMessageBySendersMessageId(long sendersMessageId, long timeStamp) 
	{
		Message message = null;
		
		List<Message> allMessages = new ArrayList<Message>();		
		allMessages = getAllMessages();
		for (Message m : allMessages)
		{
			if (m.getSendersMessageId() == sendersMessageId && m.getTimeStamp() == timeStamp)
			{
				message = m;
				break;
			}			
		}		
		
		//want to put some negative sanity checking on this so it doesn't take down the app
		if (message == null)
			Misc.logMe(context, Misc.INFO, "MessageBLL.getMessageBySendersMessageId", "returning null for message id:" + sendersMessageId + ", timestamp:" + timeStamp);
		
		return message;
	}	
	
	//--------------------------------------------------------------------------------------------
	//GET MESSAGE BASED ON ITS CONTENT
	//--------------------------------------------------------------------------------------------
	public synchronized Message getMessageByContent(String body) 
	{
		Message message = null;
		
		List<Message> allMessages = new ArrayList<Message>();		
		allMessages = getAllMessages();
		for (Message m : allMessages)
		{
			if (m.getBody().equals(body))
			{
				message = m;
				break;
			}			
		}		
		
		//want to put some negative sanity checking on this so it doesn't take down the app
		if (message == null)
			Misc.logMe(context, Misc.INFO, "MessageBLL.getMessageByContent", "returning null for body:" + body);
		
		return message;
	}	
	
	/**
	 * Exact match on the stored hash string. The first row in query order wins if hashes repeat,
	 * and null is returned and logged when none match.
	 */
	public synchronized Message getMessageWithHash(String hash) 
	{
		Message message = null;
		
		List<Message> allMessages = new ArrayList<Message>();		
		allMessages = getAllMessages();
		for (Message m : allMessages)
		{
			if (m.getHash().equals(hash))
			{
				message = m;
				break;
			}			
		}
		
		//want to put some negative sanity checking on this so it doesn't take down the app
		if (message == null)
			Misc.logMe(context, Misc.INFO, "MessageBLL.getMessageWithHash", "returning null for hash:" + hash);
		
		return message;
	}
	
	/**
	 * Like getMessageByContent, but it also requires the delivery status to be sent. An identical
	 * body with any other status is skipped.
	 */
	public synchronized Message getSentMessageByContent(String body)
	{
		Message message = null;
		
		List<Message> allMessages = new ArrayList<Message>();		
		allMessages = getAllMessages();
		for (Message m : allMessages)
		{
			if (m.getBody().equals(body) && m.getStatus().equals(Message.deliveryStatus.sent))
			{
				message = m;
				break;
			}			
		}		
		
		//want to put some negative sanity checking on this so it doesn't take down the app
		if (message == null)
			Misc.logMe(context, Misc.INFO, "MessageBLL.getSentMessageByContent", "returning null for body:" + body);
		
		return message;
	}
	
	//--------------------------------------------------------------------------------------------
	//INTERNAL HELPER
	//--------------------------------------------------------------------------------------------
	private synchronized List<Message> getCursorIntoMessage(List<Message> messages, Cursor cursor)
	{
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false)
		{
			Message message = cursorToMessage(cursor);
			messages.add(message);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return messages;
	}
	
	/**
	 * Reads the cursor's current row, so the caller must have positioned it on a valid row first.
	 */
	private synchronized Message cursorToMessage(Cursor cursor) 
	{
		Message message = new Message();
		message.setId(cursor.getLong(DLL.MESSAGE_ID_COL));
		message.setBody(cursor.getString(DLL.MESSAGE_BODY_COL));
		message.setContactId(cursor.getLong(DLL.MESSAGE_CONTACTID_COL));
		message.setTimeStamp(cursor.getLong(DLL.MESSAGE_TIMESTAMP_COL));
		message.setIsIncoming(cursor.getLong(DLL.MESSAGE_ISINCOMING_COL)>0?true:false);
		// valueOf expects the stored delivery text to be the name of a deliveryStatus constant.
		// Any other text throws IllegalArgumentException and stops the whole read.
		message.setStatus(Message.deliveryStatus.valueOf(cursor.getString(DLL.MESSAGE_DELIVERY_COL)));	
		message.setHash(cursor.getString(DLL.MESSAGE_HASH_COL));
		message.setSendersMessageId(cursor.getLong(DLL.MESSAGE_SENDERSMESSAGEID_COL));
		message.setTimeStampDelta(cursor.getLong(DLL.MESSAGE_TIMESTAMPDELTA_COL));
		return message;
	}
}
