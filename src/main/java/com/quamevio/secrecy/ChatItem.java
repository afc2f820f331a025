/*
 * Holds one message entry for a chat list; items sort by ascending timestamp.
 */
package com.quamevio.secrecy;

import android.graphics.Bitmap;

/*
 * Used for putting a collective list of messages and demarkers into the list view
 */

public class ChatItem implements Comparable<ChatItem>
{
	long messageId;
	long timestamp;
	String message;
	String deliveryStatus;
    boolean isIncoming;
    String receivedTime;
    Bitmap photo;
    
    @Override
	public int compareTo(ChatItem another) 
    {
		// Comparing rather than subtracting means large timestamp gaps cannot overflow an int
		// result.
		return this.timestamp < another.timestamp ? -1 : (this.timestamp == another.timestamp ? 0 : 1);
	}
}
