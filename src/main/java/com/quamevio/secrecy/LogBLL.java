package com.quamevio.secrecy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the log table. Misc.logMe purges after each entry, so the table keeps at most
 * MAX_LOGS entries.
 */
public class LogBLL
{
	static final long MAX_LOGS = 2000;

	private String[] allColumns = { DLL.LOG_ID, DLL.LOG_TIMESTAMP, DLL.LOG_LEVEL, DLL.LOG_BODY };
	private SecrecyApplication secApp;

	public LogBLL(Context context)
	{
		secApp = (SecrecyApplication) context.getApplicationContext();
	}

	/**
	 * Stores an entry and returns it as stored, with its new id
	 */
	public synchronized Logclass createLog(long timestamp, int level, String body)
	{
		ContentValues values = new ContentValues();
		values.put(DLL.LOG_TIMESTAMP, timestamp);
		values.put(DLL.LOG_LEVEL, level);
		values.put(DLL.LOG_BODY, body);
		long insertId = secApp.getDatabase().insert(DLL.TABLE_NAME_LOG, null, values);
		return new Logclass(insertId, timestamp, level, body);
	}

	/**
	 * Removes the entries older than the MAX_LOGS entries up to and including the one with this id
	 */
	public synchronized void purgeLog(long id)
	{
		secApp.getDatabase().delete(DLL.TABLE_NAME_LOG, DLL.LOG_ID + " <= ?", new String[] { Long.toString(id - MAX_LOGS) });
	}

	/**
	 * Returns the entries at this level or above, oldest first
	 */
	public synchronized List<Logclass> getLogsAtOrAboveLevel(int level)
	{
		List<Logclass> logs = new ArrayList<Logclass>();
		Cursor cursor = secApp.getDatabase().query(DLL.TABLE_NAME_LOG, allColumns, DLL.LOG_LEVEL + " >= ?",
				new String[] { Integer.toString(level) }, null, null, DLL.LOG_ID);
		while (cursor.moveToNext())
		{
			logs.add(new Logclass(cursor.getLong(DLL.LOG_ID_COL), cursor.getLong(DLL.LOG_TIMESTAMP_COL),
					cursor.getInt(DLL.LOG_LEVEL_COL), cursor.getString(DLL.LOG_BODY_COL)));
		}
		cursor.close();
		return logs;
	}

	public synchronized void deleteAllLogs()
	{
		secApp.getDatabase().delete(DLL.TABLE_NAME_LOG, null, null);
	}
}
