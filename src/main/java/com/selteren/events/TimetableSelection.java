/*
 * Lists every timetable stored in the database and lets the user create, activate, copy data
 * between, rename, partially clear or delete timetables. Tapping or long-pressing a row opens one
 * context menu, and each action there leads into a dialog that ends in a DbAdapter call. One
 * writable DbAdapter is opened in onCreate and closed in onDestroy; it serves the list cursor,
 * creation, renaming and deletion, while the copy and partial-delete paths open and close
 * short-lived adapters of their own. The id of the active timetable lives in the inherited
 * settings_currentDatabase field and is saved to the "prefs" preferences by activateTimetable.
 * After a change, dataHasChanged is called, and where timetable rows change the cursor c is
 * requeried first so the list redraws.
 */
package com.selteren.events;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selteren.R;
import com.selteren.main.TimetableActivity;
import com.selteren.model.TimetableObject;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.DesignConstants;
import com.selteren.utils.DesignUtils;

import java.util.List;

/**
 * TimetableSelection Activity: Used for creating, deleting, copying, activating, ... timetables
 */
public class TimetableSelection extends TimetableActivity
{
	// Database-Connections
  	private DbAdapter	dataBase;			// Writable connection to the database
  	/**
  	 * Managed cursor over all timetable rows; the list adapter reads from it, so each method that
  	 * adds, renames, deletes or activates a timetable requeries it before the list is redrawn.
  	 */
  	private Cursor 		c;					// Cursor for the timetables-gui
  	
  	// GUI-Elements
  	private SimpleCursorAdapter adapter;	// Adapter for list-view
  	/**
  	 * Its visible children are used in onContextItemSelected to read the selected timetable's
  	 * displayed name, so the menu depends on this list's row views.
  	 */
  	private ListView 		lv;				// The visible list of timetables

    // Logging
  	private static final String TAG = "* TimetableSelection *";


