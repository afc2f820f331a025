package com.quamevio.secrecy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pushserver.PushServer;

/**
 * The host's part in tests: runs the push server stand-in, plays the other phone through it and
 * delivers what the server holds for the app as the push service's RECEIVE broadcast.
 */
public class Phones
{
	public final SecrecyApplication app = (SecrecyApplication) RuntimeEnvironment.getApplication();
	public final String url = app.getString(R.string.googleCloudUrl);
	public PushServer server;
	/** The other phone's registration id. */
	public String otherRegId;

	/** Starts the push server; AsyncTasks run at once on the calling thread. */
	public Phones start() throws IOException
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = new PushServer(url).start();
		otherRegId = http("POST", new URL(new URL(url), "/register"), "other-phone", null);
		return this;
	}

	public void stop()
	{
		if (server != null)
		{
			server.stop();
		}
	}

	/** The app's registration id, as the app obtains it. */
	public String appRegId()
	{
		GooglePlayServices gps = new GooglePlayServices(app);
		gps.register();
		return gps.regid;
	}

	/** Posts a data object from the other phone to regId; returns the server's answer. */
	public String post(String regId, JSONObject data) throws Exception
	{
		if (!data.has(SecrecyApplication.JSON_SENDER_REG_ID))
		{
			data.put(SecrecyApplication.JSON_SENDER_REG_ID, otherRegId);
		}
		String body = new JSONObject().put("registration_ids", new JSONArray().put(regId)).put("data", data).toString();
		return http("POST", new URL(url), body, "key=other-phone");
	}

	/** What the server holds for regId, taken from it. */
	public List<JSONObject> fetch(String regId) throws Exception
	{
		JSONArray all = new JSONArray(http("GET", new URL(new URL(url), "/fetch?id=" + regId), null, null));
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < all.length(); i++)
		{
			list.add(all.getJSONObject(i));
		}
		return list;
	}

	/** What the app sent to the other phone. */
	public List<JSONObject> sentToOther() throws Exception
	{
		idle();
		return fetch(otherRegId);
	}

	/** Posts from the other phone to the app and delivers it, as the push service does. */
	public void send(JSONObject data) throws Exception
	{
		post(appRegId(), data);
		deliver();
	}

	/** Hands every object the server holds for the app to the app as RECEIVE broadcasts. */
	public void deliver() throws Exception
	{
		for (JSONObject data : fetch(appRegId()))
		{
			Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
			push.addCategory(app.getPackageName());
			for (Iterator<String> keys = data.keys(); keys.hasNext();)
			{
				String key = keys.next();
				push.putExtra(key, data.getString(key));
			}
			app.sendBroadcast(push);
			idle();
		}
	}

	/** An email app on the phone, so that HandlerEmail can hand emails on. */
	public void installEmailApp() throws Exception
	{
		ComponentName mailer = new ComponentName("com.example.mail", "com.example.mail.Compose");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("message/rfc822");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailer, filter);
	}

	/** The email that the last chooser the activity started hands on. */
	public static Intent emailSentFrom(android.app.Activity activity)
	{
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** Presses a button of the dialog on show. */
	public static void press(int button)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/** Chooses an item of the list dialog on show. */
	public static void choose(int item)
	{
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static JSONObject json(Object... pairs) throws Exception
	{
		JSONObject json = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2)
		{
			json.put((String) pairs[i], pairs[i + 1]);
		}
		return json;
	}

	private static String http(String method, URL url, String body, String auth) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(method);
		if (auth != null)
		{
			connection.setRequestProperty("Authorization", auth);
		}
		if (body != null)
		{
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
