package com.quamevio.secrecy;

/**
 * Contains details of a chat message - as stored in the database's messages table
 */
public class Message
{
	private long id; // The id as used internally in the database
	private String body;
	private long contactId; // The contact the message was sent to or received from
	private long timeStamp; // When the message was created, by the sender's clock
	private long timeStampDelta; // The estimated offset of the sender's clock from ours
	private boolean isIncoming;
	private deliveryStatus status;
	private String hash;
	private long sendersMessageId; // The id the sender gave the message in their own database

	/**
	 * Stored by name, so the names must not change
	 */
	public enum deliveryStatus
	{
		sendAttempted,
		sentAttemptFailed,
		sent,
		received,
		read
	}

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }

	public String getBody() { return body; }
	public void setBody(String body) { this.body = body; }

	public long getContactId() { return contactId; }
	public void setContactId(long contactId) { this.contactId = contactId; }

	public long getTimeStamp() { return timeStamp; }
	public void setTimeStamp(long timeStamp) { this.timeStamp = timeStamp; }

	public long getTimeStampDelta() { return timeStampDelta; }
	public void setTimeStampDelta(long timeStampDelta) { this.timeStampDelta = timeStampDelta; }

	public boolean getIsIncoming() { return isIncoming; }
	public void setIsIncoming(boolean isIncoming) { this.isIncoming = isIncoming; }

	public deliveryStatus getStatus() { return status; }
	public void setStatus(deliveryStatus status) { this.status = status; }

	public String getHash() { return hash; }
	public void setHash(String hash) { this.hash = hash; }

	public long getSendersMessageId() { return sendersMessageId; }
	public void setSendersMessageId(long sendersMessageId) { this.sendersMessageId = sendersMessageId; }
}