  	/**
  	 * The order matters: the list is looked up only after buildDesign is given the timetables
  	 * layout, and dataBase must be opened before fetchAllTimetables is called on it.
  	 */
  	@Override
    public void onCreate(Bundle savedInstanceState) 
  	{
        super.onCreate(savedInstanceState);
        
        // ------------------- Define design for List-Items (for each timetable) ------------------
        SimpleCursorAdapter.ViewBinder viewbinder = new SimpleCursorAdapter.ViewBinder()
        {
		    // Draws every bound view itself and ignores the column argument, so the row's text
		    // comes from the name column and not from the mapped _id column.
		    public boolean setViewValue(View view, Cursor myCursor, int column)
		    {
		    	// The row id is compared with the int settings_currentDatabase, which is widened
		    	// to long for the comparison.
		    	long id = myCursor.getLong(myCursor.getColumnIndex("_id"));

                // Design textviews
                TextView tv = (TextView)view.findViewById(R.id.text);
                tv.setTextColor(settings_textColor);

		    	// The active timetable's icon is tinted with the design's dark primary colour, and
		    	// every other row's icon uses the design's icon background colour; both arrays are
		    	// indexed by settings_selectedDesign.
		    	if (settings_currentDatabase == id)
		    	{
                    // Display selected timetable in a different color
		    		tv.getCompoundDrawables()[0].mutate();
		    		tv.getCompoundDrawables()[0].setColorFilter(DesignConstants.DESIGN_COLOR_APPLICATION_PRIMARY_DARK[settings_selectedDesign],
		    				                                    PorterDuff.Mode.SRC_ATOP);
		    	}
		    	else
		    	{
		    		tv.getCompoundDrawables()[0].setColorFilter(DesignConstants.DESIGN_ICON_COLOR_BACKROUND[settings_selectedDesign],
		    				                                    PorterDuff.Mode.SRC_ATOP);
		    	}

		    	// The name column is looked up by the literal name "KEY_TIMETABLES_NAME", which
		    	// must match the column name in the cursor returned by fetchAllTimetables.
		    	String name = myCursor.getString(myCursor.getColumnIndex("KEY_TIMETABLES_NAME"));

		    	tv.setText(name);
		    	
		        // Returning true tells SimpleCursorAdapter that the view has been bound, so it
		        // does not also write the _id value into the TextView.
		        return true;
		    }
        };
        
        // ================================== GUI ======================================================
		buildDesign(R.layout.timetables, new int[]{0, 1});
		
        lv = (ListView)findViewById(R.id.timetables_list);
        // Long-pressing a row now opens the context menu; onCreateContextMenu checks for this
        // list's id before it inflates the menu.
        registerForContextMenu(lv);						// Create context menu
        lv.setDivider(null);							// Remove divider from listview
        
        // ------------------------ Database-connection -----------------------
        dataBase = new DbAdapter(this);
        dataBase.open();

        // Create cursor with all timetables
        c = dataBase.fetchAllTimetables();
        // Ties the cursor to the activity lifecycle, so the activity deactivates, requeries and
        // closes it along with its own states.
        startManagingCursor(c);
        
        // Define simple cursor adapter for database access on the gui
        adapter =  new SimpleCursorAdapter(this, R.layout.timetables_listitem, c, new String[]{"_id"}, new int[] { R.id.text });
        adapter.setViewBinder(viewbinder);
        lv.setAdapter(adapter);

        // GUI-Event Listeners
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
        	public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) 
        	{  
        		// A plain tap opens the same context menu as a long-press, so every timetable
        		// action starts from onContextItemSelected with the row's menu info.
        		arg0.showContextMenuForChild(arg1);
        	}
        });
    }




    // Creates the actionbar-menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_add, menu);
    	// The add action is inflated first, then the call is passed to the superclass, whose
    	// result is returned.
    	return super.onCreateOptionsMenu(menu);
    }
    
    
    // Listener for actionbar-actions
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// Stays true for the items handled here; any other item's result comes from the
    	// superclass.
    	boolean result = true;
        switch (item.getItemId()) 
        {
        case R.id.action_add:						// Start dialog for adding a new timetable
            startAddTimetableDialog();
            break;
            
        // The home/up button simply closes this activity.
        case android.R.id.home:
        	finish();
        	break;
            
        default:
         	result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    
    // Delete the timetable with the given ID
    private void deleteTimetable(long rowID)
    {
    	// Tracks whether the active timetable still exists after the deletion; if it is gone,
    	// another timetable has to be activated.
    	boolean activeTimetableExists = false;

    	// The row is deleted before the list is fetched, so the list below no longer contains it.
    	dataBase.deleteTimetableWithID(rowID);

        // If the currently selected database is deleted, another one has to be selected
    	List<TimetableObject> listOfTimetables = dataBase.getListOfTimetables();
    	
		// Example: the active id is 3 and timetable 3 is deleted, leaving ids [1, 5]; the flag
		// stays false and timetable 1 is activated. If no timetables remain, nothing is activated
		// and the active id is left unchanged.
		for (TimetableObject t : listOfTimetables)
		{
			if (t.getID() == settings_currentDatabase)
			{
				activeTimetableExists = true;
				break;
			}
		}
		
		// Activate the first one in the list
		if (!activeTimetableExists && !listOfTimetables.isEmpty())
			activateTimetable(listOfTimetables.get(0).getID());

    	// Update gui with a cursor which queries the new database
    	c.requery();
    	// If activateTimetable ran above, the cursor has already been requeried once; this pass
    	// covers the case where the deleted timetable was not active.
    	dataHasChanged();
    }
    
    
    
    // Creates a new timetable with the given name
	private void createTimetable(String name)
	{
		// The new row becomes visible only after the requery below.
		dataBase.createTimetableWithAllTables(name);
		
		c.requery();
		dataHasChanged();
	}
    
    
    
    // Show dialog if it is OK to delete the timetable with the given id
    private void startDeleteWarningDialog(final long rowID, String title)
    {
		// The title is the selected timetable's name; the whole timetable is deleted only when the
		// user confirms.
		AlertDialog.Builder 	builder = new AlertDialog.Builder(this);
		
		builder.setTitle(title).setMessage(getString(R.string.delete_message_warning))
			.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() 
			{
					public void onClick(DialogInterface dialog, int  id) 
					{
						deleteTimetable(rowID);
					}
			}
			)
			.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() 
			{
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.cancel();
					}
			}
			);
		
		// Show the AlertDialog
		AlertDialog alert = builder.create();
		alert.show();
    }
    
    
    // Warn user that data will be overwritten in target timetable
    private void startCopyWarningDialog(String toName, long fromID, long toID, int copyMode, boolean copySubjects, boolean copyExams, boolean copyExercises, boolean copyNotes, boolean copyTimeintervals, boolean copyFreedays, boolean copyCancellations)
    {
    	// Check if target timetable contains any data           
        DbAdapter readableDataBase = new DbAdapter(this);
        // A separate read-only connection is used for this check and closed before any dialog
        // appears, so it is not held open while the user decides.
        readableDataBase.openReadable();
        boolean dataWillBeDeleted = readableDataBase.isDataPresent(toID, copySubjects, copyExercises, copyExams, copyNotes, copyTimeintervals, copyFreedays, copyCancellations);
        readableDataBase.close();
    	
	   	// Only warn if there is data in the target timetable
	   	if (!dataWillBeDeleted)
	   	{
			// If the target holds no data in the chosen categories, the copy runs at once without
			// a prompt.
			copyData(fromID, toID, copyMode, copySubjects, copyExams, copyExercises, copyNotes, copyTimeintervals, copyFreedays, copyCancellations);
	   	}
	   	else
	   	{
			// Show warning-dialog
	    	String message;
	    	message = getResources().getString(R.string.copy_overwrite_warning);
	    	// The $TIMETABLE placeholder in the warning text is replaced with the target
	    	// timetable's name.
	    	message = message.replace("$TIMETABLE", toName);

			AlertDialog.Builder 	builder = new AlertDialog.Builder(this);
			
			builder.setTitle(R.string.copy_data).setMessage(message)
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() 
				{
						public void onClick(DialogInterface dialog, int  id) 
						{
							// The anonymous listener captures the method parameters, so they must
							// stay effectively final; none of them may be reassigned in this
							// method.
							copyData(fromID, toID, copyMode, copySubjects, copyExams, copyExercises, copyNotes, copyTimeintervals, copyFreedays, copyCancellations);
						}
				}
				)
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() 
				{
						public void onClick(DialogInterface dialog, int id) 
						{
							dialog.cancel();
						}
				}
				);
			// and show the AlertDialog
			AlertDialog alert = builder.create();
			alert.show();
		}
    }
    

	
	
	private void startAddTimetableDialog() 
    {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle(R.string.new_timetable);
    	
        // Get design elements from layout
    	LayoutInflater 	alertInflater 	= (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout 	view 			= (LinearLayout)alertInflater.inflate(R.layout.dialog_create_timetable, null);
        // The design is applied to the inflated view before the builder shows it.
        DesignUtils.modifyDesignOfPopup(view, settings_selectedDesign);
        final EditText 	input 			= (EditText)view.findViewById(R.id.editText);
    	
    	// Selection Listener
    	alert.setView(view);
    	alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
    	{
        	public void onClick(DialogInterface dialog, int whichButton) 
        	{
        		// An empty name is ignored and the dialog closes without a message; a name made
        		// only of spaces is not empty and is accepted.
        		if (!input.getText().toString().equals(""))
            	{
        			createTimetable(input.getText().toString());
            	}
	    	}			
    	});

    	alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
    	{
	    	public void onClick(DialogInterface dialog, int whichButton) 
	    	{
	    		dialog.cancel();
	    	}
		});

    	alert.show();
    }
    

    // Activity is fully ended
    @Override
    protected void onDestroy()
    {
    	// The shared connection is closed here, after the superclass has finished its own
    	// teardown; the managed cursor c is handled by the activity.
    	super.onDestroy();
    	dataBase.close();
    }

