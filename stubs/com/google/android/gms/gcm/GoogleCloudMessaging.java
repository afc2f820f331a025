/*
 * STAND-IN for the phone side of Google's push service (Google Play services), which these
 * machines cannot have. Only what the app calls: register asks the push server stand-in
 * (stubs/pushserver) for a registration id. The server is found at the host of the app's
 * googleCloudUrl setting.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class GoogleCloudMessaging
{
	private final Context context;

	private GoogleCloudMessaging(Context context)
	{
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/**
	 * Returns a new registration id for this app, or throws IOException when the push service
	 * cannot be reached or refuses
	 */
	public String register(String... senderIds) throws IOException
	{
		int setting = context.getResources().getIdentifier("googleCloudUrl", "string", context.getPackageName());
		URL url = new URL(new URL(context.getString(setting)), "/register");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try
		{
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(String.join(",", senderIds).getBytes(StandardCharsets.UTF_8));
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("SERVICE_NOT_AVAILABLE: " + connection.getResponseCode());
			}
			try (InputStream in = connection.getInputStream())
			{
				ByteArrayOutputStream id = new ByteArrayOutputStream();
				in.transferTo(id);
				return id.toString(StandardCharsets.UTF_8.name());
			}
		}
		finally
		{
			connection.disconnect();
		}
	}
}
