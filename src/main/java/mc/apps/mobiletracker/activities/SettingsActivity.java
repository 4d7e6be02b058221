/*
 * Shows the app's settings as an eight-row list and edits each row through its own dialog, saving
 * to SharedPreferences. Each time the screen resumes, onResume rebuilds the parallel label and
 * value arrays from preferences and the device table, then attaches a fresh adapter. A row click
 * matches the clicked item's text against the label strings and opens the matching dialog, except
 * the device row, which starts DeviceListActivity. Each dialog checks its input, commits the
 * preference, writes the new text into the matching mSettingsValues slot and tells the adapter to
 * redraw. On dismiss it removes itself so the next showDialog rebuilds it from current
 * preferences. Pocket-mode activation takes two dialogs that pass the target value through
 * mPocketModeValue.
 */
package mc.apps.mobiletracker.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import mc.apps.mobiletracker.R;
import mc.apps.mobiletracker.adapters.SettingArrayAdapter;
import mc.apps.mobiletracker.applications.MobileTrackerApplication;
import mc.apps.mobiletracker.classes.UtilsClass;
import mc.apps.mobiletracker.databases.MobileTrackerDB;

/**
 * Activity to show and set application settings
 */
public class SettingsActivity extends ListActivity {

	/**
	 * Opened once in onCreate; every row value and every dialog's starting text is read from this
	 * store.
	 */
	private SharedPreferences mPrefs;
	/**
	 * A single editor is reused by every dialog; each save puts its keys and then calls commit, so
	 * the next read through mPrefs sees the new value at once.
	 */
	private SharedPreferences.Editor mEditor;
	
	/**
	 * Row captions indexed by a fixed row position (0 router, 1 central code, 2 tablet, 3 device
	 * list, 4 web service, 5 pocket mode, 6 interval, 7 IMEI); the size of 8 must match the number
	 * of rows onResume fills.
	 */
	private String[] mSettingsLabels = new String[8];
	/**
	 * Row texts at the same indices as mSettingsLabels; dialogs overwrite a single slot and call
	 * notifyDataSetChanged instead of rebuilding the adapter.
	 */
	private String[] mSettingsValues = new String[8];
	
	/**
	 * Replaced on every onResume, so dialog handlers always notify the adapter that is currently
	 * attached to the list.
	 */
	private ArrayAdapter<String> mAdapter;
	// database
	private MobileTrackerDB mtDb;
	
	/**
	 * Target pocket-mode text chosen when the pocket-mode dialog is built: the opposite of the
	 * stored value. The confirmation dialog later reads it to commit the activation.
	 */
	private String mPocketModeValue;

	/**
	 * Ids passed to showDialog, onCreateDialog and removeDialog; each case in onCreateDialog is
	 * keyed by one of them.
	 */
	static final int DIALOG_SET_GPRS_ROUTER = 1;
	static final int DIALOG_SET_CENTRAL_CODE = 2;
	static final int DIALOG_SET_TABLET_CODE = 3;
	static final int DIALOG_SET_LOGIN_WEBSERVICE_ADDRESS = 4;
	static final int DIALOG_SET_POCKET_MODE = 6;
	static final int DIALOG_SET_INTERVAL = 7;
	
	/**
	 * Shown only from the pocket-mode dialog's Yes button, and only when that choice would turn
	 * pocket mode on.
	 */
	static final int DIALOG_CONFIRM_POCKET_MODE = 8;
	static final int DIALOG_SET_IMEI = 9;
	
	/**
	 * Choices in minutes, in the order the interval dialog lists them; a tapped row position
	 * indexes this array directly, so the list and the array must stay in the same order.
	 */
	static final int[] INTERVALS = { 5, 15, 30, 60 };

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only opens the preferences and gets the shared database; the list itself is built in
		// onResume so that it reflects changes made elsewhere.
		super.onCreate(savedInstanceState);

