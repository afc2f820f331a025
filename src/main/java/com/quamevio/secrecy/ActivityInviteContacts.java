/*
 * Lets the user tick email addresses from the device phone book and send them an invitation email
 * carrying an encoded registration marker. Every onResume starts a getContacts task, which reads
 * the contacts off the UI thread and reports a percentage to the progress bar. It stores the
 * sorted result in the application object, then hides the progress layout and binds the list in
 * onPostExecute. Checkbox taps write straight into the EmailAddress objects the adapter shows, and
 * updateStatus reads those same isChecked flags. Sending needs an account first: the send menu
 * item opens the account picker, and onActivityResult builds the recipients, calls sendEmails and,
 * on success, records the selected addresses as invited contacts.
 */
package com.quamevio.secrecy;

import android.accounts.AccountManager;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.AccountPicker;
import com.quamevio.secrecy.PhoneBookContact.EmailAddress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityInviteContacts extends ListActivity
{
	private MyArrayAdapter adapter;
	private Context context;
	private SecrecyApplication secApp;
	/**
	 * Assigned by MyArrayAdapter's constructor and read by its getView, so it always refers to the
	 * list most recently bound; updateStatus declares its own local of the same name.
	 */
	private List<PhoneBookContact> phoneBookContacts;
	private ProgressBar mProgress;
	private LinearLayout llprogress;
	/**
	 * Request code for the account picker; onActivityResult builds emails only when this code
	 * comes back together with RESULT_OK.
	 */
	final private int REQUEST_CODE_EMAIL = 1;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        secApp = (SecrecyApplication)this.getApplicationContext();
        setContentView(R.layout.layout_invitecontacts);
        // Fast scroll lets the user jump through a long contact list by dragging the scroll thumb.
        this.getListView().setFastScrollEnabled(true);
    }
    
    @Override
	protected void onResume() 
	{
    	super.onResume();
    	
    	// Init the progress thing
    	llprogress = (LinearLayout) findViewById(R.id.llprogress);
    	mProgress = (ProgressBar) findViewById(R.id.progressBar);
    	mProgress.setProgress(0);   
    	llprogress.setVisibility(View.VISIBLE);
		
		// Get the contents of the phone book (asynchronously) which will trigger a refresh when complete
		context = this;
		// A new task object is created each time because an AsyncTask instance can be executed
		// only once; doInBackground ignores the string argument.
		getContacts g = new getContacts();
		g.execute("");
		
		return;
	}
    
    @Override
	protected void onPause() 
    {
    	super.onPause();
    	
    	return;
    }
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_invitecontacts, menu);
        return true;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// Any other item id still falls through to return true, so the event is reported as
    	// handled.
    	switch (item.getItemId())
    	{		       
        	case R.id.invitecontacts_help:
        		Misc.displayHelpInBrowser(this);
 	        	break;
        	
        	case R.id.invitecontacts_sendinvites:
        		inviteUsers();
        		break;
    	}	
		
	    return true;
    }
       
    /**
     * Bind the phone contacts to the list so the whole lot appears
     */
    private void bindContactsToList()
    {
		// Runs from onPostExecute on the UI thread, after the background load has stored its list;
		// the adapter's constructor also repoints phoneBookContacts at the list passed here.
		adapter = new MyArrayAdapter(getApplication(), R.layout.layout_invitecontacts_row, secApp.retrievePhoneContacts());        
        this.setListAdapter(adapter);
		return;
    }
    
    /**
     * Ask android for the email address of the current user
     */
    private void inviteUsers()
    {
    	// Checked before the picker opens, so an empty selection only shows the dialog and never
    	// asks for an account.
    	if (secApp.getPhoneBook().getNumberOfSelectedEmailAddresses() == 0)
    	{
    		Misc.simpleDialog(this, "You haven't chosen any contacts yet!");
    		return;
    	}
    	
    	try
    	{
    		// Ask Android for the email address of the user
    		Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[] {"com.google"}, false, null, null, null, null);
    		// The chosen account comes back in onActivityResult under REQUEST_CODE_EMAIL.
    		startActivityForResult(intent, REQUEST_CODE_EMAIL);
    	}
    	catch (ActivityNotFoundException e)
    	{
    		// Whoops
    		Misc.DisplayToast(this, "Couldn't obtain your email address");
    	}
    	
    	return;
    }
    
    /**
     * Handle the response from Android about which email address the user wants to use
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    { 
    	boolean successful = false;
    	
    	if (requestCode == REQUEST_CODE_EMAIL && resultCode == RESULT_OK)
	    {	    	
	    	// The account name is the sender's address; it is lower-cased to match the lower-cased
	    	// phone-book addresses and is embedded in the invitation marker by sendEmails.
	    	String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME).toLowerCase(); // The (lower case) email address of the current user
	    	String to;
	    	String[] bcc;

	    	// Work out who we're emailing
	    	ArrayList<String> emailAddresses = secApp.getPhoneBook().getSelectedEmailAddresses(); // The (lower case) email addresses of all the contacts the user wants to invite
	    	// With one selected address, that address goes in To and there is no Bcc; with three,
	    	// To is the user's own address and all three go in Bcc, so no invitee sees the others.
	    	if (emailAddresses.size() == 1)
	    	{
	    		to = emailAddresses.get(0).toLowerCase();
	    		bcc = null;
	    	}
	    	else
	    	{
	    		to = email;
	    		bcc = new String[emailAddresses.size()];
	    		// toArray fills the array given to it because it was sized to exactly
	    		// emailAddresses.size().
	    		bcc = emailAddresses.toArray(bcc); 
	    	}
	    	
	    	// Create the emails
	    	successful = sendEmails(email, to, bcc);
	    	// Contacts are marked invited only when sendEmails returns true, so a registration or
	    	// email failure leaves the database unchanged.
	    	if (successful)
	    	{
	    		updateStatus(emailAddresses);
	    	}
	    	
	    }
    	else
	    {
    		// Also reached when the picker is cancelled or returns any other result code.
    		Misc.DisplayToast(this, "Couldn't obtain your email address.");
	    }
    }
    
    /**
     * This sends emails to invite people
     * @param from
     * 		This is the (lower case) email address of the user who is sending this email
     * @param to
     * 		This is the (lower case) email address of the user you want to receive this email
     * @return
     * 		True if the email was sent, False if not
     */
    private boolean sendEmails(String from, String to, String[] bcc)
    {
    	String Subject = "Secrecy Invitation";
    	String Body = "You've been invited by the sender of this message to chat securely with them via the Android application 'Secrecy'.";
		// Passed in the slot where ActivityLog passes its zipped log file name, so no file is
		// named for this email.
		String Destination = null;
		String Prompt = getString(R.string.email_registration_id);
		boolean retval = false; // Until proven otherwise
		
		// Register with Google Play Services, so we can grab the unique ID
    	GooglePlayServices gps = new GooglePlayServices(this);
    	// A failed registration and an empty regid both end with the same toast and a false
    	// return, so no email is composed without an ID.
    	if (gps.register() == false)
    	{
    		Misc.DisplayToast(this, getString(R.string.problem_registering_google_play_services_try_again_later));
    	}
    	else if (gps.regid.length() == 0)
    	{
    		Misc.DisplayToast(this, getString(R.string.problem_registering_google_play_services_try_again_later));
    	}
    	else
    	{
    		// Add the url and the marker, so Secrecy can determine this email contains a registration ID
			Body = Body + "\n\nhttps://play.google.com/store/apps/details?id=com.quamevio.secrecy&hl=en_GB";
			Body = Body + "\n\nTo accept, select all the text in this message and copy it to the clipboard, then run Secrecy.";

			// Create the data we're going to attach
	    	String GCM = "Secrecy:"+from+":"+gps.regid;
	    	Body = Body + "\n\n" + getString(R.string.asterisks)+"\n";
	    	Body = Body + Misc.Base64Encode(GCM)+"\n";
	    	Body = Body + getString(R.string.asterisks)+"\n\n\n\n\n\n";
			
		    HandlerEmail emailer = new HandlerEmail(this);			
			// retval takes whatever sendEmail reports; the cc slot is left null.
			retval = emailer.sendEmail(to, null, bcc, Subject, Body, Destination, Prompt);
    	}
    	
    	return retval;
    }
    
    
    /**
     * Setting the status of the phone book to "invited" so we can refresh the main list when we return to it
     * @param emailAddresses
     * 		These are the (lower case) email addresses of the phone book contacts the user wants to invite.
     * @return
     * 		Always true
     */
    private boolean updateStatus(ArrayList<String> emailAddresses)
    {
    	boolean IDontKnow = true; // For want of a better datatype
    	
    	// Look through the phone book and find the contacts the user selected
    	List<PhoneBookContact> phoneBookContacts = secApp.retrievePhoneContacts();
    	for(PhoneBookContact pcon : phoneBookContacts)
    	{        			
			for (EmailAddress eAdr : pcon.EmailAddresses)
			{
				if (eAdr.isChecked == true)
				{
					// Look in the database to see if we can find that contact
					Contact dbContact = null;
					// The full database list is fetched again for every checked address and
					// scanned linearly; equals is case-sensitive, and phone-book addresses were
					// lower-cased on load.
					List<Contact> allContacts = secApp.getAllContacts(false);
					for (Contact theContact : allContacts)
					{
						if (theContact.getEmailAddress().equals(eAdr.EmailAdr))
						{
							dbContact = theContact;
							break;
						}
					}
					
					// So was it an existing contact or was it a phone book member?
					if (dbContact != null)
					{
						// It's an existing contact - change the status from Created to Invited
						dbContact.setStatus(Contact.status.invited);
						secApp.getContactBLL().updateContact(dbContact);

					}
					else
					{
						// It's a phone book member - not one we've added to Secrecy before. So create it.
						// Only do this if we've not already created this contact.
						dbContact = secApp.getContactBLL().getContactWithName(pcon.Name);
						if (dbContact == null)
						{
							// New rows start as invited, with an empty string in the second slot
							// and 0 and "nofile.txt" as the last two values.
							secApp.getContactBLL().createContact(pcon.Name, "", eAdr.EmailAdr, Contact.status.invited, 0, "nofile.txt");
						}						
					}
				}
			}
		}
	 			
		// Every path returns true.
		return IDontKnow;
    }
    
    
    
    
    
    
    /**
     * Subclass the adapter so each contact row shows its email addresses with checkboxes
     */
	public class MyArrayAdapter extends ArrayAdapter<PhoneBookContact>
	{
		/**
		 * This is the application context passed in by bindContactsToList; it is used to inflate
		 * rows and to build the email sub-row views.
		 */
		private Context context;
		     
		public MyArrayAdapter(Context context, int textViewResourceId, List<PhoneBookContact> contacts)
		{
			super(context, textViewResourceId, contacts);
			
			this.context=context;
		    // This writes the activity's field, so getView indexes exactly the list that was
		    // handed to super.
		    phoneBookContacts = contacts;
		}
			
		/**
		 * This provides all sorts of neat mechanisms for efficiently populating a list
		 */
		public View getView(int pos, View currentView, ViewGroup parent) 
		{
			// Rows are recycled, so before a row is refilled, its list of email sub-rows is grown
			// or shrunk to match this contact's address count.
			PhoneBookContact contact = phoneBookContacts.get(pos);
			ViewHolder holder;
			int difference = 0;
			
			// Work out whether we need to add or remove some email entries
			if (currentView == null)
			{
				// If the view's null then we need to inflate a layout, setup the view holder and add the layout to that
				LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
				currentView = inflater.inflate(R.layout.layout_invitecontacts_row, parent, false);
				
				// Default is to add all the entries
				difference = contact.EmailAddresses.size();
				
				// Create the holder and its collection
				holder = new ViewHolder();
				holder.layoutContainer = (LinearLayout) currentView.findViewById(R.id.emailscontainer); 
				holder.viewHolderRows = new ArrayList<ViewHolderRow>();
			    currentView.setTag(holder);
			} 
			else 
			{
			    holder = (ViewHolder) currentView.getTag();
			    // If a recycled row holds 3 sub-rows and this contact has 1 address, difference is
			    // -2 and two are removed; if the contact has 4, difference is 1 and one is added.
			    difference = contact.EmailAddresses.size() - holder.viewHolderRows.size();
			}
						
			// Insert the name and photo
			TextView usernameView = (TextView)currentView.findViewById(R.id.username);
			usernameView.setText(contact.Name);
			ImageView img=(ImageView)currentView.findViewById(R.id.icon);
			img.setImageBitmap(contact.ContactPhoto);
			
			// Add any email rows we're missing
		    if (difference>0)
		    {
		    	while (difference>0)
		        {
		    		difference--;
		    		
		            ViewHolderRow vhr = new ViewHolderRow(); 
		            
		            // Create a linear layout, with a row
		            LinearLayout hll = new LinearLayout(context);		        
					hll.setOrientation(LinearLayout.HORIZONTAL);
					hll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					hll.setGravity(Gravity.LEFT);
					hll.setPadding(0, -15, 0, 0); // Makes the rows narrower
					
					// Add a checkbox
					CheckBox checkBox = new CheckBox(context);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					checkBox.setLayoutParams(params);					
					checkBox.setBackgroundColor(getResources().getColor(R.color.colourdarkgrey));
					hll.addView(checkBox);

					// Add some text
					TextView textview = new TextView(context);
					// Weight 1 gives the text the width left after the checkbox, and single line
					// with middle ellipsis shortens long addresses in the middle.
					params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
					textview.setLayoutParams(params);

					textview.setGravity(Gravity.LEFT);
					textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
					textview.setTextColor(getResources().getColor(R.color.colourverylightgrey));
					textview.setFocusableInTouchMode(false);
					textview.setSingleLine();
					textview.setEllipsize(TextUtils.TruncateAt.MIDDLE);
					hll.addView(textview);
					
					// Add this row to the layout
					holder.layoutContainer.addView(hll);
								
					// Add the row to our collection
					vhr.ViewHolderRowLinearLayout = hll;
					vhr.ViewHolderRowCheckBox = checkBox;
					vhr.ViewHolderRowTextView = textview;
					holder.viewHolderRows.add(vhr);
		         }			        
		    }
		    else if (difference<0)
		    {
		    	// We have too many email rows - so remove them here
		    	while (difference<0)
		    	{
		    		difference++;
					// Removing index 0 from both the container and the list keeps them aligned;
					// the rows that remain are overwritten below.
					holder.layoutContainer.removeView(holder.viewHolderRows.get(0).ViewHolderRowLinearLayout);
					holder.viewHolderRows.remove(0);
		    	}
		    }
			
		    // Now update all the rows
	    	for (int i=0; i<contact.EmailAddresses.size(); i++)
	    	{
	    		// Write the text
	    		EmailAddress eAdr = contact.EmailAddresses.get(i);
	    		ViewHolderRow vhr = holder.viewHolderRows.get(i);
	    		
	    		vhr.ViewHolderRowTextView.setText(eAdr.EmailAdr);
	    		vhr.ViewHolderRowCheckBox.setChecked(eAdr.isChecked);
	    		// The tag is rebound on every call, so a recycled checkbox writes to the address
	    		// now shown, not the one it was first created for.
	    		vhr.ViewHolderRowCheckBox.setTag(eAdr);
	    		vhr.ViewHolderRowCheckBox.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						EmailAddress eAdr = (EmailAddress) v.getTag();
						// The state is stored in the model, so when a row scrolls away and back,
						// the setChecked call above restores it.
						eAdr.isChecked = (((CheckBox) v).isChecked());						
					}
				});
	    	}
		    
		    return currentView;
		}
	    
	    /**
	     * This remembers all the views' positions in the array list so we don't have to do exhaustive lookups
	     */
	    private class ViewHolder 
	    {      	   
	        LinearLayout layoutContainer; // The containing linear layout that (for each row) has a checkbox and a textview embedded
	    	/**
	    	 * Holds one entry per email sub-row, in the same order as the views inside
	    	 * layoutContainer.
	    	 */
	    	ArrayList<ViewHolderRow> viewHolderRows;
	    }
	
	    /**
	     * Keeps the three views of one sub-row, so removal can detach the whole row and updates
	     * can reach the checkbox and text directly.
	     */
	    private class ViewHolderRow
	    {
	    	public LinearLayout ViewHolderRowLinearLayout;
		    public CheckBox ViewHolderRowCheckBox;
		    public TextView ViewHolderRowTextView;
	    }
	}
	
	
	 /**
     * Using AsyncTask so we can refresh the progress meter and not cause an ANR!
     */
	private class getContacts extends AsyncTask<String, Integer, Long>
	{
	    @Override
	    protected Long doInBackground(String... strings) 
	    {
			// setup variables 
			String contactId; // The id of the contact as used in the phonebook
			String name; // The contact's formatted name
			ArrayList<PhoneBookContact> phoneBookContactsAsync = new ArrayList<PhoneBookContact>();
			Bitmap ProfilePhoto;
	
			// Get all the contact information
			ContentResolver contentResolver = secApp.getApplicationContext().getContentResolver();
			// Every contact is queried with no projection or filter, and each one triggers its own
			// email query below.
			Cursor cursor = contentResolver.query( ContactsContract.Contacts.CONTENT_URI, null, null, null, null );
			
			// With no contacts the loop never runs, so the division by total is never reached.
			long total = cursor.getCount(); // Used for calculating percentages
			int current=0; // Used for working out how much progress has been made
			
			// Loop through contact information
			while (cursor.moveToNext())
			{
		    	// Report the progress so far
		    	current++;
		    	// Contact 3 of 8 gives (3 / 8.0) * 100 = 37.5, cast to 37; the float cast stops
		    	// integer division from yielding 0 until the last row.
		    	int progress = (int)((current / (float) total) * 100);
		    	publishProgress(progress);
				
				// Get the contact ID 
				contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
		
				// Get the contact's name
				name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				
				// Get the contact's photo
				ProfilePhoto = secApp.getPhoneBook().getContactPhoto(Long.parseLong(contactId), secApp.getApplicationContext());
		
				// Create a new PhoneBookContact
				PhoneBookContact phoneBookContact = new PhoneBookContact(name, ProfilePhoto);
		
				// Get all the contact's email addresses
				Cursor emails = secApp.getApplicationContext().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { contactId }, null);
		
				ArrayList<String> emailAddresses = new ArrayList<String>();
				while (emails.moveToNext()) 
				{
					String emailAdr = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					// Only values matching Android's EMAIL_ADDRESS pattern are kept, and they are
					// stored in lower case.
					if (Patterns.EMAIL_ADDRESS.matcher(emailAdr).matches())
					{
						emailAddresses.add(emailAdr.toLowerCase());
					}
				}
				
				// Contacts with no valid address are dropped, so every listed entry can be
				// invited.
				if (emailAddresses.size() > 0)
				{
					// Sorting makes each contact's sub-rows appear in alphabetical order.
					Collections.sort(emailAddresses);
					for(String eAdr : emailAddresses)
					{
						phoneBookContact.addEmailAddress(eAdr);
					}
					
					phoneBookContactsAsync.add(phoneBookContact);
				}
		
				// Each per-contact cursor is closed inside the loop rather than left to
				// accumulate.
				emails.close();
			}
			cursor.close();
			
			// Uses PhoneBookContact's own Comparable ordering.
			Collections.sort(phoneBookContactsAsync);
			// This runs on the background thread and completes before onPostExecute calls
			// bindContactsToList.
			secApp.setPopulatedPhonebook(phoneBookContactsAsync);
			secApp.getPhoneBook().dumpContacts(context); // Log file all the details
			return 0L;
	    }
	
	    protected void onProgressUpdate(Integer... progress) 
	    {
	        // Runs on the UI thread; the value is 0 to 100.
	        mProgress.setProgress(progress[0]);
	    }
	
	    // Hide the progress dialog after the async task completes its job
	    protected void onPostExecute(Long result) 
	    {
	        // Runs on the UI thread once doInBackground has returned.
	        llprogress.setVisibility(View.GONE);
	        bindContactsToList();
	    }
	}
}
