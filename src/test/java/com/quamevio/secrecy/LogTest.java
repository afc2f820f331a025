/*
 * Tests ActivityLog and LogBLL. setUp logs one entry at each level from VERBOSE to ERROR, with the
 * level number in both tag and body. The assertions rely on those levels being numbered 1 to 5.
 * The tests cover level filtering and colouring, the explicit refresh, clearing behind a
 * confirmation, and emailing the shown entries as a gzip file. They also pin the boundary of
 * purgeLog against MAX_LOGS.
 */
package com.quamevio.secrecy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class LogTest
{
	private SecrecyApplication app;

	@Before
	public void setUp()
	{
		app = (SecrecyApplication) RuntimeEnvironment.getApplication();
		// Level 3, for example, logs body "entry 3" under tag "Tag3".
		for (int level = Misc.VERBOSE; level <= Misc.ERROR; level++)
		{
			Misc.logMe(app, level, "Tag" + level, "entry " + level);
		}
	}

	private ActivityLog open()
	{
		return Robolectric.setupActivity(ActivityLog.class);
	}

	private String row(ActivityLog log, int position)
	{
		ListView list = log.getListView();
		// Each list row is a single TextView holding the header line and the body.
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	@Test
	public void showsEntriesAtOrAboveTheChosenLevelColouredByLevel()
	{
		ActivityLog log = open();
		assertEquals("Viewing logs at level Verbose", log.getTitle().toString());
		assertEquals(5, log.getListView().getAdapter().getCount());
		// Row 0 holds the oldest entry, at level 1.
		assertTrue(row(log, 0).endsWith(" [Tag1]\nentry 1"));

		shadowOf(log).clickMenuItem(R.id.log_warn);
		assertEquals("Viewing logs at level Warn   ", log.getTitle().toString());
		// At Warn, only the level 4 and level 5 entries remain.
		assertEquals(2, log.getListView().getAdapter().getCount());
		ListView list = log.getListView();
		TextView error = (TextView) list.getAdapter().getView(1, null, list);
		assertTrue(error.getText().toString().endsWith("entry 5"));
		// Error entries take the error colour resource.
		assertEquals(Color.parseColor(log.getString(R.color.colourerrorlog)), error.getCurrentTextColor());

		Misc.logMe(app, Misc.ERROR, "Late", "new entry");
		// The shown list does not follow new entries until the refresh item reloads it.
		assertEquals(2, log.getListView().getAdapter().getCount());
		shadowOf(log).clickMenuItem(R.id.log_refresh);
		assertEquals(3, log.getListView().getAdapter().getCount());
	}

	@Test
	public void clearLogEmptiesOnlyOnYes()
	{
		ActivityLog log = open();
		shadowOf(log).clickMenuItem(R.id.log_clearlog);
		// Answering No leaves all five stored entries in place.
		Phones.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(5, app.getLogBLL().getLogsAtOrAboveLevel(Misc.VERBOSE).size());

		shadowOf(log).clickMenuItem(R.id.log_clearlog);
		assertEquals("Clear log - are you sure?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Phones.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, log.getListView().getAdapter().getCount());
		assertEquals(0, app.getLogBLL().getLogsAtOrAboveLevel(Misc.VERBOSE).size());
	}

	@Test
	public void emailLogSendsTheShownEntriesZipped() throws Exception
	{
		new Phones().installEmailApp();
		ActivityLog log = open();
		// The Info item sets the shown level, so the email gets entries 3 to 5, three lines, and
		// leaves out entry 2.
		shadowOf(log).clickMenuItem(R.id.log_info);
		shadowOf(log).clickMenuItem(R.id.log_email_log);

		// The log is written gzip-compressed to this file on external storage, and the same file
		// is attached as the email's stream.
		File zipped = new File(Environment.getExternalStorageDirectory(), "secrecylog.zippy");
		String body;
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(zipped)))
		{
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertEquals(3, body.split("\n").length);
		assertTrue(body.contains("Info    [Tag3]"));
		assertTrue(body.contains("entry 5"));
		assertFalse(body.contains("entry 2"));

		Intent email = Phones.emailSentFrom(log);
		assertEquals("support@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(Uri.fromFile(zipped), email.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void helpOpensTheHelpPage()
	{
		ActivityLog log = open();
		shadowOf(log).clickMenuItem(R.id.contactslist_help);
		Intent help = shadowOf(log).getNextStartedActivity();
		assertEquals(Uri.parse(log.getString(R.string.helpurl)), help.getData());
	}

	@Test
	public void purgeKeepsABoundedNumberBeforeTheNewEntry()
	{
		LogBLL logs = app.getLogBLL();
		logs.deleteAllLogs();
		Logclass first = logs.createLog(1, Misc.INFO, "first");
		logs.createLog(2, Misc.INFO, "second");
		logs.purgeLog(first.getId() + LogBLL.MAX_LOGS - 1);
		assertEquals(2, logs.getLogsAtOrAboveLevel(Misc.VERBOSE).size());
		logs.purgeLog(first.getId() + LogBLL.MAX_LOGS);
		assertEquals("second", logs.getLogsAtOrAboveLevel(Misc.VERBOSE).get(0).getBody());
	}
}