		// shared preferences
		mPrefs = getSharedPreferences("mobile_tracker_preferences", MODE_PRIVATE);
		// The preference file is private to the app and is opened under the name used for every
		// key read and written below.
		mEditor = mPrefs.edit();
		// database
		mtDb = ((MobileTrackerApplication) getApplication()).getDatabase();
	}

	/**
	 * Runs on first display and again on return from DeviceListActivity, which keeps the device
	 * count in row 3 current.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// get device list from db
		Cursor cur = mtDb.fetchDevices();
		
		// Default text for row 3 when the cursor is null or empty; for example, 4 devices instead
		// gives "4 " followed by the msgDeviceCount text.
		String lDeviceCountString = getResources().getString(R.string.msgNoDevices);
		
		if (cur != null && cur.getCount() > 0) {
			 lDeviceCountString = Integer.toString(cur.getCount()) + " " 
					 + getResources().getString(R.string.msgDeviceCount);
		}
		// Only the count is needed, so the cursor is closed right away, and also when it is empty.
		if (cur != null)
			cur.close();
		
		// These captions double as dispatch keys: onListItemClick compares the clicked item's text
		// with these same resources.
		mSettingsLabels[0] = getResources().getString(R.string.settings_gprs_router);
		mSettingsLabels[1] = getResources().getString(R.string.settings_central_code);
		mSettingsLabels[2] = getResources().getString(R.string.settings_tablet_code);
		mSettingsLabels[3] = getResources().getString(R.string.settings_device_list);
		mSettingsLabels[4] = getResources().getString(R.string.settings_login_webservice_address);
		mSettingsLabels[5] = getResources().getString(R.string.settings_pocket_mode);
		mSettingsLabels[6] = getResources().getString(R.string.settings_send_my_position_interval);
		mSettingsLabels[7] = getResources().getString(R.string.settings_imei_code);
		
		// A missing key shows "nd"; with all three keys set, the row reads ip + " : " + central
		// port + " - " + device port.
		mSettingsValues[0] = mPrefs.getString("gnatipaddress", "nd") + 
				" : " + mPrefs.getString("gnatport", "nd") + " - " +
				mPrefs.getString("gnatdeviceport", "nd");
		mSettingsValues[1] = mPrefs.getString("central_code", "nd");
		mSettingsValues[2] = mPrefs.getString("tablet_group", "nd") + 
				" - " + mPrefs.getString("tablet_code", "nd");
		// Filled from the cursor count above rather than from preferences.
		mSettingsValues[3] = lDeviceCountString; 
		mSettingsValues[4] = mPrefs.getString("login_webservice_address", "nd");
		// The stored value is the resource text itself, either active or not active, so it can be
		// shown in the row as is.
		mSettingsValues[5] = mPrefs.getString("pocket_mode", 
				getResources().getString(R.string.txtPocketModeNotActive));
		// The template holds the placeholder "XXX", which is swapped for the stored minutes; with
		// nothing stored, it gets "5".
		String lSettingValue = getResources().getString(R.string.txtSendMyPositionInterval);
		lSettingValue = lSettingValue.replace("XXX", mPrefs.getString(
				"send_my_position_interval", "5" ));
		mSettingsValues[6] = lSettingValue;		
		// Fallback shown when no IMEI has been saved yet.
		mSettingsValues[7] = mPrefs.getString("imei", "000000000000000");
		
		// A new adapter on every resume picks up the freshly filled arrays; SettingArrayAdapter
		// receives both arrays.
		mAdapter = new SettingArrayAdapter(this, mSettingsLabels, mSettingsValues);
		setListAdapter(mAdapter);
	}

	/**
	 * Chooses the action by comparing the clicked item's text, case-insensitively, with each label
	 * resource, so it does not rely on row positions; a text that matches no label does nothing.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The item is cast to String and compared with the label strings below.
		String selectedValue = (String) getListAdapter().getItem(position);

		if (selectedValue.equalsIgnoreCase(getResources().getString(R.string.settings_gprs_router))) {
			showDialog(DIALOG_SET_GPRS_ROUTER);
		} else if (selectedValue.equalsIgnoreCase(getResources().getString(R.string.settings_central_code))) {
			// display a dialog to insert central id code
			showDialog(DIALOG_SET_CENTRAL_CODE);
		} else if (selectedValue.equalsIgnoreCase(getResources().getString(R.string.settings_tablet_code))) {
			// insert tablet code
			showDialog(DIALOG_SET_TABLET_CODE);
		} else if (selectedValue.equalsIgnoreCase(getResources().getString(R.string.settings_device_list))) {
			// display an activity to edit device list
			Intent intent = new Intent(this, DeviceListActivity.class);
			// Device editing happens in a separate activity; the device count refreshes when
			// onResume runs again on return.
			startActivity(intent);
		} else if (selectedValue.equalsIgnoreCase(getResources().getString(R.string.settings_login_webservice_address))) {
			// display a dialog to insert login web service address
			showDialog(DIALOG_SET_LOGIN_WEBSERVICE_ADDRESS);
		} else if (selectedValue.equalsIgnoreCase(getResources().getString(R.string.settings_pocket_mode))) {
			// display a dialog to chose if to activate pocket mode or not
			showDialog(DIALOG_SET_POCKET_MODE);			
		} else if (selectedValue.equalsIgnoreCase(getResources().getString(R.string.settings_send_my_position_interval))) {
			showDialog(DIALOG_SET_INTERVAL);			
		} else if (selectedValue.equalsIgnoreCase(getResources().getString(R.string.settings_imei_code))) {
			showDialog(DIALOG_SET_IMEI);	
		}
	}
	
	/**
	 * Builds every dialog on demand. Each dialog removes itself on dismiss, so the next showDialog
	 * comes back here and fills the fields from the current preferences instead of reusing a
	 * cached dialog with stale text. Ids with no case fall through to the framework default.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater lInflater;
		View lLayout;
		
		// The local inflater, layout and builder variables are shared by all cases; each case
		// assigns them before use.
		switch(id) {
		// Router dialog: three text fields preloaded from the same keys that row 0 shows, with IP
		// and central port required.
		case DIALOG_SET_GPRS_ROUTER:
			// Inflate view from layout
			lInflater = (LayoutInflater) 
				getSystemService(LAYOUT_INFLATER_SERVICE);
			lLayout = lInflater.inflate(R.layout.set_gprs_router_dialog, 
					(ViewGroup) findViewById(R.id.root));
			final EditText edtIp = (EditText) lLayout.findViewById(R.id.edtGprsRouterIp);
			final EditText edtCentralPort = (EditText) lLayout.findViewById(R.id.edtGprsRouterCentralPort);
			final EditText edtDevicePort = (EditText) lLayout.findViewById(R.id.edtGprsRouterDevicePort);
			final Button btnOk = (Button) lLayout.findViewById(R.id.btnOk);
			final Button btnCancel = (Button) lLayout.findViewById(R.id.btnCancel);
			
			// An empty string rather than "nd" is used here, so a field whose key was never saved
			// starts empty.
			edtIp.setText(mPrefs.getString("gnatipaddress", ""));
			edtCentralPort.setText(mPrefs.getString("gnatport", ""));
			edtDevicePort.setText(mPrefs.getString("gnatdeviceport", ""));
			
			AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);
			lBuilder.setTitle(R.string.titleSetGprsRouter);
			lBuilder.setIcon(R.drawable.ic_launcher);
			lBuilder.setView(lLayout);
			
			// remove error message when user types
			edtIp.addTextChangedListener(new TextWatcher() {
			     // Clears the error set by the OK check as soon as the field holds text; emptying
			     // the field does not bring the error back until OK is pressed again.
			     public void onTextChanged(CharSequence s, int start, int before, int count) {
			    	 if (s != null && s.length() > 0) {
			    		 if (edtIp.getError() != null) {
			    			 edtIp.setError(null);
			    		 }
			    	 }
			     }
			     
			     public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			         
		     	 }
			     
			     public void afterTextChanged(Editable s) {
							
			     }
			});
			
			edtCentralPort.addTextChangedListener(new TextWatcher() {
			     public void onTextChanged(CharSequence s, int start, int before, int count) {
			    	 if (s != null && s.length() > 0) {
			    		 if (edtCentralPort.getError() != null) {
			    			 edtCentralPort.setError(null);
			    		 }
			    	 }
			     }
			     
			     public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			         
		     	 }
			     
			     public void afterTextChanged(Editable s) {
							
			     }
			});
			
			// Declared final so the button and dismiss listeners below can dismiss it.
			final AlertDialog gprsRouterSettingDialog = lBuilder.create();
			gprsRouterSettingDialog.setOnDismissListener(
					new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					// Discards the managed dialog so the next request rebuilds it; without this
					// the framework would show the old instance with whatever was last typed.
					removeDialog(DIALOG_SET_GPRS_ROUTER);
				}
			});
			
			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					gprsRouterSettingDialog.dismiss();
				}
			});
			
			// Only one error appears per press because of the else-if: the IP field is checked
			// first, then the central port. The device port is optional and is saved even when
			// empty, in which case row 0 ends in " - ".
			btnOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean valid = true;
					
					// check if ip address field is empty 
					if (edtIp.getText().toString().length() == 0) {
						// Making the field focusable in touch mode lets requestFocus move the
						// cursor there, so the error popup shows next to it.
						edtIp.setFocusableInTouchMode(true);
						edtIp.requestFocus();
						edtIp.setError(getResources().getString(R.string.txtMandatoryField));
						valid = false;
					} else if (edtCentralPort.getText().toString().length() == 0) {
						edtCentralPort.setFocusableInTouchMode(true);
						edtCentralPort.requestFocus();
						edtCentralPort.setError(getResources().getString(R.string.txtMandatoryField));
						valid = false;
					}
					
					// Nothing is written unless both required fields hold text, so a failed check
					// leaves the stored values and row 0 unchanged.
					if (valid) {
						// update settings
						mEditor.putString("gnatipaddress", 
								edtIp.getText().toString());
						mEditor.putString("gnatport", 
								edtCentralPort.getText().toString());
						mEditor.putString("gnatdeviceport", 
								edtDevicePort.getText().toString());	
						// Committing before the re-read below ensures the row is built from the
						// values just saved.
						mEditor.commit();
							
						// Built in the same format as onResume, so the row looks the same whether
						// it was refreshed here or on resume.
						mSettingsValues[0] = mPrefs.getString("gnatipaddress", "nd") + 
								" : " + mPrefs.getString("gnatport", "nd") + " - " +
								mPrefs.getString("gnatdeviceport", "nd");
						
						// close dialog
						gprsRouterSettingDialog.dismiss();
						mAdapter.notifyDataSetChanged();
					}
				}
			});
			
			dialog = gprsRouterSettingDialog; 
			break;
			
		// Central code dialog: one required field preloaded from "central_code"; its text field is
		// looked up by the id edtImeiCode in this layout.
		case DIALOG_SET_CENTRAL_CODE:
			// Inflate view from layout
			lInflater = (LayoutInflater) 
				getSystemService(LAYOUT_INFLATER_SERVICE);
			lLayout = lInflater.inflate(R.layout.set_central_code_dialog, 
					(ViewGroup) findViewById(R.id.root));
			final EditText edtCentralCode = (EditText) lLayout.findViewById(R.id.edtImeiCode);
			final Button btnOk1 = (Button) lLayout.findViewById(R.id.btnOk);
			final Button btnCancel1 = (Button) lLayout.findViewById(R.id.btnCancel);
			
			edtCentralCode.setText(mPrefs.getString("central_code", ""));
			
			lBuilder = new AlertDialog.Builder(this);
			lBuilder.setTitle(R.string.titleSetCentralCode);
			lBuilder.setIcon(R.drawable.ic_launcher);
			lBuilder.setView(lLayout);
			
			// remove error message when user types
			edtCentralCode.addTextChangedListener(new TextWatcher() {
			     public void onTextChanged(CharSequence s, int start, int before, int count) {
			    	 if (s != null && s.length() > 0) {
			    		 if (edtCentralCode.getError() != null) {
			    			 edtCentralCode.setError(null);
			    		 }
			    	 }
			     }
			     
			     public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			         
		     	 }
			     
			     public void afterTextChanged(Editable s) {
							
			     }
			});
			
			final AlertDialog centralCodeSettingDialog = lBuilder.create();
			centralCodeSettingDialog.setOnDismissListener(
					new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					removeDialog(DIALOG_SET_CENTRAL_CODE);
				}
			});
			
			btnCancel1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					centralCodeSettingDialog.dismiss();
				}
			});
			
			// An empty field shows the mandatory-field error and keeps the dialog open; otherwise
			// the code is saved and row 1 is updated.
			btnOk1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean valid = true;
					
					// check if central code field is empty 
					if (edtCentralCode.getText().toString().length() == 0) {
						edtCentralCode.setFocusableInTouchMode(true);
						edtCentralCode.requestFocus();
						edtCentralCode.setError(getResources().getString(R.string.txtMandatoryField));
						valid = false;
					} 
					
					if (valid) {
						// update settings
						mEditor.putString("central_code", 
								edtCentralCode.getText().toString());
						mEditor.commit();
						// Re-read from preferences rather than taken from the field, so the row
						// shows what was actually stored.
						mSettingsValues[1] = 
								mPrefs.getString("central_code",	"nd");
						mAdapter.notifyDataSetChanged();
						
						// close dialog
						centralCodeSettingDialog.dismiss();
						mAdapter.notifyDataSetChanged();
					}
				}
			});
			
			dialog = centralCodeSettingDialog; 
			break;
			
		// Tablet dialog: group code and tablet code are both required and are saved together as
		// row 2, "group - code".
		case DIALOG_SET_TABLET_CODE:
			// Inflate view from layout
			lInflater = (LayoutInflater) 
				getSystemService(LAYOUT_INFLATER_SERVICE);
			lLayout = lInflater.inflate(R.layout.set_tablet_code_dialog, 
					(ViewGroup) findViewById(R.id.root));
			final EditText edtTabletGroupCode = (EditText) lLayout.findViewById(R.id.edtTabletGroupCode);
			final EditText edtTabletCode = (EditText) lLayout.findViewById(R.id.edtTabletCode);
			final Button btnOk2 = (Button) lLayout.findViewById(R.id.btnOk);
			final Button btnCancel2 = (Button) lLayout.findViewById(R.id.btnCancel);
			
			edtTabletGroupCode.setText(mPrefs.getString("tablet_group", ""));
			edtTabletCode.setText(mPrefs.getString("tablet_code", ""));
		
			lBuilder = new AlertDialog.Builder(this);
			lBuilder.setTitle(R.string.titleSetTabletCode);
			lBuilder.setIcon(R.drawable.ic_launcher);
			lBuilder.setView(lLayout);
			
			// remove error message when user types
			edtTabletGroupCode.addTextChangedListener(new TextWatcher() {
			     public void onTextChanged(CharSequence s, int start, int before, int count) {
			    	 if (s != null && s.length() > 0) {
			    		 if (edtTabletGroupCode.getError() != null) {
			    			 edtTabletGroupCode.setError(null);
			    		 }
			    	 }
			     }
			     
			     public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			         
		     	 }
			     
			     public void afterTextChanged(Editable s) {
							
			     }
			});
			
			edtTabletCode.addTextChangedListener(new TextWatcher() {
			     public void onTextChanged(CharSequence s, int start, int before, int count) {
			    	 if (s != null && s.length() > 0) {
			    		 if (edtTabletCode.getError() != null) {
			    			 edtTabletCode.setError(null);
			    		 }
			    	 }
			     }
			     
			     public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			         
		     	 }
			     
			     public void afterTextChanged(Editable s) {
							
			     }
			});
			
			final AlertDialog tabletCodeSettingDialog = lBuilder.create();
			tabletCodeSettingDialog.setOnDismissListener(
					new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					removeDialog(DIALOG_SET_TABLET_CODE);
				}
			});
			
			btnCancel2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					tabletCodeSettingDialog.dismiss();
				}
			});
			
			// Unlike the router dialog, the checks here are independent, so both fields can show
			// errors on one press; the last requestFocus call decides which field gets focus.
			btnOk2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean valid = true;
					
					// check if tablet code field and tablet group code fields are empty 
					if (edtTabletGroupCode.getText().toString().length() == 0) {
						// Focus moves here first; a later failing check on the tablet code or the
						// group format will take focus away.
						edtTabletGroupCode.setFocusableInTouchMode(true);
						edtTabletGroupCode.requestFocus();
						edtTabletGroupCode.setError(getResources().getString(R.string.txtMandatoryField));
						valid = false;
					} 
					// This check runs even if the group code already failed, so every empty field
					// is flagged at once.
					if (edtTabletCode.getText().toString().length() == 0) {
						edtTabletCode.setFocusableInTouchMode(true);
						edtTabletCode.requestFocus();
						edtTabletCode.setError(getResources().getString(R.string.txtMandatoryField));
						valid = false;
					} 
					// Runs only for a non-empty group code, which keeps the format error from
					// replacing the mandatory-field error on an empty field. The group code must
					// pass UtilsClass.HasCapital, and this error, set last, is the one shown on
					// the group field.
					if (edtTabletGroupCode.getText().toString().length() > 0
							&& !UtilsClass.HasCapital(edtTabletGroupCode.getText().toString())) {
						edtTabletGroupCode.setFocusableInTouchMode(true);
						edtTabletGroupCode.requestFocus();
						edtTabletGroupCode.setError(getResources().getString(R.string.txtTabletGroupCodeError));
						valid = false;
					}
					
					// Both keys go into one commit, so group and code are saved together or not at
					// all.
					if (valid) {
						// update settings
						mEditor.putString("tablet_group", 
								edtTabletGroupCode.getText().toString());
						mEditor.putString("tablet_code", 
								edtTabletCode.getText().toString());
						mEditor.commit();
						mSettingsValues[2] = 
								mPrefs.getString("tablet_group", "nd") + 
								" - " + mPrefs.getString("tablet_code", "nd");
						// close dialog
						tabletCodeSettingDialog.dismiss();
						mAdapter.notifyDataSetChanged();
					}
				}
			});
			
			dialog = tabletCodeSettingDialog; 
			break;
			
		// Web service dialog: a required address plus an SSL checkbox; only the address appears in
		// row 4, while the checkbox goes to its own boolean key.
		case DIALOG_SET_LOGIN_WEBSERVICE_ADDRESS:
			// Inflate view from layout
			lInflater = (LayoutInflater) 
				getSystemService(LAYOUT_INFLATER_SERVICE);
			lLayout = lInflater.inflate(R.layout.set_login_webservice_address_dialog, 
					(ViewGroup) findViewById(R.id.root));
			final EditText edtLoginWebSrvAddr = (EditText) lLayout.findViewById(R.id.edtLoginWebServiceAddress);
			final CheckBox chkWebServiceUseSSL = (CheckBox) lLayout.findViewById(R.id.checkBoxWebServiceAddressUseSSL);
			final Button btnOk3 = (Button) lLayout.findViewById(R.id.btnOk);
			final Button btnCancel3 = (Button) lLayout.findViewById(R.id.btnCancel);
			
			edtLoginWebSrvAddr.setText(mPrefs.getString("login_webservice_address", ""));
			// Unchecked unless true has been saved under "webservice_address_use_ssl".
			chkWebServiceUseSSL.setChecked(mPrefs.getBoolean("webservice_address_use_ssl", Boolean.FALSE));
			
			lBuilder = new AlertDialog.Builder(this);
			lBuilder.setTitle(R.string.titleSetWebServiceAddress);
			lBuilder.setIcon(R.drawable.ic_launcher);
			lBuilder.setView(lLayout);
			
			// remove error message when user types
			edtLoginWebSrvAddr.addTextChangedListener(new TextWatcher() {
			     public void onTextChanged(CharSequence s, int start, int before, int count) {
			    	 if (s != null && s.length() > 0) {
			    		 if (edtLoginWebSrvAddr.getError() != null) {
			    			 edtLoginWebSrvAddr.setError(null);
			    		 }
			    	 }
			     }
			     
			     public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			         
		     	 }
			     
			     public void afterTextChanged(Editable s) {
							
			     }
			});
			
			final AlertDialog loginWebServiceAddrSettingDialog = lBuilder.create();
			loginWebServiceAddrSettingDialog.setOnDismissListener(
					new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					removeDialog(DIALOG_SET_LOGIN_WEBSERVICE_ADDRESS);
				}
			});
			
			btnCancel3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					loginWebServiceAddrSettingDialog.dismiss();
				}
			});
			
			btnOk3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean valid = true;
					
					// check if web service address field is empty 
					if (edtLoginWebSrvAddr.getText().toString().length() == 0) {
						edtLoginWebSrvAddr.setFocusableInTouchMode(true);
						edtLoginWebSrvAddr.requestFocus();
						edtLoginWebSrvAddr.setError(getResources().getString(R.string.txtMandatoryField));
						valid = false;
					} 
					
					if (valid) {
						// update settings
						mEditor.putString("login_webservice_address", 
								edtLoginWebSrvAddr.getText().toString());
						// Saved in the same commit as the address, so the address and SSL flag
						// stay consistent.
						mEditor.putBoolean("webservice_address_use_ssl", 
								chkWebServiceUseSSL.isChecked());
						mEditor.commit();
						mSettingsValues[4] = 
								mPrefs.getString("login_webservice_address", "nd");
						// close dialog
						loginWebServiceAddrSettingDialog.dismiss();
						mAdapter.notifyDataSetChanged();
					}
				}
			});
			
			dialog = loginWebServiceAddrSettingDialog; 
			break;
			
		// Pocket-mode dialog: a yes/no prompt that offers to flip the stored mode. Turning it off
		// is saved here; turning it on goes through the confirmation dialog.
		case DIALOG_SET_POCKET_MODE:
			// Inflate view from layout
			lInflater = (LayoutInflater) 
				getSystemService(LAYOUT_INFLATER_SERVICE);
			lLayout = lInflater.inflate(R.layout.set_pocket_mode_dialog, 
					(ViewGroup) findViewById(R.id.root));
			
			final Button btnOk4 = (Button) lLayout.findViewById(R.id.btnYes);
			final Button btnCancel4 = (Button) lLayout.findViewById(R.id.btnNo);
			
			// The message is replaced only when deactivating; when activating, the layout's own
			// text is shown.
			TextView txtDlgMessage = (TextView) lLayout.findViewById(R.id.txtPocketModeMessage);
			
			// set dialog message according to current pocket mode value
			String lPocketMode = mPrefs.getString(
					"pocket_mode"	
						, getResources().getString(R.string.txtPocketModeNotActive));
			
			// Any stored value other than the active text, including the default, counts as not
			// active, so the dialog then offers activation.
			if (lPocketMode.equalsIgnoreCase(getResources().getString(R.string.txtPocketModeActive))) {
				// attenzione
				txtDlgMessage.setText(getResources().getString(R.string.msgPocketModeDeactivation));
				// Stored value is active, so Yes will save the not-active text.
				mPocketModeValue = getResources().getString(R.string.txtPocketModeNotActive);
			} else {
				// Read by both this dialog's Yes handler and the confirmation dialog, which is why
				// it is a field and not a local.
				mPocketModeValue = getResources().getString(R.string.txtPocketModeActive);
			}
			
			lBuilder = new AlertDialog.Builder(this);
			lBuilder.setTitle(R.string.titleSetActivePocketMode);
			lBuilder.setIcon(R.drawable.ic_launcher);
			lBuilder.setView(lLayout);
			
			final AlertDialog pocketModeSettingDialog = lBuilder.create();
			pocketModeSettingDialog.setOnDismissListener(
					new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					removeDialog(DIALOG_SET_POCKET_MODE);
				}
			});
			
			btnCancel4.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					pocketModeSettingDialog.dismiss();
				}
			});
			
			// Dismissing first removes this dialog, since its dismiss listener calls removeDialog,
			// before either the confirmation opens or the new value is saved.
			btnOk4.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {	
					pocketModeSettingDialog.dismiss();
					// Activation only opens the confirmation dialog and writes nothing; the
					// preference changes only if the user also confirms there.
					if (mPocketModeValue.equalsIgnoreCase(getResources().getString(R.string.txtPocketModeActive))) {
						// attivare la modalit?
						showDialog(DIALOG_CONFIRM_POCKET_MODE);
					} else {
						// update settings
						mEditor.putString("pocket_mode", 
								mPocketModeValue);
						// Deactivation is saved directly, with no confirmation step.
						mEditor.commit();
						
						
						// Re-read with the not-active text as fallback, the same as in onResume.
						mSettingsValues[5] = 
								mPrefs.getString("pocket_mode", 
										getResources().getString(R.string.txtPocketModeNotActive));

						// close dialog
						pocketModeSettingDialog.dismiss();
						mAdapter.notifyDataSetChanged();
					}
				}
			});
			
			dialog = pocketModeSettingDialog; 	
			break;
			
		// Interval dialog: a list of the INTERVALS choices with no OK button, where tapping a row
		// saves it and closes the dialog.
		case DIALOG_SET_INTERVAL:
			// The same "XXX" template as row 6 is used, so the choices and the row read alike.
			String lIntervalString = getResources().getString(R.string.txtSendMyPositionInterval);
			
			final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
			
			// Adds one row per interval in array order: 5, 15, 30 and 60 minutes fill positions 0
			// to 3.
			for (int i = 0; i < INTERVALS.length; i++) {
				arrayAdapter.add(lIntervalString.replace("XXX", Integer.toString(INTERVALS[i])));
			}

			// Inflate view from layout
			lInflater = (LayoutInflater) 
				getSystemService(LAYOUT_INFLATER_SERVICE);
			lLayout = lInflater.inflate(R.layout.set_interval_dialog, 
					(ViewGroup) findViewById(R.id.root));
			
			ListView dialogListView = (ListView) lLayout.findViewById(R.id.intervalListView);
			dialogListView.setAdapter(arrayAdapter);
			
			// Set an OnItemClickListener on the ListView
			dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// The tapped position indexes INTERVALS directly; for example, position 2 stores
				// "30", and row 6 becomes the template with "30" in place of "XXX".
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// when the user clicks an item, update UI
					
					// update settings
					mEditor.putString("send_my_position_interval", 
							Integer.toString(INTERVALS[position]));
					// Stored as a string, matching the getString reads in onResume and below.
					mEditor.commit();

					mSettingsValues[6] = 
							lIntervalString.replace("XXX", mPrefs.getString(
									"send_my_position_interval", "5"));
					
					// Goes through dismissDialog by id, and that still reaches the dismiss
					// listener below, which removes the dialog.
					dismissDialog(DIALOG_SET_INTERVAL);
					mAdapter.notifyDataSetChanged();
				}
			});
			
	
			lBuilder = new AlertDialog.Builder(this);
			lBuilder.setTitle(R.string.titleSetSendMyPositionInterval);
			lBuilder.setIcon(R.drawable.ic_launcher);
			lBuilder.setView(lLayout);
			
			// The list listener is attached before the dialog exists; it refers to the dialog only
			// by id, so it does not need this reference.
			final AlertDialog intervalSettingDialog = lBuilder.create();
			intervalSettingDialog.setOnDismissListener(
					new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					removeDialog(DIALOG_SET_INTERVAL);
				}
			});
			
			dialog = intervalSettingDialog; 	
			
			break;
						
		// Second step of activation: Yes commits mPocketModeValue, which the pocket-mode dialog
		// set to the active text, and No leaves the stored mode unchanged.
		case DIALOG_CONFIRM_POCKET_MODE:
			// Inflate view from layout
			lInflater = (LayoutInflater) 
				getSystemService(LAYOUT_INFLATER_SERVICE);
			lLayout = lInflater.inflate(R.layout.confirm_pocket_mode_dialog, 
					(ViewGroup) findViewById(R.id.root));
			
			final Button btnOk5 = (Button) lLayout.findViewById(R.id.btnYes);
			final Button btnCancel5 = (Button) lLayout.findViewById(R.id.btnNo);

			lBuilder = new AlertDialog.Builder(this);
			lBuilder.setTitle(R.string.dlgAlertTitle);
			lBuilder.setIcon(R.drawable.ic_launcher);
			lBuilder.setView(lLayout);
			
			final AlertDialog confirmPocketModeDialog = lBuilder.create();
			confirmPocketModeDialog.setOnDismissListener(
					new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					removeDialog(DIALOG_CONFIRM_POCKET_MODE);
				}
			});
			
			btnCancel5.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					confirmPocketModeDialog.dismiss();
				}
			});
			
			// No validation is needed, since the value to save was fixed when the pocket-mode
			// dialog was built.
			btnOk5.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// update settings
					mEditor.putString("pocket_mode", 
							mPocketModeValue);
					// Row 5 is updated from the committed preference below, so it changes only
					// after this commit.
					mEditor.commit();
					
					mSettingsValues[5] = 
							mPrefs.getString("pocket_mode", 
									getResources().getString(R.string.txtPocketModeNotActive));

					// close dialog
					confirmPocketModeDialog.dismiss();
					mAdapter.notifyDataSetChanged();
				}
			});
			
			dialog = confirmPocketModeDialog;
			break;

		// IMEI dialog: one required field preloaded from "imei", starting empty when nothing has
		// been saved.
		case DIALOG_SET_IMEI:
			// set imei dialog
			lInflater = (LayoutInflater) 
				getSystemService(LAYOUT_INFLATER_SERVICE);
			lLayout = lInflater.inflate(R.layout.set_imei, 
					(ViewGroup) findViewById(R.id.root));
			final EditText edtImeiCode = (EditText) lLayout.findViewById(R.id.edtImeiCode);
			final Button btnOk6 = (Button) lLayout.findViewById(R.id.btnOk);
			final Button btnCancel6 = (Button) lLayout.findViewById(R.id.btnCancel);
			
			edtImeiCode.setText(mPrefs.getString("imei", ""));
			
			lBuilder = new AlertDialog.Builder(this);
			lBuilder.setTitle(R.string.titleSetImeiCode);
			lBuilder.setIcon(R.drawable.ic_launcher);
			lBuilder.setView(lLayout);
			
			// remove error message when user types
			edtImeiCode.addTextChangedListener(new TextWatcher() {
			     public void onTextChanged(CharSequence s, int start, int before, int count) {
			    	 if (s != null && s.length() > 0) {
			    		 if (edtImeiCode.getError() != null) {
			    			 edtImeiCode.setError(null);
			    		 }
			    	 }
			     }
			     
			     public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			         
		     	 }
			     
			     public void afterTextChanged(Editable s) {
							
			     }
			});
			
			final AlertDialog imeiCodeSettingDialog = lBuilder.create();
			imeiCodeSettingDialog.setOnDismissListener(
					new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					removeDialog(DIALOG_SET_IMEI);
				}
			});
			
			btnCancel6.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					imeiCodeSettingDialog.dismiss();
				}
			});
			
			// The same check-then-save flow as the central code dialog: an empty field keeps the
			// dialog open with an error.
			btnOk6.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean valid = true;
					
					// check if imei code field is empty 
					if (edtImeiCode.getText().toString().length() == 0) {
						edtImeiCode.setFocusableInTouchMode(true);
						edtImeiCode.requestFocus();
						edtImeiCode.setError(getResources().getString(R.string.txtMandatoryField));
						valid = false;
					} 
					
					if (valid) {
						// update settings
						mEditor.putString("imei", 
								edtImeiCode.getText().toString());
						mEditor.commit();
						// Uses the same fallback as onResume, although the non-empty check above
						// means the key has just been written.
						mSettingsValues[7] = 
								mPrefs.getString("imei",	"000000000000000");
						
						// close dialog
						imeiCodeSettingDialog.dismiss();
						mAdapter.notifyDataSetChanged();
					}
				}
			});
			
			dialog = imeiCodeSettingDialog; 
			break;
			
		// Ids this activity does not handle go to the superclass implementation.
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	  }
	
}
