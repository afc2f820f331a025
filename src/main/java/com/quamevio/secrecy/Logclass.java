package com.quamevio.secrecy;

import java.text.SimpleDateFormat;

/**
 * One entry of the database's log table
 */
public class Logclass
{
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("EEE, d MMM HH:mm:ss.SSS");

	private long id;
	private long timestamp;
	private int level; // Misc.VERBOSE to Misc.ERROR
	private String body;

	public Logclass(long id, long timestamp, int level, String body)
	{
		this.id = id;
		this.timestamp = timestamp;
		this.level = level;
		this.body = body;
	}

	public long getId() { return id; }
	public long getTimestamp() { return timestamp; }
	public int getLevel() { return level; }
	public String getBody() { return body; }

	/**
	 * What a row of the log screen shows: the entry's time, then its body
	 */
	public String toString()
	{
		synchronized (timeFormat)
		{
			return timeFormat.format(timestamp) + " " + body;
		}
	}
}
