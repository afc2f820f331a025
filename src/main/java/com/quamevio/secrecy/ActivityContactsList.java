/*
 * Shows the user's chat contacts as a sorted list and handles inviting, accepting, updating and
 * deleting them. onResume registers the broadcast receiver, refreshes the application's cached
 * contacts, rebuilds the list and then checks the clipboard for pasted registration details.
 * Pasted details from an unknown sender lead through processInvitation and the account picker to
 * onActivityResult, which stores the contact and sends the acceptance. Several dialogs share state
 * through the fields addContact, updateContact and deleteContact, which must be set before their
 * dialog is shown. Rows are rebuilt from scratch by bindContactsToList after every change.
 */
package com.quamevio.secrecy;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.AccountPicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ActivityContactsList extends ListActivity {

	/**
	 * Request code for the Google account picker started by acceptInvitation; onActivityResult
	 * accepts a result only when it carries this code.
	 */
	private final int REQUEST_CODE_EMAIL = 1;

	private SecrecyApplication secApp;
	private List<ContactItem> listviewContacts;
	private ArrayAdapter adapter;
	/**
	 * Contact chosen by the last long press; the delete confirmation listeners read it, so it must
	 * be set before those dialogs are shown.
	 */
	private Contact deleteContact;
	private MyBroadcastReceiver myBroadcastReceiver;
	/**
	 * Contact built by processInvitation and held until onActivityResult, which needs it to create
	 * the record and send the acceptance.
	 */
	private Contact addContact;
	/**
	 * Contact whose registration ID is waiting for confirmation; dialogUpdateClickListener passes
	 * it to updateUser.
	 */
	private Contact updateContact;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Misc.logMe(this, Misc.VERBOSE, "ContactList.onCreate", "Secrecy version: " + GooglePlayServices.getAppVersion(this));
		setContentView(R.layout.layout_contactslist);
		secApp = (SecrecyApplication)getApplicationContext();
		myBroadcastReceiver = new MyBroadcastReceiver();

		GooglePlayServices googlePlayServices = new GooglePlayServices(this);
		googlePlayServices.register();

		ListView lv = (ListView) findViewById(android.R.id.list);
		// Returning true consumes the long press, so the ordinary click handler that opens the
		// chat does not also fire.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				contactLongPress(listviewContacts.get(position).contact);
				return true;
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		      @Override
		      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		        invokeActivityChat(position);
		      }
		    });
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; broadcasts sent while the activity is paused
		// are not received here.
		unregisterReceiver(myBroadcastReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

	    // Register for messages in onResume, and unregister in onPause. Ensures only handle them when activity is active.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTIVITYCONTACTSLIST_MESSAGE");
		registerReceiver(myBroadcastReceiver, intentFilter);

		// Passing true reloads the cache first, because getListviewContacts reads it with false.
		secApp.getAllContacts(true); // Refresh the cached contact list
		bindContactsToList();
		checkClipboard();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_contactslist, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.contactslist_help:
				Misc.displayHelpInBrowser(this);
				break;
			case R.id.contactslist_invitecontacts:
				inviteUsers();
				break;
			case R.id.contactslist_viewlog:
				viewLog();
				break;
		}

		// Returns true for every item, including ones the switch does not match.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		// A cancelled picker or any other request code shows the error dialog instead. addContact
		// must already have been set by processInvitation.
		if ((requestCode == REQUEST_CODE_EMAIL) && (resultCode == Activity.RESULT_OK)) {
			String ourEmailAddress = result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
	        // Copies every field of the pending contact into a new stored record, so the status is
	        // accepted, as processInvitation set it.
	        Contact createdContact = secApp.getContactBLL().createContact(addContact.getName(), addContact.getRegistrationID(), addContact.getEmailAddress(), addContact.getStatus(), addContact.getOtpOffset(), addContact.getOtpFilename());
	        if(createdContact == null) {
	        	Misc.simpleDialog(this, "Failed to create contact - try again later");
	        	return;
	        } else {
	        	bindContactsToList();
	        	Misc.DisplayToast(this, "Contact created");
	        }
			// The account name picked by the user is sent as our own address with the acceptance,
			// once the contact is stored.
			MessageSender messageSender = new MessageSender();
			if(!messageSender.sendInvitationAcceptance(this, addContact, ourEmailAddress)) {
	        	Misc.simpleDialog(this, "Problem accepting invitation - try again later");
			}

		} else {
        	Misc.simpleDialog(this, "Problem obtaining your email address - try again later");
		}
	}

	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public synchronized void onReceive(Context context, Intent intent) {
			// Only the custom action registered in onResume is handled; within it the message type
			// picks between cancelling an invite notification and a plain redraw. Unknown types
			// are ignored.
			if (intent.getAction().equals("ACTIVITYCONTACTSLIST_MESSAGE")) {
				Bundle bundle = intent.getExtras();
				String messageType = bundle.getString("ACTIVITYCONTACTSLIST_MESSAGE_TYPE");
				if (messageType.equals("ACTIVITYCONTACTSLIST_MESSAGE_TYPE_SENDER_ACCEPTED_INVITE")) {
					long contactId = bundle.getLong("SENDER_CONTACT_ID");
					handleAcceptedInvite(contactId);
				} else if(messageType.equals("ACTIVITYCONTACTSLIST_MESSAGE_TYPE_REDRAW")) {
					redraw();
				}
			}
		}
	}

	private void redraw() {
		bindContactsToList();
	}
	
	private void handleAcceptedInvite(Long contactId) {
		HandlerNotifications handlerNotifications = new HandlerNotifications(this);
		// The notification ID is the contact ID cut to an int, so it matches only notifications
		// posted under that same ID.
		handlerNotifications.cancelNotification(contactId.intValue());
		bindContactsToList();
	}

	private void checkClipboard() {
		// Is there a message on the clipboard which we could act on?
		ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// checkClipboard runs on every resume, so most steps below clear the clipboard to keep the
		// same text from being handled again.
		if(!clipboard.hasText()) {
			return;
		}
		String pasteData = clipboard.getText().toString();
		
		RegistrationDetails regDetails = new RegistrationDetails(pasteData);
		// Any clipboard text that does not parse as registration details is expected and ignored
		// without a dialog.
		if(!regDetails.isValid) {
			Misc.logMe(this, Misc.VERBOSE, "ActivityContactsList.checkClipboard", "Invalid registration details; not a problem");
			return;
		}
		
		// Are they in our contacts list?
		if(!secApp.getPhoneBook().isContactWithThisEmailAddress(this, regDetails.senderEmailAddress)) {
			Misc.logMe(this, Misc.ERROR, "ActivityContactsList.checkClipboard", "You can only add people in your Contacts list; the user with email address " + regDetails.senderEmailAddress + " is not one of them");
    		Misc.simpleDialog(this, "You can only add people in your Contacts list; the user with email address " + regDetails.senderEmailAddress + " is not one of them");
			// Cleared so the same rejected details do not bring the dialog back on the next
			// resume.
			clipboard.setText("");
			return;
		}

		// Are they an existing contact?
		Contact contact = secApp.getContactBLL().getContactWithEmailAddress(regDetails.senderEmailAddress);
		// The stored contact is looked up by the sender's email address; null means no contact
		// with that address exists yet.
		if(contact == null) { // This is a new contact 
			Misc.logMe(this, Misc.INFO, "ActivityContactsList.checkClipboard", "Received request from unknown (therefore new) contact; processing invitation");
			processInvitation(regDetails);
			clipboard.setText("");
			return;
		} else if(contact.getRegistrationID().equals(regDetails.senderRegistrationID)) {
			// We already know about this contact. We already have the latest registrationid. Do nothing.
			Misc.logMe(this, Misc.INFO, "ActivityContactsList.checkClipboard", "Received request from existing contact (" + contact.getName() + ") so doing nothing");
		} else {// The registration ID has changed - update it, but only with user confirmation
			Misc.logMe(this, Misc.INFO, "ActivityContactsList.checkClipboard", "Updating existing contact " + contact.getName() + "; incoming regid:" + regDetails.senderRegistrationID + " differs from this contact's stored regid:" + contact.getRegistrationID());
			// The new registration ID is set on the object now, but it is written through
			// updateContact only if the user picks Yes.
			updateContact = contact;
			updateContact.setRegistrationID(regDetails.senderRegistrationID);
			userConfirmationUpdateUser(contact);
			// In the branch above where the ID already matches, the clipboard is left as it is, so
			// that case is logged again on each resume.
			clipboard.setText("");
		}
	}
	
	/**
	 * Replaces both the list and the adapter rather than notifying the old adapter, so
	 * listviewContacts and the rows the adapter shows always refer to the same list.
	 */
	private void bindContactsToList() {
		listviewContacts = getListviewContacts();
		adapter = new MyArrayAdapter(getApplication(), R.layout.layout_contactslist_row, listviewContacts);
		setListAdapter(adapter);
	}

	private List<ContactItem> getListviewContacts() {
		List<ContactItem> contactItems = new ArrayList<ContactItem>();
		Calendar cal = Calendar.getInstance();
		// Pattern is abbreviated month, day, three spaces, then 24-hour time; one Calendar and
		// formatter are reused for every contact.
		SimpleDateFormat formatter = new SimpleDateFormat("MMM d   HH:mm");
		
		for (Contact contact : secApp.getAllContacts(false)) {
    		ContactItem contactItem = new ContactItem();
    		contactItem.contact = contact;
    		contactItem.isUnreadMessages = false;
    		// Only accepted contacts show unread counts and get acceptedInvitation set; created
    		// and invited contacts just show their status word.
    		switch (contact.getStatus()) {
	    		case created:
	    			contactItem.status = "Created";
	    			break;
	    		case invited:
	    			contactItem.status = "Invited";
	    			break;
	    		case accepted:
		    		// For example 1 unread gives "1 message", 3 give "3 messages", and 0 leaves
		    		// the status empty and the row not bold.
		    		long messages = secApp.getMessageBLL().getNumUnreadMessagesForContactId(contact.getId());
		    		contactItem.isUnreadMessages = messages != 0;
		    		if(messages > 0) {
			    		contactItem.status = messages + " message" + (messages > 1 ? "s" : "");
		    		} else {
			    		contactItem.status = "";
		    		}
	    			contactItem.acceptedInvitation = true;
	    			break;
    		}

    		// Populate last message received date and time
		    contactItem.datetimeLastMessageReceived = secApp.getMessageBLL().getLatestTimestampForContactId(contact.getId());
            // A timestamp of 0 is taken to mean no message has been received, so the row shows no
            // time.
            if(contactItem.datetimeLastMessageReceived != 0) {
            	cal.setTimeInMillis(contactItem.datetimeLastMessageReceived);
	            contactItem.humanDatetimeLastMessageReceived = formatter.format(cal.getTime()).toString();
            } else {
	            contactItem.humanDatetimeLastMessageReceived = "";            	
            }
			
		    contactItems.add(contactItem);
		}

    	// Sorted by ContactItem's own natural ordering, so the row order depends on its compareTo.
    	Collections.sort(contactItems);
		return contactItems;
	}

	private void processInvitation(RegistrationDetails regDetails) {
		String username;
		username = secApp.getPhoneBook().getNameForUserWithEmailAddress(this, regDetails.senderEmailAddress);
		if(username == null) {
    		Misc.simpleDialog(this, "You cannot add users who are not in your address book. Add " + regDetails.senderEmailAddress + " and try again");
		} else {
			addContact = new Contact();
			// Pasted invitations are stored as accepted at once, with OTP offset 0 and an empty
			// OTP filename.
			addContact.setName(username).setEmailAddress(regDetails.senderEmailAddress).setRegistrationID(regDetails.senderRegistrationID).setStatus(Contact.status.accepted).setOtpOffset(0L).setOtpFilename("");

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Accept invitation from " + addContact.getName() + "(" + addContact.getEmailAddress() + ")?").setItems(R.array.yesNoOptions, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Index 0 of R.array.yesNoOptions must be the Yes entry; any other choice does
					// nothing.
					switch (which) {
					case 0: // Yes
						acceptInvitation();
						break;
					default: // No
					}
				}
			}).create().show();
		}
	}

	private void acceptInvitation() {
		try {
		    // Limits the picker to Google accounts; the chosen name comes back through
		    // onActivityResult under REQUEST_CODE_EMAIL.
		    Intent googlePicker = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
		    startActivityForResult(googlePicker, REQUEST_CODE_EMAIL);
		} catch (ActivityNotFoundException e) {
        	Misc.simpleDialog(this, "Problem obtaining your email address");
		}
	}

	private void invokeActivityChat(int position) {
		Contact contact = ((ContactItem) getListAdapter().getItem(position)).contact;
		// An empty registration ID means the contact has not sent their details yet, so no chat
		// screen is opened for them.
		if(contact.getRegistrationID().length() == 0) {
			Misc.DisplayToast(this, "This user has not responded to your invitation to chat");
		} else {
			Intent intentActivityChat = new Intent(this, ActivityChat.class);
			intentActivityChat.putExtra("SENDER_CONTACT_ID", contact.getId());
			startActivity(intentActivityChat);
		}
	}

	private void inviteUsers() {
		// Clears any earlier selection so the invite screen starts with nothing chosen.
		secApp.getPhoneBook().unselectAllEmailAddresses();
		Intent intentActivityChat = new Intent(this, ActivityInviteContacts.class);
		startActivity(intentActivityChat);
	}
	
	private void viewLog() {
        Intent serviceClass = new Intent(this, ActivityLog.class);
        startActivity(serviceClass);
	}
	
	private void contactLongPress(Contact contact) {
		// Stored in a field because the dialog listeners below run later and receive only the item
		// index.
		deleteContact = contact;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(contact.getName()).
					setItems(R.array.longPressContactListOptions, dialogDeleteClickListener).
					show();
	}
	
	DialogInterface.OnClickListener dialogDeleteClickListener =
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Index 0 deletes the contact and their messages, index 1 deletes only the
				// messages; this must match the order of R.array.longPressContactListOptions.
				switch (which) {
				case 0:
					userConfirmationDeleteUserAndMessages();
					break;
				case 1:
					userConfirmationDeleteMessages();
					break;
				}
			} };

	DialogInterface.OnClickListener dialogDeleteUserAndMessagesConfirmClickListener =
	        new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					// The contact is deleted first, then its messages by the same ID; the cache is
					// reloaded before the rebind so the removed contact no longer appears.
					secApp.getContactBLL().deleteContact(deleteContact);
					secApp.getMessageBLL().deleteAllMessagesForContactId(deleteContact.getId());
					secApp.getAllContacts(true); // Refresh the cached contact list
					bindContactsToList();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			} };
			
			private void userConfirmationDeleteUserAndMessages() {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Remove '" + deleteContact.getName() + "' and delete all their messages?").setPositiveButton("Yes", dialogDeleteUserAndMessagesConfirmClickListener).setNegativeButton("No", dialogDeleteUserAndMessagesConfirmClickListener).show();
			}

			/**
			 * Keeps the contact but removes all its messages, then reloads and rebinds so the row
			 * drops its unread count and last message time.
			 */
			DialogInterface.OnClickListener dialogDeleteMessagesConfirmClickListener =
			        new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							secApp.getMessageBLL().deleteAllMessagesForContactId(deleteContact.getId());
							secApp.getAllContacts(true); // Refresh the cached contact list
							bindContactsToList();
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
					} };

			private void userConfirmationDeleteMessages() {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Delete all messages for '" + deleteContact.getName() + "'?").setPositiveButton("Yes", dialogDeleteMessagesConfirmClickListener).setNegativeButton("No", dialogDeleteMessagesConfirmClickListener).show();
			}

			/**
			 * Yes writes the pending registration ID through updateUser; No leaves the stored
			 * record as it was.
			 */
			DialogInterface.OnClickListener dialogUpdateClickListener =
			        new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							updateUser(updateContact);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
					} };

			private void userConfirmationUpdateUser(Contact contact) {
				// Sets the same field as checkClipboard so the listener is given the contact named
				// in this dialog.
				updateContact = contact;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Update registration id for user '" + contact.getName() + "'?").setPositiveButton("Yes", dialogUpdateClickListener).setNegativeButton("No", dialogUpdateClickListener).show();
			}

	private void updateUser(Contact contact) {
		// Marking the contact accepted lets its row show unread counts and the brighter accepted
		// colours after the rebind.
		contact.setStatus(Contact.status.accepted);
		secApp.getContactBLL().updateContact(contact);
		secApp.getAllContacts(true); // Refresh the cached contact list
		bindContactsToList();
	}

	/**
	 * Keeps its own reference to the rows list so getView reads the same ContactItem objects built
	 * by getListviewContacts.
	 */
	public class MyArrayAdapter extends ArrayAdapter<ContactItem> {
		private List<ContactItem> contactItems;
		private Context context;

		public MyArrayAdapter(Context context, int textViewResourceId, List<ContactItem> rows) {
			super(context, textViewResourceId, rows);
			this.context = context;
			this.contactItems = rows;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder viewHolder;
			ContactItem contactItem = contactItems.get(position);

			// Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.layout_contactslist_row, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.username = (TextView) view.findViewById(R.id.userName);
				viewHolder.emailAddress = (TextView) view.findViewById(R.id.emailAddress);
				viewHolder.timeMostRecentMsgRcvd = (TextView) view.findViewById(R.id.timeMostRecentMsgRcvd);
				viewHolder.status = (TextView) view.findViewById(R.id.status);
				viewHolder.contactPhoto = (ImageView) view.findViewById(R.id.contactPhoto);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			viewHolder.username.setText(contactItem.contact.getName());
			viewHolder.emailAddress.setText(contactItem.contact.getEmailAddress());
			viewHolder.timeMostRecentMsgRcvd.setText(contactItem.humanDatetimeLastMessageReceived);
			viewHolder.contactPhoto.setImageBitmap(contactItem.contact.getPhoto());
			viewHolder.status.setText(contactItem.status);
			// Bold marks a row with unread messages; it is set on every call because a recycled
			// view keeps the typeface of the row it last showed.
			viewHolder.status.setTypeface(null, contactItem.isUnreadMessages ? Typeface.BOLD : Typeface.NORMAL);

			int colour;
			// Every colour and alpha is set in both branches because recycled views keep whatever
			// style the previous row gave them.
			if(contactItem.acceptedInvitation) {
				colour = Color.parseColor(ActivityContactsList.this.getString(R.color.colourextremelylightgrey));				
			} else {
				colour = Color.parseColor(ActivityContactsList.this.getString(R.color.colourslightlylightgrey));								
			}
			viewHolder.timeMostRecentMsgRcvd.setTextColor(colour);
			viewHolder.username.setTextColor(colour);
			viewHolder.status.setTextColor(colour);
			viewHolder.emailAddress.setTextColor(contactItem.acceptedInvitation ? Color.parseColor(ActivityContactsList.this.getString(R.color.colourlightgrey)) : Color.parseColor(ActivityContactsList.this.getString(R.color.colourgrey)));
			// Photos of contacts who have not accepted are drawn at 50 out of 255 opacity, the
			// rest fully opaque.
			if(contactItem.acceptedInvitation) {
				viewHolder.contactPhoto.setAlpha(255);
			} else {
				viewHolder.contactPhoto.setAlpha(50);			
			}
			
			return view;
		}

		/**
		 * Caches the row's child views so they are looked up once per inflated row rather than on
		 * every getView call.
		 */
		private class ViewHolder {
			TextView username;
			TextView emailAddress;
			TextView timeMostRecentMsgRcvd;
			TextView status;
			ImageView contactPhoto;
		}
	}


}
