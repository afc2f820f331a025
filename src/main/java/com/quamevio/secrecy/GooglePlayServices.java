package com.quamevio.secrecy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Obtains the app's registration id from the push service and keeps it, with the app version it
 * was obtained for, in the app's SharedPreferences
 */
public class GooglePlayServices
{
	private static final String PREFERENCES = "GooglePlayServices";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	public String regid;
	private Context context;

	public GooglePlayServices(Context context)
	{
		this.context = context;
	}

	/**
	 * True with regid set when the app holds an id for this version or the push service gives one
	 */
	public boolean register()
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		int appVersion = getAppVersion(context);
		regid = prefs.getString(PROPERTY_REG_ID, "");
		if (regid.length() > 0 && prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) == appVersion)
		{
			return true;
		}

		try
		{
			regid = GoogleCloudMessaging.getInstance(context).register(context.getString(R.string.senderId));
		}
		catch (IOException ex)
		{
			regid = null;
			Misc.logMe(context, Misc.ERROR, "GooglePlayServices.register", "Registering with the push service failed: " + ex.toString());
			return false;
		}

		Misc.logMe(context, Misc.INFO, "GooglePlayServices.register", "Registered with the push service, app version " + appVersion);
		prefs.edit().putString(PROPERTY_REG_ID, regid).putInt(PROPERTY_APP_VERSION, appVersion).commit();
		return true;
	}

	/**
	 * The manifest's versionCode
	 */
	public static int getAppVersion(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
