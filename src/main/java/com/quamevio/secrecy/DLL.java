/*
 * Defines the SQLite schema for the contacts, messages and log tables as column-name constants,
 * positional index constants and create statements, and opens the database file through
 * SQLiteOpenHelper. onCreate runs the three create statements when the file is first made.
 * onUpgrade runs when DATABASE_VERSION is higher than the version stored in the file; it drops all
 * three tables and recreates them, so every stored row is lost. Each *_COL index is the position
 * of its column in the create statement, and callers must request columns in that order for
 * positional reads to work.
 */
package com.quamevio.secrecy;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DLL extends SQLiteOpenHelper {
	
	  public static final String TABLE_NAME_CONTACTS = "contacts";
	  public static final String TABLE_NAME_MESSAGES = "messages";
	  public static final String TABLE_NAME_LOG = "log";

	  // Contact Table columns names
	  public static final String CONTACT_ID = "_id";
	  public static final String CONTACT_NAME = "name";
	  public static final String CONTACT_REGID = "regid";
	  public static final String CONTACT_EMAILADR = "emailaddress";
	  public static final String CONTACT_STATUS = "status";
	  public static final String CONTACT_OTPOFFSET = "otpoffset";
	  public static final String CONTACT_OTPFILENAME = "otpfilename";
	  
	  /**
	   * Indexes count from 0 in create-statement order and match ContactBLL's column array, so
	   * adding or reordering a column means updating both.
	   */
	  public static final int CONTACT_ID_COL = 0;
	  public static final int CONTACT_NAME_COL = 1;
	  public static final int CONTACT_REGID_COL = 2;
	  public static final int CONTACT_EMAILADR_COL = 3;
	  public static final int CONTACT_STATUS_COL = 4;
	  public static final int CONTACT_OTPOFFSET_COL = 5;
	  public static final int CONTACT_OTPFILENAME_COL = 6;
	  
	  
	  // Messages table columns names
	  public static final String MESSAGE_ID = "_id";
	  public static final String MESSAGE_BODY = "body";
	  public static final String MESSAGE_CONTACTID = "contactid";
	  public static final String MESSAGE_TIMESTAMP = "timestamp";
	  public static final String MESSAGE_TIMESTAMPDELTA = "timestampdelta";
	  public static final String MESSAGE_ISINCOMING = "isincoming";
	  public static final String MESSAGE_DELIVERY = "delivery";
	  public static final String MESSAGE_HASH = "hash";
	  public static final String MESSAGE_SENDERSMESSAGEID = "sendersmsgid";
	  
	  /**
	   * The same positional rule applies to the messages columns.
	   */
	  public static final int MESSAGE_ID_COL = 0;
	  public static final int MESSAGE_BODY_COL = 1;
	  public static final int MESSAGE_CONTACTID_COL = 2;
	  public static final int MESSAGE_TIMESTAMP_COL = 3;
	  public static final int MESSAGE_TIMESTAMPDELTA_COL = 4;
	  public static final int MESSAGE_ISINCOMING_COL = 5;
	  public static final int MESSAGE_DELIVERY_COL = 6;
	  public static final int MESSAGE_HASH_COL = 7;	
	  public static final int MESSAGE_SENDERSMESSAGEID_COL = 8;  
	  
	  // Log table columns names
	  public static final String LOG_ID = "_id";
	  public static final String LOG_TIMESTAMP = "timestamp";
	  public static final String LOG_LEVEL = "level";
	  public static final String LOG_BODY = "body";
	  
	  /**
	   * The same positional rule applies to the log columns.
	   */
	  public static final int LOG_ID_COL = 0;
	  public static final int LOG_TIMESTAMP_COL = 1;
	  public static final int LOG_LEVEL_COL = 2;
	  public static final int LOG_BODY_COL = 3;
	  

	  private static final String DATABASE_NAME = "secrecy.db";
	  /**
	   * Raising this value makes SQLiteOpenHelper call onUpgrade on an existing database, which
	   * erases all of its data.
	   */
	  private static final int DATABASE_VERSION = 14;
	  
	  
	  /**
	   * Every column except the id is not null, so an insert that omits any value fails.
	   * Autoincrement stops SQLite from reusing the ids of deleted rows.
	   */
	  private static final String DATABASE_CREATE_CONTACTS = 
	      "create table "
	      + TABLE_NAME_CONTACTS + "("
	      + CONTACT_ID + " integer primary key autoincrement,"
	      + CONTACT_NAME + " text not null,"
	      + CONTACT_REGID + " text not null,"
	      + CONTACT_EMAILADR + " text not null,"
	      + CONTACT_STATUS + " text not null,"
	      + CONTACT_OTPOFFSET + " integer not null,"
	      + CONTACT_OTPFILENAME + " text not null"
	      + ")";
	  
	  /**
	   * contactid holds a contacts _id, but no foreign key is declared, so the database does not
	   * check it or remove messages when a contact is deleted.
	   */
	  private static final String DATABASE_CREATE_MESSAGES = 
		      "create table "
		      + TABLE_NAME_MESSAGES + "( "
		      + MESSAGE_ID + " integer primary key autoincrement,"
		      + MESSAGE_BODY + " text not null,"
		      + MESSAGE_CONTACTID + " integer not null,"
		      + MESSAGE_TIMESTAMP + " integer not null,"
		      + MESSAGE_TIMESTAMPDELTA + " integer not null,"
		      + MESSAGE_ISINCOMING + " integer not null,"
		      + MESSAGE_DELIVERY + " text not null,"
		      + MESSAGE_HASH + " text not null,"
		      + MESSAGE_SENDERSMESSAGEID + " integer not null"
		      + ")";
	  
	  private static final String DATABASE_CREATE_LOG = 
		      "create table "
		      + TABLE_NAME_LOG + "( "
		      + LOG_ID + " integer primary key autoincrement,"
		      + LOG_TIMESTAMP + " integer not null,"
		      + LOG_LEVEL + " integer not null,"
		      + LOG_BODY + " integer not null"
		      + ")";
	  
	  
	/**
	 * The null cursor factory selects default cursors. SQLiteOpenHelper opens the file only when a
	 * database is first requested from it.
	 */
	public DLL(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	  
	
	/**
	 * Runs only when the database file does not yet exist.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {

		database.execSQL(DATABASE_CREATE_CONTACTS);
		database.execSQL(DATABASE_CREATE_MESSAGES);
		database.execSQL(DATABASE_CREATE_LOG);
		
	}


	/**
	 * oldVersion and newVersion are ignored, so every upgrade rebuilds empty tables. No
	 * constraints link the tables, so the order of the drops does not matter.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_CONTACTS);
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_MESSAGES);
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_LOG);
	    onCreate(db);

	}

	
	
}
