/*
 * Lists devices from the local database and switches a device's active state when its row is
 * tapped. onCreate gets the preferences and the application's database; each onResume closes the
 * previous cursor, builds a new UserDeviceCursorAdapter over fetchDevices with the central code
 * from preferences, and installs the click listener. A tap reads the row's id and checked state,
 * flips activation in the database and clears the followed device if it was the one deactivated.
 * One second later a timer requeries the cursor on the main thread and closes the progress dialog.
 */
package mc.apps.mobiletracker.activities;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import mc.apps.mobiletracker.R;
import mc.apps.mobiletracker.adapters.UserDeviceCursorAdapter;
import mc.apps.mobiletracker.applications.MobileTrackerApplication;
import mc.apps.mobiletracker.databases.DeviceMetaData;
import mc.apps.mobiletracker.databases.MobileTrackerDB;

@SuppressLint("UseSparseArrays")
public class UserDeviceListActivity extends ListActivity {

	/************************************************ CLASS CONSTANTS *************************************************/
	
	private static final int[] CHILD_VIEW_IDS =
			new int[] {R.id.tableId, R.id.showName, R.id.gnatIpAddress, R.id.gnatPort, R.id.centralCode, R.id.deviceCode, R.id.phoneNumber};
	
	/************************************************ CLASS FIELDS*****************************************************/
	
	private SharedPreferences prefs = null;
	
	private UserDeviceCursorAdapter cursorAdapter = null;
	
	private MobileTrackerDB mtDb;
	
	
	
	/*******************************************METHODS *************************************************************/	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = 
				getSharedPreferences("mobile_tracker_preferences", 
						MODE_PRIVATE);
		
		mtDb = ((MobileTrackerApplication)getApplication()).getDatabase();
			
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The old cursor is closed before the adapter is replaced, so each resume leaves only the
		// newest cursor open.
		if (cursorAdapter != null)
			cursorAdapter.getCursor().close();
		cursorAdapter = new UserDeviceCursorAdapter(this, R.layout.device_list_row, mtDb.fetchDevices(),
				DeviceMetaData.COLUMNS, CHILD_VIEW_IDS);
		// Falls back to the text nessun codice when no central code has been saved.
		cursorAdapter.setCentralCode(prefs.getString("central_code", "nessun codice"));
		getListView().setAdapter(cursorAdapter);
		getListView().setCacheColorHint(Color.WHITE);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				setActiveDevice(arg1);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	
	/**
	 * Flips the tapped device between active and inactive, then refreshes the list after a
	 * one-second delay behind a progress dialog.
	 */
	private void setActiveDevice(final View v) {
    	
    	
        Timer t = new Timer();
        // Created on the UI thread, so the runnable it receives runs there; the TimerTask itself
        // runs on the timer's own thread and must not touch views directly.
        final Handler handler = new Handler();
        final ProgressDialog progressDlg = ProgressDialog.show(this,
        		"",
            		getResources().getString(R.string.dlgPerformingSave));
        
        TimerTask reloadTimerTask = new TimerTask() {
            public void run() {
              // post a runnable to the handler
              handler.post(new Runnable() {
                public void run() {
                	
                	cursorAdapter.getCursor().requery();                	
                	progressDlg.dismiss();
                  
                }
              });
              // Cancelling after the single run ends the timer's background thread.
              t.cancel();
            }
          };
    	
		
		// stuff for list view:
		TextView txtId = (TextView) v.findViewById(R.id.tableId);
		// The row's id view holds the database id; Integer.parseInt below throws if that text is
		// not a number.
		CharSequence txtIdData = txtId.getText(); 
		
		CheckedTextView showName = (CheckedTextView) v.findViewById(R.id.checkedTextView);
		
		//prendo l'istanza corrente del DB
		MobileTrackerDB db = ((MobileTrackerApplication)getApplication()).getDatabase();

		//se sono checkato allora vuol dire che il device da attivare è già attivo per cui me ne accorgo e lo faccio disattivare
		if(showName.isChecked()) {
			
			// A checked row is one that is already active, so tapping it deactivates the device.
			db.deActiveADevice(Integer.parseInt(txtIdData.toString()));
			
			//MA SE STAVO FOLLOWANDO, STOP!!!!
			if(((MobileTrackerApplication)getApplication()).getFollowed() != null && 
					((MobileTrackerApplication)getApplication()).getFollowed().getId() == Integer.parseInt(txtIdData.toString())) {
				((MobileTrackerApplication)getApplication()).setFollowed(null);
			}
		}
		else {
			// An unchecked row is inactive, so tapping it activates the device.
			db.activeADevice(Integer.parseInt(txtIdData.toString()));
		}
		
		// For example, a tap at time T calls requery and closes the dialog at about T plus 1000
		// ms.
		t.schedule(reloadTimerTask, 1000);

		
	}
	
	
}
