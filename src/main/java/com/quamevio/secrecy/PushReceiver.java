/*
 * Turns each push delivery into a PROCESS_MESSAGE broadcast for this app. The string extras keyed
 * by the JSON_* names are copied under the app's own keys, the numeric ones are parsed to long,
 * and the message is flagged incoming. Missing numeric fields become 0, except the received time,
 * which falls back to the arrival time read at the start.
 */
package com.quamevio.secrecy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives what the push service delivers (each field of the pushed data object as a string extra)
 * and hands it on to MessageProcessor as a PROCESS_MESSAGE broadcast
 */
public class PushReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		long timeOfArrival = System.currentTimeMillis();
		Bundle extras = intent.getExtras();

		Intent process = new Intent(SecrecyApplication.PROCESS_MESSAGE);
		// Setting the package keeps the broadcast to this app's own receivers.
		process.setPackage(context.getPackageName());
		process.putExtra(SecrecyApplication.PROCESS_MESSAGE_TYPE, extras.getString(SecrecyApplication.JSON_MESSAGE_TYPE));
		process.putExtra(SecrecyApplication.IS_INCOMING, true);
		process.putExtra(SecrecyApplication.SENDER_REG_ID, extras.getString(SecrecyApplication.JSON_SENDER_REG_ID));
		process.putExtra(SecrecyApplication.SENDER_EMAIL_ADR, extras.getString(SecrecyApplication.JSON_SENDER_EMAIL));
		process.putExtra(SecrecyApplication.MESSAGE_BODY, extras.getString(SecrecyApplication.JSON_BODY));
		process.putExtra(SecrecyApplication.MESSAGE_ID, getLong(extras, SecrecyApplication.JSON_MESSAGE_ID, 0));
		process.putExtra(SecrecyApplication.MESSAGE_TIMESTAMP, getLong(extras, SecrecyApplication.JSON_MESSAGE_TIMESTAMP, 0));
		process.putExtra(SecrecyApplication.MESSAGE_TIMESTAMP_CREATED, getLong(extras, SecrecyApplication.JSON_MESSAGE_TIMESTAMP_CREATED, 0));
		process.putExtra(SecrecyApplication.MESSAGE_TIMESTAMP_RECEIVED, getLong(extras, SecrecyApplication.JSON_MESSAGE_TIMESTAMP_RECEIVED, timeOfArrival));
		context.sendBroadcast(process);
	}

	private static long getLong(Bundle extras, String name, long missing)
	{
		String value = extras.getString(name);
		// Numbers arrive as decimal strings, so "1700" gives 1700; a non-numeric value throws
		// NumberFormatException.
		return value == null ? missing : Long.parseLong(value);
	}
}
