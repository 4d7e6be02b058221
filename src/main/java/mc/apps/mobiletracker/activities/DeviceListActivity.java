/*
 * Lists all stored devices and lets the user add, edit and delete them. Each onResume closes the
 * old cursor and builds a new DeviceCursorAdapter over fetchDevices, so changes made in the insert
 * and edit screens show on return. A long press opens a context menu. The chosen row's tableId
 * text is stored in FdeviceIdSelectByContextMenu, then either passed to DeviceEditActivity or,
 * after a confirmation dialog, read by deleteADevice. Both delete paths change the database at
 * once, then refresh the cursor and close a progress dialog about three seconds later.
 */
package mc.apps.mobiletracker.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import mc.apps.mobiletracker.R;
import mc.apps.mobiletracker.adapters.DeviceCursorAdapter;
import mc.apps.mobiletracker.applications.MobileTrackerApplication;
import mc.apps.mobiletracker.databases.DeviceMetaData;
import mc.apps.mobiletracker.databases.MobileTrackerDB;

public class DeviceListActivity extends ListActivity{
	
	private SharedPreferences prefs = null;
	private DeviceCursorAdapter cursorAdapter = null;
	/**
	 * Id of the row chosen from the context menu, set in onContextItemSelected and read later by
	 * deleteADevice from the dialog callback.
	 */
	private CharSequence FdeviceIdSelectByContextMenu;
	/*list view child id*/
	private static final int[] CHILD_VIEW_IDS = new int[] {R.id.tableId, R.id.showName, R.id.gnatIpAddress, 
														   R.id.gnatPort, R.id.centralCode, R.id.deviceCode, R.id.phoneNumber};	
	private MobileTrackerDB mtDb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Read in onResume for the central code shown by the adapter.
		prefs = this.getSharedPreferences("mobile_tracker_preferences", MODE_PRIVATE);
		
		mtDb = ((MobileTrackerApplication)this.getApplication()).getDatabase();		
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();		
	    // The adapter and cursor are rebuilt on every resume, so devices added or edited in other
	    // activities appear on return; the previous cursor is closed.
	    if (cursorAdapter != null)
	    	cursorAdapter.getCursor().close();
	    cursorAdapter = new DeviceCursorAdapter(this,
	    										R.layout.device_list_detail2,
	    										mtDb.fetchDevices(),
	    		                                DeviceMetaData.COLUMNS,
	                                            DeviceListActivity.CHILD_VIEW_IDS);
	    // When the "central_code" preference is absent the adapter gets the literal "nessun
	    // codice".
	    cursorAdapter.setCentralCode(prefs.getString("central_code", "nessun codice"));
	    getListView().setAdapter(cursorAdapter);
		getListView().setCacheColorHint(Color.WHITE);
		
