/*
 * Application subclass that serves as one shared holder for the process. It defines string
 * constants used as keys and type values, including JSON attribute names. It owns single instances
 * of the database, phone book, cached contact list and the ContactBLL, LogBLL and MessageBLL
 * objects. Each of these is created on first request by a getter synchronized on this application,
 * so concurrent callers get one instance; DLL and the three BLL objects are built with this
 * application. The message processor alone is created eagerly in onCreate, and getAllContacts
 * joins stored contacts with device photos through the phone book.
 */
package com.quamevio.secrecy;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SecrecyApplication extends Application
{
    /**
     * Every constant here has its own name as its value, so two constants are equal only if their
     * names are.
     */
    public static final String ACTIVITYCHAT_MESSAGE_TYPE = "ACTIVITYCHAT_MESSAGE_TYPE";
    public static final String ACTIVITYCHAT_MESSAGE_TYPE_UPDATE_CHAT_LIST = "ACTIVITYCHAT_MESSAGE_TYPE_UPDATE_CHAT_LIST";
    public static final String ACTIVITYCHAT_MESSAGE_TYPE_TIMESTAMP_RESPONSE = "ACTIVITYCHAT_MESSAGE_TYPE_TIMESTAMP_RESPONSE";
    public static final String ACTIVITYCHAT_MESSAGE_TYPE_SEND_FAILED = "ACTIVITYCHAT_MESSAGE_TYPE_SEND_FAILED";
    public static final String ACTIVITYCHAT_MESSAGE = "ACTIVITYCHAT_MESSAGE";
    public static final String ACTIVITYCHAT_MESSAGE_TYPE_REDRAW = "ACTIVITYCHAT_MESSAGE_TYPE_REDRAW";

    public static final String ACTIVITYCONTACTSLIST_MESSAGE_TYPE = "ACTIVITYCONTACTSLIST_MESSAGE_TYPE";
    public static final String ACTIVITYCONTACTSLIST_MESSAGE_TYPE_REDRAW = "ACTIVITYCONTACTSLIST_MESSAGE_TYPE_REDRAW";
    public static final String ACTIVITYCONTACTSLIST_MESSAGE_TYPE_SENDER_ACCEPTED_INVITE = "ACTIVITYCONTACTSLIST_MESSAGE_TYPE_SENDER_ACCEPTED_INVITE";
    public static final String ACTIVITYCONTACTSLIST_MESSAGE = "ACTIVITYCONTACTSLIST_MESSAGE";

    public static final String PROCESS_MESSAGE_TYPE = "PROCESS_MESSAGE_TYPE";
    public static final String PROCESS_MESSAGE_TYPE_TIMESTAMP_RESPONSE = "PROCESS_MESSAGE_TYPE_TIMESTAMP_RESPONSE";
    public static final String PROCESS_MESSAGE_TYPE_CHAT = "PROCESS_MESSAGE_TYPE_CHAT";
    public static final String PROCESS_MESSAGE_TYPE_INVITE = "PROCESS_MESSAGE_TYPE_INVITE";
    public static final String PROCESS_MESSAGE_TYPE_REQUEST_TIMESTAMP = "PROCESS_MESSAGE_TYPE_REQUEST_TIMESTAMP";
	public static final String PROCESS_MESSAGE_TYPE_RECEIVE_RECEIPT = "PROCESS_MESSAGE_TYPE_RECEIVE_RECEIPT";
	public static final String PROCESS_MESSAGE_TYPE_READ_RECEIPT = "PROCESS_MESSAGE_TYPE_READ_RECEIPT";
    public static final String PROCESS_MESSAGE_TYPE_REQUEST_RESEND_SENT_MESSAGES = "PROCESS_MESSAGE_TYPE_REQUEST_RESEND_SENT_MESSAGES";

    public static final String PROCESS_MESSAGE = "PROCESS_MESSAGE";
    /** Signature permission that the app's own receivers ask of a broadcast's sender before TIRAMISU */
    public static final String BROADCAST_PERMISSION = "com.quamevio.secrecy.permission.BROADCAST";

    public static final String SENDER_CONTACT_ID = "SENDER_CONTACT_ID";
    public static final String RECIPIENT_CONTACT_ID = "RECIPIENT_CONTACT_ID";    
    public static final String IS_INCOMING = "IS_INCOMING";
    public static final String MESSAGE_ID = "MESSAGE_ID";
    public static final String SENDER_REG_ID = "SENDER_REG_ID";
    public static final String SENDER_EMAIL_ADR = "SENDER_EMAIL_ADR";
    public static final String MESSAGE_BODY = "MESSAGE_BODY";
	public static final String WAS_SENT_SUCCESSFULLY = "WAS_SENT_SUCCESSFULLY";
	public static final String MESSAGE_TIMESTAMP_CREATED = "MESSAGE_TIMESTAMP_CREATED";
	public static final String MESSAGE_TIMESTAMP = "MESSAGE_TIMESTAMP";
	public static final String MESSAGE_TIMESTAMP_RECEIVED = "MESSAGE_TIMESTAMP_RECEIVED";
    public static final String MESSAGE_HASH = "MESSAGE_HASH";

    // Attribute names used in JSON messages
    public static final String JSON_MESSAGE_TIMESTAMP = "JSON_MESSAGE_TIMESTAMP";
    public static final String JSON_MESSAGE_TIMESTAMP_CREATED = "JSON_MESSAGE_TIMESTAMP_CREATED";
    public static final String JSON_MESSAGE_TIMESTAMP_SENT = "JSON_MESSAGE_TIMESTAMP_SENT";
    public static final String JSON_MESSAGE_TIMESTAMP_RECEIVED = "JSON_MESSAGE_TIMESTAMP_RECEIVED";
    public static final String JSON_MESSAGE_ID = "JSON_MESSAGE_ID";
    public static final String JSON_SENDER_REG_ID = "JSON_SENDER_REG_ID";
    public static final String JSON_SENDER_EMAIL = "JSON_SENDER_EMAIL";
    public static final String JSON_MESSAGE_TYPE = "JSON_MESSAGE_TYPE";
    public static final String JSON_BODY = "JSON_BODY";

    /**
     * Both are created on the first getDatabase call and kept, so every caller shares one open
     * database object.
     */
    private DLL _dbHelper;
	private SQLiteDatabase _database;
	private PhoneBook phoneBook;
	/**
	 * Cache filled by getAllContacts; null until its first call.
	 */
	private List<Contact> allContacts;

	private ContactBLL contactBLL;
	private LogBLL logBLL;
	private MessageBLL messageBLL;
	private MessageProcessor messageProcessor;

	public synchronized SQLiteDatabase getDatabase()
	{
		// The helper is reused if present, and getWritableDatabase is called only once because its
		// result is cached in _database.
		if (_database == null)
		{
			if (_dbHelper == null)
			{
				_dbHelper = new DLL(this);
			}
			_database = _dbHelper.getWritableDatabase();
		}
		return _database;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The only object built at startup rather than on first use; it receives this application.
		messageProcessor = new MessageProcessor(this);
	}

	public synchronized List<Contact> getAllContacts(boolean force)
	{
		// Passing force reloads from ContactBLL and replaces the cache; otherwise the first loaded
		// list is returned even if stored contacts change later.
		if (allContacts == null || force)
		{
			allContacts = getContactBLL().getAllContacts();

			for (Contact contact : allContacts)
			{
				// Only contacts without a photo are looked up, by display name in the device
				// contacts; the lookup may still give null, leaving the photo null.
				if (contact.getPhoto() == null)
				{
					contact.setPhoto(getPhoneBook().getPhotoForUserName(this.getApplicationContext(), contact.getName()));
				}
			}
		}
		// The cached list itself is returned, so callers share it and can alter it.
		return allContacts;
	}

	public synchronized void setPopulatedPhonebook(ArrayList<PhoneBookContact> populatedPhonebook)
	{
		// Created lazily here as in getPhoneBook, so a list can be stored before anything else has
		// asked for the phone book.
		if (phoneBook == null)
		{
			phoneBook = new PhoneBook();
		}
		phoneBook.setPopulatedPhonebook(populatedPhonebook);
	}

	public synchronized ArrayList<PhoneBookContact> retrievePhoneContacts()
	{
		if (phoneBook == null)
		{
			phoneBook = new PhoneBook();
		}
		// Returns null until setPopulatedPhonebook has supplied a list.
		return phoneBook.retrievePhoneContacts(this);
	}

	public synchronized PhoneBook getPhoneBook()
	{
		if (phoneBook == null)
		{
			phoneBook = new PhoneBook();
		}
		return phoneBook;
	}

	public synchronized ContactBLL getContactBLL()
	{
		if (contactBLL == null)
		{
			// Each such getter builds its object once, passing this application, and returns that
			// same object afterwards.
			contactBLL = new ContactBLL(this);
		}
		return contactBLL;
	}

	public synchronized LogBLL getLogBLL()
	{
	    if (logBLL == null)
        {
            logBLL = new LogBLL(this);
        }

        return logBLL;
	}

	public synchronized MessageBLL getMessageBLL()
	{
	    if (messageBLL == null)
        {
            messageBLL = new MessageBLL(this);
        }

        return messageBLL;
	}
}
