package com.quamevio.secrecy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Hands an email to the phone's email apps
 */
public class HandlerEmail
{
	private Context context;

	public HandlerEmail(Context context)
	{
		this.context = context;
	}

	/**
	 * Offers the email to the email apps through a chooser titled with prompt. attachmentFileName,
	 * where given, names a file in the folder Misc.writeZippedData writes to.
	 * @return
	 * 		True if an email app could be handed the email, False if not
	 */
	public boolean sendEmail(String to, String[] cc, String[] bcc, String subject, String body, String attachmentFileName, String prompt)
	{
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("message/rfc822");
		email.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		email.putExtra(Intent.EXTRA_CC, cc);
		email.putExtra(Intent.EXTRA_BCC, bcc);
		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		email.putExtra(Intent.EXTRA_TEXT, body);
		if (attachmentFileName != null)
		{
			email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), attachmentFileName)));
		}

		if (email.resolveActivity(context.getPackageManager()) == null)
		{
			Misc.logMe(context, Misc.WARN, "HandlerEmail.sendEmail", "No email app to send '" + subject + "' to " + to);
			return false;
		}

		context.startActivity(Intent.createChooser(email, prompt));
		return true;
	}
}