/*##########################################################################################################################################*
 *#                                                               Context-Menu                                                             *#
 *##########################################################################################################################################*/
    
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
    	// Only the timetable list inflates the timetable menu, so context menus for other views
    	// stay as the superclass built them.
    	if (v.getId()==R.id.timetables_list)
    	{
    		MenuInflater inflater = getMenuInflater();
    	    inflater.inflate(R.menu.menu_timetables_context, menu);
    	}
    }
    
    
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
    	// Stays true for the timetable actions; any other item is passed to the superclass.
    	boolean returnResult = true;

    	// The given timetable which gets edited
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // Because the list uses a cursor adapter, info.id is the row's _id, which is the
        // timetable's database id.
        long selectedTimetableID = info.id;
        // getChildAt takes an index among the visible children, not an adapter position. Example:
        // a row at position 12 with first visible position 10 is child 2.
        int viewPosition = info.position - lv.getFirstVisiblePosition();
        TextView tv = (TextView)lv.getChildAt(viewPosition).findViewById(R.id.text);
        // The name is read from the row's displayed text rather than from the database.
        String selectedTimetableName = tv.getText().toString();
        
        switch (item.getItemId()) 
    	{
	    	case R.id.activate:
	    		activateTimetable(selectedTimetableID);
	    		break;
	    		
	    	case R.id.copy:
	    		startCopyDialog(selectedTimetableID, selectedTimetableName);
	    		break;
	    		
	    	case R.id.rename:
	    		renameTimetableDialog(selectedTimetableID, selectedTimetableName);
	    		break;
	    		
	    	case R.id.delete_selected:
	    		
	    		// Clears only the chosen kinds of data and keeps the timetable itself.
	    		startDeleteSelectedDataDialog(selectedTimetableID, selectedTimetableName);
	    		break;
	    		
	    	case R.id.delete_all:
	    		// Deletes the whole timetable after the user confirms.
	    		startDeleteWarningDialog(selectedTimetableID, selectedTimetableName);
	    		break;
	    		
	        default:
	        	returnResult = super.onContextItemSelected(item);
    	}
    	
      	return returnResult;
    }
    
    
    // Select elements to delete from the given timetable
    private void startDeleteSelectedDataDialog(final long timetableID, String timetableName)
    {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle(R.string.delete_data);

        // Get design elements from layout
    	LayoutInflater 	mInflater	= (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	ScrollView 		view 		= (ScrollView)mInflater.inflate(R.layout.dialog_timetable_delete, null);
    	
    	DesignUtils.modifyDesignOfPopup(view, settings_selectedDesign);
    	
        TextView tvDataToDelete 	= (TextView)view.findViewById(R.id.tv_data_to_delete);
        
    	// The hint comes from the layout's own text; $TIMETABLE is replaced with the timetable
    	// name and the result is upper-cased.
    	String deleteHint = tvDataToDelete.getText().toString();
    	deleteHint = deleteHint.replace("$TIMETABLE",timetableName);
    	deleteHint = deleteHint.toUpperCase();
    	tvDataToDelete.setText(deleteHint);
    	
        final CheckBox 	cbSubjects 	= (CheckBox) view.findViewById(R.id.cb_subjects);
        final CheckBox 	cbExams 	= (CheckBox) view.findViewById(R.id.cb_exams);
        final CheckBox 	cbExercises = (CheckBox) view.findViewById(R.id.cb_exercises);
        final CheckBox 	cbNotes 	= (CheckBox) view.findViewById(R.id.cb_notes);
        final CheckBox 	cbTimeintervals = (CheckBox) view.findViewById(R.id.cb_timeintervals);
        final CheckBox 	cbFreedays 	= (CheckBox) view.findViewById(R.id.cb_freedays);
        final CheckBox 	cbCancellations = (CheckBox) view.findViewById(R.id.cb_cancellations);
        final CheckBox 	cbNotifications = (CheckBox) view.findViewById(R.id.cb_notifications);

    	// Selection Listener
    	alert.setView(view);
    	alert.setCancelable(true);

    	alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
    	{
        	public void onClick(DialogInterface dialog, int whichButton) 
        	{
        		// Checkbox states are read when OK is pressed, not when the dialog is built.
        		deleteSelectedData(timetableID, 
        				           cbSubjects.isChecked(), 
        				           cbExams.isChecked(), 
        				           cbExercises.isChecked(), 
        				           cbNotes.isChecked(), 
        				           cbTimeintervals.isChecked(), 
        				           cbFreedays.isChecked(), 
        				           cbCancellations.isChecked(), 
        				           cbNotifications.isChecked());
	    	}			
    	});

    	alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
    	{
	    	public void onClick(DialogInterface dialog, int whichButton) 
	    	{
	    		dialog.cancel();
	    	}
		});

    	alert.show();
    }
    

    // Delete selected data from the given timetable
    private void deleteSelectedData(long timetableID,
    		                        boolean deleteSubjects, 
    		                        boolean deleteExams, 
    		                        boolean deleteExercises, 
    		                        boolean deleteNotes, 
    		                        boolean deleteTimeintervals, 
    		                        boolean deleteFreedays, 
    		                        boolean deleteCancellations, 
    		                        boolean deleteNotifications)
    {
		boolean dataDeleted;            
        // Uses its own writable connection, opened and closed around the one clearTables call; the
        // false second argument is passed as it stands.
        DbAdapter writableDataBase = new DbAdapter(this);
        writableDataBase.open();
        dataDeleted = writableDataBase.clearTables(timetableID, false, deleteSubjects, deleteExams, deleteExercises, deleteNotes, deleteTimeintervals, deleteFreedays, deleteCancellations, deleteNotifications);
        writableDataBase.close();
        
		// Only dataHasChanged is called here; the timetable cursor c is not requeried.
		dataHasChanged();

		// The boolean from clearTables decides which toast appears: success, or that nothing was
		// deleted.
		if (dataDeleted)
		    Toast.makeText(this, R.string.successful_deleted, Toast.LENGTH_SHORT).show(); 
		else
		    Toast.makeText(this, R.string.no_data_deleted, Toast.LENGTH_SHORT).show(); 
    }
    
    
    // Copy data from one to another timetable
    private void startCopyDialog(final long fromID, final String fromName)
    {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle(R.string.copy_data);

        // Get design elements from layout
    	LayoutInflater 	mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	ScrollView 		view = (ScrollView)mInflater.inflate(R.layout.dialog_timetable_copy, null);

    	DesignUtils.modifyDesignOfPopup(view, settings_selectedDesign);

        final CheckBox 	cbSubjects = (CheckBox) view.findViewById(R.id.cb_subjects);
        final CheckBox 	cbExams = (CheckBox) view.findViewById(R.id.cb_exams);
        final CheckBox 	cbExercises = (CheckBox) view.findViewById(R.id.cb_exercises);
        final CheckBox 	cbNotes = (CheckBox) view.findViewById(R.id.cb_notes);
        final CheckBox 	cbTimeintervals = (CheckBox) view.findViewById(R.id.cb_timeintervals);
        final CheckBox 	cbFreedays = (CheckBox) view.findViewById(R.id.cb_freedays);
        final CheckBox 	cbCancellations = (CheckBox) view.findViewById(R.id.cb_cancellations);

        DbAdapter readableDataBase = new DbAdapter(this);
        readableDataBase.openReadable();
        // This list fixes the order of both spinners, so a spinner position doubles as an index
        // into listOfTimetables when OK is pressed.
        final List<TimetableObject> listOfTimetables = readableDataBase.getListOfTimetables();
        readableDataBase.close();
        
        // Stays 0 if fromID is not found, so both spinners then start on the first timetable.
        int fromTimetableIndex = 0;
    	final String[] listOfTimetableNames = new String[listOfTimetables.size()];
        for (int i=0; i<listOfTimetables.size(); i++)
        {
        	listOfTimetableNames[i] = listOfTimetables.get(i).getName();
        	
        	// Example: ids [4, 7, 9] with fromID 7 give fromTimetableIndex 1, so both spinners
        	// start on the second name.
        	if (listOfTimetables.get(i).getID() == fromID)
        	{
        		fromTimetableIndex = i;
        	}
        }
        
        // Initialize spinners
      	final Spinner spinnerCopyDataFrom = (Spinner) view.findViewById(R.id.spinner_copy_data_from);
    	ArrayAdapter<CharSequence> adapter1 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, listOfTimetableNames );
    	adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinnerCopyDataFrom.setAdapter(adapter1);
    	spinnerCopyDataFrom.setSelection(fromTimetableIndex);
    	
      	final Spinner spinnerCopyDataTo = (Spinner) view.findViewById(R.id.spinner_copy_data_to);
    	ArrayAdapter<CharSequence> adapterTo = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, listOfTimetableNames );
    	adapterTo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinnerCopyDataTo.setAdapter(adapterTo);
    	// The target spinner also starts on the source timetable; if the user leaves it there,
    	// copyData rejects the copy because both ids are equal.
    	spinnerCopyDataTo.setSelection(fromTimetableIndex);
    	
      	// Only the selected position of this spinner is used; it is passed on unchanged as
      	// copyMode.
      	final Spinner spinnerCopyMode = (Spinner) view.findViewById(R.id.spinner_mode);

    	// Selection Listener
    	alert.setView(view);
    	alert.setCancelable(true);

    	alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
    	{
        	public void onClick(DialogInterface dialog, int whichButton) 
        	{
        		// Spinner positions are turned into timetable ids at click time, through the list
        		// captured when the dialog was built.
        		startCopyWarningDialog(listOfTimetableNames[spinnerCopyDataTo.getSelectedItemPosition()],
        				               listOfTimetables.get(spinnerCopyDataFrom.getSelectedItemPosition()).getID(), 
        				               listOfTimetables.get(spinnerCopyDataTo.getSelectedItemPosition()).getID(),
        				               spinnerCopyMode.getSelectedItemPosition(), 
        				               cbSubjects.isChecked(), 
        				               cbExams.isChecked(), 
        				               cbExercises.isChecked(), 
        				               cbNotes.isChecked(), 
        				               cbTimeintervals.isChecked(), 
        				               cbFreedays.isChecked(), 
        				               cbCancellations.isChecked());
	    	}			
    	});

    	alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
    	{
	    	public void onClick(DialogInterface dialog, int whichButton) 
	    	{
	    		dialog.cancel();
	    	}
		});

    	alert.show();
    }
    

    // Copy tables between timetables
    private void copyData(long fromID,
    		              long toID,
    		              int copyMode,
    		              boolean copySubjects, 
    		              boolean copyExams, 
    		              boolean copyExercises, 
    		              boolean copyNotes, 
    		              boolean copyTimeintervals, 
    		              boolean copyFreedays, 
    		              boolean copyCancellations)
    {
    	// Check if copy is even possible
    	if ((fromID == toID) ||
    		(!copySubjects && !copyExams && !copyExercises && !copyNotes && !copyTimeintervals && !copyFreedays && !copyCancellations))
    	{
    	    // The copy is refused when the source and target ids are equal or no category is
    	    // ticked; this test runs only after the overwrite check and any warning dialog.
    	    Toast.makeText(this, R.string.no_data_copied, Toast.LENGTH_SHORT).show(); 
    		return;
    	}

		// Copy
        DbAdapter writableDataBase = new DbAdapter(this);
        
        writableDataBase.open();
        // Runs on a short-lived writable connection that is closed right after the copy.
        writableDataBase.copyTables(fromID, toID, copyMode, copySubjects, copyExams, copyExercises, copyNotes, copyTimeintervals, copyFreedays, copyCancellations);
        writableDataBase.close();
        
		// The timetable rows are unchanged by a copy, so c is not requeried here.
		dataHasChanged();
		
	    Toast.makeText(this, R.string.data_copied, Toast.LENGTH_SHORT).show(); 
    }
    


    // Rename timetable
    private void renameTimetableDialog(final long timetableIndexToRename, String oldName)
    {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle(getResources().getString(R.string.rename));

        // Get design elements from layout
    	LayoutInflater 	alertInflater 	= (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout 	view 			= (LinearLayout)alertInflater.inflate(R.layout.dialog_rename, null);

        DesignUtils.modifyDesignOfPopup(view, settings_selectedDesign);
        
    	final EditText input = (EditText)view.findViewById(R.id.editText);
    	// The field is prefilled with the current name, so pressing OK without an edit writes the
    	// same name back.
    	input.setText(oldName);
    	
    	// Selection Listener
    	alert.setView(view);
    	alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
    	{
        	public void onClick(DialogInterface dialog, int whichButton) 
        	{
        		// An empty name is ignored and the timetable keeps its old name.
        		if (!input.getText().toString().equals(""))
            	{
        			renameTimetable(timetableIndexToRename, input.getText().toString());
            	}
        	}			
    	});

    	alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
    	{
	    	public void onClick(DialogInterface dialog, int whichButton) 
	    	{
	    		dialog.cancel();
	    	}
		});

    	alert.show();
    }
    
    

    // Rename timetable
    private void renameTimetable(long timetableIndexToRename, String newName)
    {
    	// Runs on the shared connection; the list shows the new name only after the requery below.
    	dataBase.updateTimetable(timetableIndexToRename, newName);
    	
    	c.requery();
		dataHasChanged();
    }
    
    // Activate timetable
    private void activateTimetable(long timetableID)
    {
    	// Changing the activated timetable
    	settings_currentDatabase = (int) timetableID;

    	// Saving active database to the preferences
		SharedPreferences 			pref 	= getSharedPreferences("prefs", MODE_PRIVATE);
		// settings_currentDatabase was set just before this from the long id cast to int, and that
		// int is what gets stored.
		SharedPreferences.Editor 	spe 	= pref.edit();
		spe.putInt("KEY_ACTIVE_DATABASE", settings_currentDatabase);
		// commit() writes synchronously, so the preference is saved before the list is requeried;
		// its boolean result is not checked.
		spe.commit();

    	// The requery makes the view binder redraw every row, so the tint moves to the newly
    	// active timetable.
    	c.requery();
		dataHasChanged();
    }
}