	    // Plain clicks on a row do nothing; actions are reached only through the long-press
	    // context menu.
	    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}
		});
		
	    // Returning false leaves the long press unconsumed, so the list goes on to open the
	    // context menu built by the listener below.
	    getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {				
				registerForContextMenu(v);
				return false;
			}
		});
	    
	    getListView().setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
	    {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				/*we get the current selected row*/
				AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;				
				// The menu title is the device name read from the pressed row's showName view.
				TextView txtShowName =  (TextView) adapterMenuInfo.targetView.findViewById(R.id.showName);
				CharSequence txtShowNameData = txtShowName.getText();
				
				// These ids are the ones onContextItemSelected switches on; a different id falls
				// through to the superclass.
				menu.add(0, R.id.modifyChild, 1, "Modifica");
				menu.add(0, R.id.deleteChild, 2, "Cancella");
				menu.setHeaderTitle(txtShowNameData.toString() );
			}

	      });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.device_list_activity, menu);
		return true;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		/*we get the current selected row*/
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		View selectedView=adapterMenuInfo.targetView;
		
		/*we get the device name*/
		TextView txtShowName =  (TextView) selectedView.findViewById(R.id.showName);
		CharSequence txtShowNameData = txtShowName.getText();
		
		/*we get the selected device id*/
		TextView txtTableIdToDelete =  (TextView) selectedView.findViewById(R.id.tableId);
		// Stored in the field instead of a local because the delete runs later from the dialog's
		// Yes button.
		FdeviceIdSelectByContextMenu = txtTableIdToDelete.getText();
		
		boolean returnValue = true;
		switch (item.getItemId()) 
		{
			case R.id.modifyChild:
				Intent intentModify = new Intent(DeviceListActivity.this,DeviceEditActivity.class);
				intentModify.putExtra("DeviceIdSelected", FdeviceIdSelectByContextMenu.toString());
				startActivity(intentModify);
				break;
				
			case R.id.deleteChild:
				/*alert dialog in order to decide if remove or not*/	
				String rString = getResources().getString(R.string.dlgRemoveDeviceMessage);
		        // The resource text has its "XXX" placeholder replaced by the device name. For
		        // example, "Delete XXX?" with name "Car" becomes "Delete Car?".
		        String textVisualized= rString.replace("XXX", txtShowNameData.toString());
		        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle(R.string.dlgAlertTitle);
				dialogBuilder.setMessage(textVisualized);
				dialogBuilder.setIcon(R.drawable.ic_dialog_trash);
				dialogBuilder.setPositiveButton(R.string.txtYes, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int whichButton) {
							// Deletes the row whose id was stored in FdeviceIdSelectByContextMenu
							// when this menu item was chosen.
							deleteADevice();
						}
					});	
				dialogBuilder.setNegativeButton(R.string.txtNo, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				AlertDialog dialog = dialogBuilder.create();
		        dialog.show();
				
				break;
				
			default:
				returnValue = super.onContextItemSelected(item);
				break;
		}
		
		return returnValue;
	} 
	
	/**
	 * Fires when user presses a menu button
	 **/
	@Override
	public boolean onOptionsItemSelected(MenuItem item)  
	{
	  // Add opens the insert screen. Delete all asks for confirmation before calling
	  // deleteAllDevices.
	  switch (item.getItemId())
	  {
	  case R.id.addGnatConfig:	
		 
		 Intent intent = new Intent(this.getApplicationContext(), DeviceInsertActivity.class);
	     startActivity(intent);
	    return true;
	    
	  case R.id.deleteAll:	
		 /*alert dialog in order to decide if remove all or not*/
		 String rString = getResources().getString(R.string.dlgRemoveAllDeviceMessage);
		 AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		 dialogBuilder.setMessage(rString);
		 dialogBuilder.setTitle(R.string.dlgAlertTitle);
		 dialogBuilder.setIcon(R.drawable.ic_dialog_trash);
		 dialogBuilder.setPositiveButton(R.string.txtYes, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) {
					deleteAllDevices();
				}
			});	
		 dialogBuilder.setNegativeButton(R.string.txtNo, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		 });
		 AlertDialog dialog = dialogBuilder.create();
		 dialog.show();
	     return true;
	  }
	   
	  // Every other menu item is also reported as handled.
	  return true;
	} 
	
	/**
	 * The row is deleted right away, before the delay. The Timer thread then waits 3000 ms and
	 * posts to a Handler made on the UI thread, which requeries the list cursor and dismisses the
	 * dialog. t.cancel ends the timer thread after this single run.
	 */
	private void deleteADevice()
	{
		final Timer t = new Timer();
		final Handler handler  = new Handler();
		final ProgressDialog progressDlg = ProgressDialog.show(this, "", getResources().getString(R.string.dlgPerformingDelete));
		TimerTask dismissTimerTask = new TimerTask(){
	    	@Override
		    public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {  
						// The requery refreshes the current adapter's cursor so the deleted row
						// leaves the list.
						cursorAdapter.getCursor().requery();
						progressDlg.dismiss();
					}
				});					
				t.cancel();
			}
		};
		MobileTrackerDB mtDb = ((MobileTrackerApplication)DeviceListActivity.this.getApplication()).getDatabase();
		mtDb.deleteADevice(FdeviceIdSelectByContextMenu.toString());
		t.schedule(dismissTimerTask, 3000);
	}
	
	/**
	 * Works like deleteADevice: all devices are removed at once, and after 3000 ms the cursor is
	 * requeried and the dialog dismissed on the UI thread.
	 */
	private void deleteAllDevices()
	{
		final Timer t = new Timer();
		final Handler handler  = new Handler();
		final ProgressDialog progressDlg = ProgressDialog.show(this, "", getResources().getString(R.string.dlgPerformingDelete));
		TimerTask dismissTimerTask = new TimerTask(){
	    	@Override
		    public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {  
						cursorAdapter.getCursor().requery();
						progressDlg.dismiss();
					}
				});					
				t.cancel();
			}
		};
		
		MobileTrackerDB mtDb = ((MobileTrackerApplication)DeviceListActivity.this.getApplication()).getDatabase();
		mtDb.deleteAllDevice();
		t.schedule(dismissTimerTask, 3000);
	}
}
