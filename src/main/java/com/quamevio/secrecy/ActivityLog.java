/*
 * Shows stored log entries at or above a chosen level, with each row coloured by its level, and
 * can clear the log or email it as a zipped file. setLevel records a new level and calls redraw
 * only when the level changes. redraw re-reads the entries, rebuilds the adapter and scrolls to
 * the last row. The level menu items map to 1 (verbose) through 5 (error), which are the same
 * values the adapter's colour switch handles.
 */
package com.quamevio.secrecy;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.List;

public class ActivityLog extends ListActivity
{
	private SecrecyApplication secApp;

	private ArrayAdapter adapter;
	private List<Logclass> loglist;
	/**
	 * The minimum level shown, from 1 to 5; it is -1 only before onCreate's first setLevel.
	 */
	private int logLevel;
	/**
	 * Formats the timestamps as day name, date and time to the millisecond.
	 */
	private final static SimpleDateFormat timeFormat = new SimpleDateFormat("EEE, d MMM HH:mm:ss.SSS"); // Used for timestamps in the emailed log
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		secApp = (SecrecyApplication)this.getApplicationContext();
		
		ListView lvlist = this.getListView( );
		lvlist.setDivider(null);
		lvlist.setDividerHeight(0);
	
		logLevel = -1; // No level yet, so the first setLevel redraws
		setLevel(Misc.VERBOSE); // Default it to verbose
		
		this.getListView().setFastScrollEnabled(true);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_log, menu);
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	switch (item.getItemId())
    	{
		    case R.id.contactslist_help:
		    	Misc.displayHelpInBrowser(this);
		        break;

			case R.id.log_refresh:
				redraw();
				break;

			case R.id.log_clearlog:
				clearLog();
				break;
				
			case R.id.log_verbose:
				setLevel(Misc.VERBOSE);
				break;

			case R.id.log_debug:
				setLevel(Misc.DEBUG);
				break;

			case R.id.log_info:
				setLevel(Misc.INFO);
				break;

			case R.id.log_warn:
				setLevel(Misc.WARN);
				break;

			case R.id.log_error:
				setLevel(Misc.ERROR);
				break;
				
			case R.id.log_email_log:
				emailLogfile();
				break;

    	}
    	return true;
    }
	
	
    /**
     * Email the logfile. 
     */
    private void emailLogfile()
    {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		// Compile the logfile
		StringBuilder sb = new StringBuilder();
		// Each output line is the timestamp, the level name, the tag padded to a fixed width, and
		// then the message.
		for(Logclass lc : loglist)
		{
			sb.append(timeFormat.format(lc.getTimestamp()).toString());
			sb.append(" ");
			sb.append(Misc.getLogLevelName(lc.getLevel()));
			sb.append(" ");
			// Assuming the body consists of "[DatabaseConstants     ] 23:55" bit followed by this bit
			int bracketIndex = lc.getBody().indexOf(']');
			String tag = lc.getBody().substring(0, bracketIndex+1); // includes the bracket	
			String tagFixed = tag + "                                                            ";
			tagFixed = tagFixed.substring(0, 60);
			sb.append(tagFixed);
			sb.append(" ");
			String rest = lc.getBody().substring(bracketIndex+1);
			sb.append(rest.substring(rest.indexOf('\n')+1)); // grab everything after the time
			sb.append(" ");
			sb.append("\n");
		}
		String Body = sb.toString();
		
		// Save to file
		String FILENAME = "secrecylog.zippy";
		// The earlier file is deleted first, so the zipped file holds only this export.
		deleteFile(FILENAME);
		Misc.writeZippedData(this, FILENAME, Body.getBytes(Charset.forName("UTF-8")));
		
		// Email the file
		HandlerEmail emailer = new HandlerEmail( this );
		// Hands the zipped file name to HandlerEmail as the attachment, with a fixed subject and
		// body.
		emailer.sendEmail("support@mail.example", null, null, "Secrecy Logfile", "Here's a logfile!", FILENAME, "Email logfile to developer");
    }

	/**
	 * Confirm whether we're supposed to be nuking the logfile or not
	 */
	private void clearLog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Clear log - are you sure?")
			.setPositiveButton("Yes", dialogClearLogListener)
			.setNegativeButton("No", dialogClearLogListener)
			.show();
	}

	/**
	 * If the user wants to clear out the logs - do it!
	 */
	DialogInterface.OnClickListener dialogClearLogListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch(which)
			{
				case DialogInterface.BUTTON_POSITIVE:
					// Deletes every log whatever level is being viewed; redraw then shows the
					// emptied list.
					secApp.getLogBLL().deleteAllLogs();
					redraw();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
			}
		}
	};

	/**
	 * Set the level we want view and refresh
	 */
	private void setLevel(int level)
	{
		// Skips the reread when the level has not changed.
		if (logLevel != level)
		{
			logLevel = level;
			redraw();
		}
	}

	/**
	 * Redraw the screen
	 */
	private void redraw()
	{
		// The adapter is rebuilt rather than notified because the query returns a new list.
		loglist = secApp.getLogBLL().getLogsAtOrAboveLevel(logLevel);
		adapter = new MyArrayAdapter(getApplication(), R.layout.layout_log_row, loglist);
		setListAdapter(adapter);

		// Scroll to the bottom
		ListView lv = getListView();
		// Selecting the last index moves the view to the final row.
		lv.setSelection(lv.getCount()-1);

		this.setTitle("Viewing logs at level " + Misc.getLogLevelName(logLevel));
	}

	/**
	 * Subclass the adapter so each log entry is coloured by its level
	 */
	public class MyArrayAdapter extends ArrayAdapter<Logclass>
	{
		private Context context;
		
		// reference to the details list
		private List<Logclass> logDetails;
	
		public MyArrayAdapter(Context context, int textViewResourceId, List<Logclass> details)
		{
			super(context, textViewResourceId, details);
			
			this.context=context;
			logDetails = details;
		}
					
		/**
		 * This provides all sorts of neat mechanisms for efficiently populating a list
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			Logclass thisLog = logDetails.get(position);
			
			ViewHolder holder;
			
			if (convertView == null) 
			{	
				LayoutInflater inflator = (LayoutInflater) 
						context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				convertView = inflator.inflate(R.layout.layout_log_row, parent,false);
				holder = new ViewHolder();
				
				holder.tvDetails = (TextView) convertView.findViewById(R.id.logdetails);
				convertView.setTag(holder);
			} 
			else 
			{
			    holder = (ViewHolder) convertView.getTag();
			}
			
			holder.tvDetails.setText(thisLog.toString());
	
			String CustomCol = "0";
			// Levels 1 to 5 each take the text form of their colour resource, which
			// Color.parseColor turns into the row's text colour.
			switch(thisLog.getLevel())
			{
			case Misc.VERBOSE:
				CustomCol = getString(R.color.colourverboselog);
				break;
			case Misc.DEBUG:
				CustomCol = getString(R.color.colourdebuglog);
				break;
			case Misc.INFO:
				CustomCol = getString(R.color.colourinfolog);
				break;
			case Misc.WARN:
				CustomCol = getString(R.color.colourwarnlog);
				break;
			case Misc.ERROR:
				CustomCol = getString(R.color.colourerrorlog);
				break;
			}

			holder.tvDetails.setTextColor(Color.parseColor(CustomCol));
			return convertView;
		}
	     
	    private class ViewHolder 
		{      
			TextView tvDetails;
		}
	}
}
