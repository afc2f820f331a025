/*
 * Builds outgoing protocol messages as JSON and posts them asynchronously to a messaging URL read
 * from resources: time-sync requests and responses, resend requests, invitation acceptances, chat
 * messages, and received and read receipts. Every public send method follows the same steps: store
 * the caller's context, set messageType, obtain our registration id, build a JSONObject payload,
 * then hand it to sendJsonPayload. sendJsonPayload wraps the payload in the request envelope and
 * starts an asyncPost. The send methods are synchronized on the instance and write shared fields
 * that asyncPost copies when it is created. The HTTP result arrives later on the main thread,
 * where only invitation and chat outcomes are broadcast as PROCESS_MESSAGE intents.
 */
package com.quamevio.secrecy;

import static com.quamevio.secrecy.Misc.DisplayToast;
import static com.quamevio.secrecy.Misc.ERROR;
import static com.quamevio.secrecy.Misc.INFO;
import static com.quamevio.secrecy.Misc.VERBOSE;
import static com.quamevio.secrecy.Misc.logMe;
import static com.quamevio.secrecy.Misc.quote;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageSender{

	/**
	 * Our own registration id, refreshed by each send method before the payload is built; null
	 * means registration failed and the send stops.
	 */
	private String senderReg_Id = null;
	/**
	 * Static, so it serialises envelope building and task start across every MessageSender
	 * instance, not just within this one.
	 */
	private static final Object myLock = new Object();
	/**
	 * Set by each send method; asyncPost copies it when constructed, and onPostExecute chooses
	 * what to broadcast from that copy.
	 */
	private String messageType = null;
	/**
	 * The last caller's context; getSenderReg_Id, sendJsonPayload and asyncPost all read it, so it
	 * must be assigned before any of them runs.
	 */
	private Context context = null;

	// copied by each asyncPost when it starts, so that its onPostExecute() can broadcast them
	private long recipientContactId;
	private String destMessage;
	private long messageId;
	private long messageTimestamp;
	
	/**
	 * Returns the creation time in ms that was put in the payload, so the caller can match it
	 * against a later response. Negative values are errors: -1 means no registration id, -2 means
	 * the JSON could not be built, and -3 means the send failed.
	 */
	public synchronized long sendTimeRequest (Context context, Contact recipientContact) {
		
		// Assigned first because getSenderReg_Id reads this.context rather than the parameter.
		this.context = context;
		messageType =  "PROCESS_MESSAGE_TYPE_REQUEST_TIMESTAMP"; 
		
		senderReg_Id = getSenderReg_Id(); 
		if(senderReg_Id == null){
			DisplayToast(context, context.getString(R.string.problem_registering_google_play_services_try_again_later));
			logMe(context, ERROR, "MessageSender.sendTimeRequest", "Error sending timestamp request to " + recipientContact.getName() +
					", problem_registering_google_play_services_try_again_later");
			return -1;
		}
		
		// Captured once so the returned value and the JSON field hold the same number.
		long messageTimeStampCreated = System.currentTimeMillis();
		JSONObject jObject = new JSONObject();
	    try{
		    jObject.put("JSON_MESSAGE_TYPE", messageType);
		    jObject.put("JSON_SENDER_REG_ID", senderReg_Id);
		    jObject.put("JSON_MESSAGE_TIMESTAMP_CREATED", messageTimeStampCreated);
	    } catch (JSONException e){
	    	DisplayToast(context, "Error sending sendTimeRequest");
	    	logMe(context, ERROR, "MessageSender.sendTimeRequest", "Error sending to " + recipientContact.getName() + ", Error forming json object");
	    	return -2;
	    }
	    
		String json = jObject.toString();

		logMe(context, INFO, "MessageSender.sendTimeRequest", "Sending timestamp request to " + recipientContact.getName() + ", created:" + messageTimeStampCreated);
		// true marks a time message, so sendJsonPayload adds time_to_live 0 to the envelope.
		if (!sendJsonPayload(recipientContact.getRegistrationID(), json, true))
		{
			logMe(context, ERROR, "MessageSender.sendTimeRequest", "Error sending to " + recipientContact.getName() + ", Error sendJsonPayload");
			return -3;
		} 
		
		return messageTimeStampCreated;
		
	}

	/**
	 * Carries three timestamps back to the requester: responseCreated echoes their creation time,
	 * responseReceived is when we got the request, and the sent time is stamped here. Returns
	 * false on any failure.
	 */
	public synchronized boolean sendTimeResponse (Context context, Contact recipientContact, long responseCreated, long responseReceived) {
		
		this.context = context;
		messageType =  "PROCESS_MESSAGE_TYPE_TIMESTAMP_RESPONSE"; 
		
		senderReg_Id = getSenderReg_Id(); 
		if(senderReg_Id == null){
			DisplayToast(context, context.getString(R.string.problem_registering_google_play_services_try_again_later));
			logMe(context, ERROR, "MessageSender.sendTimeResponse", "Error sending timestamp response to " + recipientContact.getName() +
					", problem_registering_google_play_services_try_again_later");
			return false;
		}
		
		JSONObject jObject = new JSONObject();
	    try{
		    jObject.put("JSON_MESSAGE_TYPE", messageType);
		    jObject.put("JSON_SENDER_REG_ID", senderReg_Id);
		    jObject.put("JSON_MESSAGE_TIMESTAMP_CREATED", responseCreated);
		    jObject.put("JSON_MESSAGE_TIMESTAMP_RECEIVED", responseReceived);
		    // Stamped last, immediately before the payload is serialised.
		    jObject.put("JSON_MESSAGE_TIMESTAMP_SENT", System.currentTimeMillis());
	    } catch (JSONException e){
	    	DisplayToast(context, "Error sending sendTimeResponse");
	    	logMe(context, ERROR, "MessageSender.sendTimeResponse", "Error sending to " + recipientContact.getName() + ", Error forming json object");
	    	return false;
	    }
	    
		String json = jObject.toString();

		logMe(context, INFO, "MessageSender.sendTimeResponse", "Sending timestamp response to " + recipientContact.getName() + 
				", created:" + responseCreated + ", received:" + responseReceived);
		if (!sendJsonPayload(recipientContact.getRegistrationID(), json, true))
		{
			logMe(context, ERROR, "MessageSender.sendTimeResponse", "Error sending to " + recipientContact.getName() + ", Error sendJsonPayload");
			return false;
		} 
		
		return true;
		
	}

	/**
	 * Asks the contact to resend messages; the payload carries only the type, our id and the send
	 * time.
	 */
	public synchronized boolean sendResendRequest (Context context, Contact recipientContact) {

		this.context = context;
		messageType =  "PROCESS_MESSAGE_TYPE_REQUEST_RESEND_SENT_MESSAGES"; 
		senderReg_Id = getSenderReg_Id(); 
		
		if(senderReg_Id == null){
			DisplayToast(context, context.getString(R.string.problem_registering_google_play_services_try_again_later));
			logMe(context, ERROR, "MessageSender.sendResendRequest", "Error sending to " + recipientContact.getName() +
					", problem_registering_google_play_services_try_again_later");
			return false;
		}
		
	    JSONObject jObject = new JSONObject();
	    try{
		    jObject.put("JSON_MESSAGE_TYPE", messageType);
		    jObject.put("JSON_SENDER_REG_ID", senderReg_Id);
		    jObject.put("JSON_MESSAGE_TIMESTAMP_SENT", System.currentTimeMillis());
		    
	    } catch (JSONException e){
	    	DisplayToast(context, "Error sending sendResendRequest");
	    	logMe(context, ERROR, "MessageSender.sendResendRequest", "Error sending to " + recipientContact.getName() + ", Error forming json object");
	    	return false;
	    }
	    String json = jObject.toString();

		logMe(context, INFO, "MessageSender.sendResendRequest", "Sending resend request to " + recipientContact.getName());
		// false: this envelope gets no time_to_live field, unlike the two time messages.
		if (!sendJsonPayload(recipientContact.getRegistrationID(), json, false))
		{
			logMe(context, ERROR, "MessageSender.sendResendRequest", "Error sending to " + recipientContact.getName() + ", Error sendJsonPayload");
			return false;
		} 
	
		return true;
		
	}
	
	/**
	 * Sends ourEmailAddress as JSON_SENDER_EMAIL along with our registration id; the post outcome
	 * is later broadcast with type PROCESS_MESSAGE_TYPE_INVITE.
	 */
	public synchronized boolean sendInvitationAcceptance (Context context, Contact recipientContact, String ourEmailAddress) {

		this.context = context;
		messageType = "PROCESS_MESSAGE_TYPE_INVITE"; 
		senderReg_Id = getSenderReg_Id(); 
		
		if(senderReg_Id == null){
			DisplayToast(context, context.getString(R.string.problem_registering_google_play_services_try_again_later));
			logMe(context, ERROR, "MessageSender.sendInvitationAcceptance", "Error sending to " + recipientContact.getName() +
					", problem_registering_google_play_services_try_again_later");
			return false;
		}
		
	    JSONObject jObject = new JSONObject();
	    try{
		    jObject.put("JSON_MESSAGE_TYPE", messageType);
		    jObject.put("JSON_SENDER_REG_ID", senderReg_Id);
		    jObject.put("JSON_SENDER_EMAIL", ourEmailAddress);
		    jObject.put("JSON_MESSAGE_TIMESTAMP_SENT", System.currentTimeMillis());
		    
	    } catch (JSONException e){
	    	DisplayToast(context, "Error sending sendInvitationAcceptance");
	    	logMe(context, ERROR, "MessageSender.sendInvitationAcceptance", "Error sending to " + recipientContact.getName() + ", Error forming json object");
	    	return false;
	    }
	    String json = jObject.toString();

		logMe(context, INFO, "MessageSender.sendInvitationAcceptance", "Sending invitation accept to " + recipientContact.getName() + " using our email address: " + ourEmailAddress) ;
		if (!sendJsonPayload(recipientContact.getRegistrationID(), json, false))
		{
			logMe(context, ERROR, "MessageSender.sendInvitationAcceptance", "Error sending to " + recipientContact.getName() + ", Error sendJsonPayload");
			return false;
		} 
	
		return true;
		
	}
	
	// sends a chat message; the outcome of the post is broadcast from asyncPost.onPostExecute()
	public synchronized boolean sendChatMessage (Context context, Contact recipientContact, Message message) {

		// These field writes must come before sendJsonPayload, because the asyncPost it creates
		// copies destMessage, messageId and recipientContactId for the broadcast sent after the
		// post completes.
		this.context = context;
		destMessage = message.getBody();
			
		messageType = "PROCESS_MESSAGE_TYPE_CHAT"; 
		messageId = message.getId();
		messageTimestamp = message.getTimeStamp();
		recipientContactId = recipientContact.getId();
		senderReg_Id = getSenderReg_Id(); 
		
		if(senderReg_Id == null){

			DisplayToast(context, context.getString(R.string.problem_registering_google_play_services_try_again_later));
			logMe(context, ERROR, "MessageSender.sendChatMessage", "Error sending to " + recipientContact.getName() +
					", problem_registering_google_play_services_try_again_later");
			return false;
			
		}
		
	    JSONObject jObject = new JSONObject();
	    try{
		    jObject.put("JSON_MESSAGE_TYPE", messageType);
		    jObject.put("JSON_SENDER_REG_ID", senderReg_Id);
		    jObject.put("JSON_BODY", destMessage);
		    // Our local message id; sendReceivedReceipt and sendReadReceipt use the same
		    // JSON_MESSAGE_ID key for the value of message.getSendersMessageId().
		    jObject.put("JSON_MESSAGE_ID", messageId);
		    // The message's own time, kept separate from JSON_MESSAGE_TIMESTAMP_SENT, which is
		    // taken fresh on every call.
		    jObject.put("JSON_MESSAGE_TIMESTAMP", messageTimestamp);
		    jObject.put("JSON_MESSAGE_TIMESTAMP_SENT", System.currentTimeMillis());
	    } catch (JSONException e){
	    	DisplayToast(context, "Error sending sendChatMessage");
	    	logMe(context, ERROR, "MessageSender.sendChatMessage", "Error sending to " + recipientContact.getName() + ", Error forming json object");
	    	return false;
	    }
	    String json = jObject.toString();

		logMe(context, INFO, "MessageSender.sendChatMessage", "Sending chat message to " + recipientContact.getName() +", message id:" + messageId + ", timestamp:" + messageTimestamp + ", body:" + destMessage) ;
		if (!sendJsonPayload(recipientContact.getRegistrationID(), json, false))
		{
			logMe(context, ERROR, "MessageSender.sendChatMessage", "Error sending to " + recipientContact.getName() + ", Error sendJsonPayload");
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * Acknowledges a contact's message by quoting their id from getSendersMessageId(). messageId
	 * and recipientContactId are updated here, but onPostExecute broadcasts nothing for this type.
	 */
	public synchronized boolean sendReceivedReceipt (Context context, Contact recipientContact, Message message) {

		this.context = context;
		messageType =  "PROCESS_MESSAGE_TYPE_RECEIVE_RECEIPT"; 
		messageId = message.getSendersMessageId();
		recipientContactId = recipientContact.getId();
		senderReg_Id = getSenderReg_Id(); 
		
		if(senderReg_Id == null){
			DisplayToast(context, context.getString(R.string.problem_registering_google_play_services_try_again_later));
			logMe(context, ERROR, "MessageSender.sendReceivedReceipt", "Error sending to " + recipientContact.getName() +
					", problem_registering_google_play_services_try_again_later");
			return false;
		}
		
	    JSONObject jObject = new JSONObject();
	    try{
		    jObject.put("JSON_MESSAGE_TYPE", messageType);
		    jObject.put("JSON_SENDER_REG_ID", senderReg_Id);
		    jObject.put("JSON_MESSAGE_ID", messageId);
		    jObject.put("JSON_MESSAGE_TIMESTAMP_SENT", System.currentTimeMillis());
		    
	    } catch (JSONException e){
	    	DisplayToast(context, "Error sending sendReceivedReceipt");
	    	logMe(context, ERROR, "MessageSender.sendReceivedReceipt", "Error sending to " + recipientContact.getName() + ", Error forming json object");
	    	return false;
	    }
	    String json = jObject.toString();

		logMe(context, INFO, "MessageSender.sendReceivedReceipt", "Sending received receipt to " + recipientContact.getName() +" for their message id:" + messageId + ", body:" + message.getBody());
		if (!sendJsonPayload(recipientContact.getRegistrationID(), json, false))
		{
			logMe(context, ERROR, "MessageSender.sendReceivedReceipt", "Error sending to " + recipientContact.getName() + ", Error sendJsonPayload");
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * Follows the same steps as sendReceivedReceipt, with the read-receipt type; only a log line
	 * follows the post.
	 */
	public synchronized boolean sendReadReceipt (Context context, Contact recipientContact, Message message) {

		this.context = context;
		messageType =  "PROCESS_MESSAGE_TYPE_READ_RECEIPT"; 
		messageId = message.getSendersMessageId();
		recipientContactId = recipientContact.getId();

		senderReg_Id = getSenderReg_Id(); 
		
		if(senderReg_Id == null){
			DisplayToast(context, context.getString(R.string.problem_registering_google_play_services_try_again_later));
			logMe(context, ERROR, "MessageSender.sendReadReceipt", "Error sending to " + recipientContact.getName() +
					", problem_registering_google_play_services_try_again_later");
			return false;
		}
		
	    JSONObject jObject = new JSONObject();
	    try{
		    jObject.put("JSON_MESSAGE_TYPE", messageType);
		    jObject.put("JSON_SENDER_REG_ID", senderReg_Id);
		    jObject.put("JSON_MESSAGE_ID", messageId);
		    jObject.put("JSON_MESSAGE_TIMESTAMP_SENT", System.currentTimeMillis());
		    
	    } catch (JSONException e){
	    	DisplayToast(context, "Error sending sendReadReceipt");
	    	logMe(context, ERROR, "MessageSender.sendReadReceipt", "Error sending to " + recipientContact.getName() + ", Error forming json object");
	    	return false;
	    }
	    String json = jObject.toString();

		logMe(context, INFO, "MessageSender.sendReadReceipt", "Sending read receipt to " + recipientContact.getName() +" for their message id:" + messageId + ", body:" + message.getBody());
		if (!sendJsonPayload(recipientContact.getRegistrationID(), json, false))
		{
			logMe(context, ERROR, "MessageSender.sendReadReceipt", "Error sending to " + recipientContact.getName() + ", Error sendJsonPayload");
			return false;
		}
		
		return true;
		
	}

	
// start private functions
	
	// registers with Google Play services and returns our registration id, or null on failure
	private String getSenderReg_Id() {
		
		// A new GooglePlayServices helper is built on every call with the current context;
		// register() decides success, and regid holds the id afterwards.
		GooglePlayServices appUtil = new GooglePlayServices(context);
		if (!appUtil.register()) {
			logMe(context, INFO, "MessageSender.getSenderReg_Id", "Returned null");
			return null;
		} 
		
		return appUtil.regid;
	}

	/**
	 * Wraps the payload in the envelope and starts an asyncPost, returning true once the task is
	 * started; the HTTP result is only known later, in doInBackground and onPostExecute. to_regId
	 * is the recipient's registration id.
	 */
	private synchronized boolean sendJsonPayload(String to_regId, String message, boolean isTimeRequest) {

		// Nested inside the instance lock; the static lock extends the exclusion to other
		// instances.
		synchronized (myLock) {
			// webservice settings
			String url = context.getString(R.string.googleCloudUrl);

			// headers as "name,value"
			String content = "content-type,application/json";
			// Each header is kept as one "name,value" string and split at the comma in
			// doInBackground, so a name or value must not contain a comma.
			String authorization = "Authorization,key=" + context.getString(R.string.senderId);
			
			// json post data
			String json = "{" + quote("registration_ids") + ":[" + quote(to_regId) + "]," + quote("data") + ":" + message;
			
			// only added when asked for
			if (isTimeRequest)	// time_to_live 0: deliver now or not at all
				json += "," + quote("time_to_live") + ":0";
				
			// Closes the envelope; for a time request the result has the form
			// {"registration_ids":["R"],"data":{...},"time_to_live":0}, with message inserted raw
			// as a JSON object.
			json += "}";
			
			// Constructing the task here snapshots messageType and the chat fields into it while
			// both locks are held.
			asyncPost c = new asyncPost();
			c.execute(new String[]{url, json, content, authorization});

		}

		return true;
		
	}

	/**
	 * Runs the HTTP post off the main thread and reports the result on it; params are the url, the
	 * JSON body, the content header and the authorization header, in that order.
	 */
	private class asyncPost extends AsyncTask <String,Void, Boolean >
    {
		// what this post sends, taken when it starts, so that later sends on the same MessageSender
		// don't change what its onPostExecute() reports
		private final String messageType = MessageSender.this.messageType, destMessage = MessageSender.this.destMessage;
		private final long messageId = MessageSender.this.messageId, recipientContactId = MessageSender.this.recipientContactId;

		@Override
		protected Boolean doInBackground(String... params) {
			
			String url = params[0];
			String json = params[1];
			String content = params[2];
			String auth = params[3];

			// Index 0 of each split is the header name and index 1 is its value.
			String[] cs = content.split(",");
			String[] authsplit = auth.split(",");
			
			try {
				HttpPost httppost = new HttpPost(url);
				// The body is encoded explicitly as UTF-8, so non-ASCII message text is sent
				// intact.
				httppost.setEntity(new StringEntity(json, "UTF-8"));
				httppost.setHeader(cs[0],cs[1]);
				httppost.setHeader(authsplit[0],authsplit[1]);
				HttpClient httpclient = new DefaultHttpClient();
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler throws for a status of 300 or above; that lands in the
				// catch below and yields false.
				String responseBody = httpclient.execute(httppost, responseHandler);
				logMe(context, VERBOSE, "asyncPost.doInBackground", "HTTP post response:" + responseBody);
				
				// With one registration id in the envelope, a delivered post reports one success
				// and no failure; any other result, such as "success":0,"failure":1, counts as a
				// failure. The match is on exact text, so spacing in the response matters.
				if(!responseBody.contains("\"success\":1,\"failure\":0")){
					
					DisplayToast(context, "Error posting message");
					logMe(context, ERROR, "asyncPost.doInBackground", "HTTP post failed with response:" + responseBody + ", json:" + json);
					return false;
					
				}
				
			} catch (Exception ex) {
				// Any exception, including network errors, is logged together with the payload and
				// reported as false.
				logMe(context, ERROR, "asyncPost.doInBackground", "HTTP post failed with exception:" + ex.toString() + " posting json:" + json);
				return false;
			}

			logMe(context, VERBOSE, "asyncPost.doInBackground", "HTTP post succeeded. json:" + json);
			return true;
			
		}
		
		// broadcast results to the main thread (and any listening receivers)
		@Override 
		protected synchronized void onPostExecute(final Boolean result) { 
			
			// Only invitation and chat outcomes are broadcast. IS_INCOMING false marks them as our
			// own outgoing messages, and WAS_SENT_SUCCESSFULLY carries the result from
			// doInBackground.
			if(messageType.equals("PROCESS_MESSAGE_TYPE_INVITE")){
				logMe(context, VERBOSE, "asyncPost.onPostExecute", "messageType: " + messageType);
				Intent i = new Intent("PROCESS_MESSAGE");
				i.putExtra("PROCESS_MESSAGE_TYPE", "PROCESS_MESSAGE_TYPE_INVITE");
				i.putExtra("IS_INCOMING", false);
				i.putExtra("WAS_SENT_SUCCESSFULLY", result);
				context.sendBroadcast(i);
				
			} else if(messageType.equals("PROCESS_MESSAGE_TYPE_CHAT")){
				
				logMe(context, VERBOSE, "asyncPost.onPostExecute", "messageType: " + messageType);
				Intent i = new Intent("PROCESS_MESSAGE");
				i.putExtra("PROCESS_MESSAGE_TYPE", "PROCESS_MESSAGE_TYPE_CHAT");
				i.putExtra("IS_INCOMING", false);
				i.putExtra("WAS_SENT_SUCCESSFULLY", result);
				// These extras come from the copies taken when this task was created, not from the
				// current outer fields.
				i.putExtra("RECIPIENT_CONTACT_ID", recipientContactId);
				i.putExtra("MESSAGE_BODY", destMessage);
				i.putExtra("MESSAGE_ID", messageId);
				context.sendBroadcast(i);
								
			} else{
				// Time, resend and receipt posts end here with only a log line.
				logMe(context, VERBOSE, "asyncPost.onPostExecute", "messageType: " + messageType);
			}
		
        }

	};
	
}
