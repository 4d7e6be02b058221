/*
 * A screen for editing one stored device. onCreate reads the row whose id arrives in the
 * "DeviceIdSelected" extra, copies it into dvcToUpdate and fills the name, code and phone fields.
 * saveListener checks that name and code are not empty, copies the three fields back into
 * dvcToUpdate and shows a progress dialog. About three seconds later it calls updateADevice on the
 * UI thread. dvcToUpdate and mtDb are set in onCreate and shared with the listener, so onCreate
 * must run before any save.
 */
package mc.apps.mobiletracker.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Timer;
import java.util.TimerTask;

import mc.apps.mobiletracker.R;
import mc.apps.mobiletracker.applications.MobileTrackerApplication;
import mc.apps.mobiletracker.databases.DeviceMetaData;
import mc.apps.mobiletracker.databases.MobileTrackerDB;

public class DeviceEditActivity extends Activity {
	
	private EditText edtName;
	private EditText edtDeviceCode;
	private String deviceIdToEdit;
	private DeviceMetaData dvcToUpdate;
	private MobileTrackerDB mtDb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    this.setContentView(R.layout.device_edit);
	    
	    /**definisco il listener */
	    edtName = (EditText)findViewById(R.id.edtSettingName);
    	// Clears the mandatory-field error that saveListener set as soon as the name field holds
    	// text again, so the warning disappears while the user types instead of waiting for the
    	// next save.
    	edtName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s != null && s.length() > 0 && ((EditText)DeviceEditActivity.this.edtName).getError() != null) {
					((EditText)DeviceEditActivity.this.edtName).setError(null);
				}				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
    	
    	edtDeviceCode = (EditText)findViewById(R.id.edtDeviceCode);
    	// Same error clearing as for the name field, applied to the device code field.
    	edtDeviceCode.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s != null && s.length() > 0 && ((EditText)DeviceEditActivity.this.edtDeviceCode).getError() != null) {
					((EditText)DeviceEditActivity.this.edtDeviceCode).setError(null);
				}				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	    
	    this.getSharedPreferences("mobile_tracker_preferences", MODE_PRIVATE);
	    Button btnSave = (Button) this.findViewById(R.id.btnSave);
	    btnSave.setOnClickListener(saveListener);
	    
	    this.mtDb = ((MobileTrackerApplication)this.getApplication()).getDatabase();
	    
	    // The extra holds the row's _id as text; DeviceListActivity passes the row's tableId text
	    // here.
	    deviceIdToEdit = this.getIntent().getStringExtra("DeviceIdSelected");
	    // The cursor is read only at its first row; every column below is taken from that single
	    // row by its column name.
	    Cursor dvcSelected = mtDb.fetchDevice(deviceIdToEdit);
	    dvcSelected.moveToFirst();
	    // Copies every stored field as it is, so the update writes the stored position back
	    // unchanged. Only name, code and phone are changed before the update.
	    dvcToUpdate = new DeviceMetaData();
	    dvcToUpdate.setID(deviceIdToEdit);
	    dvcToUpdate.setAltitude(dvcSelected.getString(dvcSelected.getColumnIndex(DeviceMetaData.ALTITUDE)));
	    dvcToUpdate.setContent(dvcSelected.getString(dvcSelected.getColumnIndex(DeviceMetaData.CONTENT)));
	    dvcToUpdate.setDeviceCode(dvcSelected.getString(dvcSelected.getColumnIndex(DeviceMetaData.DEVICECODE)));
	    dvcToUpdate.setDeviceDate(dvcSelected.getString(dvcSelected.getColumnIndex(DeviceMetaData.DEVICE_DATE)));
	    dvcToUpdate.setDirection(dvcSelected.getString(dvcSelected.getColumnIndex(DeviceMetaData.DIRECTION)));
	    dvcToUpdate.setLatitude(dvcSelected.getString(dvcSelected.getColumnIndex(DeviceMetaData.LATITUDE)));
	    dvcToUpdate.setLongitude(dvcSelected.getString(dvcSelected.getColumnIndex(DeviceMetaData.LONGITUDE)));
	    dvcToUpdate.setName(dvcSelected.getString(dvcSelected.getColumnIndex(DeviceMetaData.NAME)));
	    dvcToUpdate.setPhoneNumber(dvcSelected.getString(dvcSelected.getColumnIndex(DeviceMetaData.PHONENUMBER)));
	    dvcToUpdate.setPositionDate(dvcSelected.getString(dvcSelected.getColumnIndex(DeviceMetaData.POSITION_DATE)));
	    dvcToUpdate.setSpeed(dvcSelected.getString(dvcSelected.getColumnIndex(DeviceMetaData.SPEED)));
	    dvcSelected.close();
	    
	    // Only name, code and phone are shown; every other copied field stays only in dvcToUpdate
	    // and is written back untouched.
	    EditText txtName =  (EditText) this.findViewById(R.id.edtSettingName);
	    txtName.setText(dvcToUpdate.getName());
	    
	    EditText txtDeviceCode =  (EditText) this.findViewById(R.id.edtDeviceCode);
	    txtDeviceCode.setText(dvcToUpdate.getDeviceCode());
	    
	    EditText txtPhoneNumber =  (EditText) this.findViewById(R.id.edtPhoneNumber);
	    txtPhoneNumber.setText(dvcToUpdate.getPhoneNumber());
	    
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * Fires when the user presses the button
	 */
	private View.OnClickListener saveListener = new View.OnClickListener() 
	{
		// Name is checked before code, so if both are empty only the name field gets the error and
		// focus. Making the field focusable in touch mode first lets requestFocus move focus there
		// on a touch screen.
		public void onClick(View view) 
		{
			if(edtName.getText().toString().length() == 0)
			{
	       		edtName.setFocusableInTouchMode(true);
	       		edtName.requestFocus();
	       		edtName.setError(getResources().getString(R.string.txtMandatoryField));
	       	}
			else if(edtDeviceCode.getText().toString().length() == 0)
			{
	       		edtDeviceCode.setFocusableInTouchMode(true);
	       		edtDeviceCode.requestFocus();
	       		edtDeviceCode.setError(getResources().getString(R.string.txtMandatoryField));
	       	}
			else
			{
				// Each field's text is copied even when empty. For example, a cleared phone field
				// stores an empty string over the old number.
				EditText txtName =  (EditText) findViewById(R.id.edtSettingName);
				CharSequence txtNameData = txtName.getText();
				if (txtNameData != null)
				{
					dvcToUpdate.setName(txtNameData.toString());
				}
				
				EditText txtDeviceCode =  (EditText) findViewById(R.id.edtDeviceCode);
				CharSequence txtDeviceCodeData = txtDeviceCode.getText();
				if (txtDeviceCodeData != null)
				{
					dvcToUpdate.setDeviceCode(txtDeviceCodeData.toString());
				}
				
				EditText txtPhoneNumber =  (EditText) findViewById(R.id.edtPhoneNumber);
				CharSequence txtPhoneNumberData = txtPhoneNumber.getText();
				if (txtPhoneNumberData != null)
				{
					dvcToUpdate.setPhoneNumber(txtPhoneNumberData.toString());
				}
				
				// The save does not happen on the press. The Timer thread waits 3000 ms, then
				// posts to this Handler, which was created on the UI thread. The database update
				// and the dialog dismissal therefore both run on the main thread. t.cancel ends
				// the timer thread after its single run.
				final Timer t = new Timer();
				final Handler handler  = new Handler();
				final ProgressDialog progressDlg = ProgressDialog.show(DeviceEditActivity.this, "", "salvataggio in corso...");
				TimerTask dismissTimerTask = new TimerTask(){
			    	@Override
				    public void run() {
						handler.post(new Runnable() {
							@Override
							public void run() {  
								// If no database was obtained, the update is skipped but the
								// progress dialog is still dismissed.
								if (mtDb != null)
								{
									mtDb.updateADevice(dvcToUpdate);
								}
								progressDlg.dismiss();
							}
						});					
						t.cancel();
					}
				};				
				t.schedule(dismissTimerTask, 3000);              
			}
		}
	};
}
