/*
 * A screen for adding a new device, built on the same layout as the edit screen. The save button
 * first checks that the name and device code are not empty, flagging the first empty one. It then
 * builds a fresh DeviceMetaData from the name, code and phone fields and inserts it through the
 * application's database. A toast confirms the save and the button is disabled.
 */
package mc.apps.mobiletracker.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import mc.apps.mobiletracker.R;
import mc.apps.mobiletracker.applications.MobileTrackerApplication;
import mc.apps.mobiletracker.databases.DeviceMetaData;
import mc.apps.mobiletracker.databases.MobileTrackerDB;

public class DeviceInsertActivity extends Activity {
	
	private EditText edtName;
	private EditText edtDeviceCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    // Uses the edit layout, so the field and button ids match DeviceEditActivity, but the
	    // fields start empty.
	    this.setContentView(R.layout.device_edit);
	    
	    /**definisco il listener */
	    edtName = (EditText)findViewById(R.id.edtSettingName);
    	// Removes the mandatory-field error once the name has text, so the warning goes away as
    	// the user types.
    	edtName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s != null && s.length() > 0 && ((EditText)DeviceInsertActivity.this.edtName).getError() != null) {
					((EditText)DeviceInsertActivity.this.edtName).setError(null);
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
    	// Same error clearing for the device code field.
    	edtDeviceCode.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s != null && s.length() > 0 && ((EditText)DeviceInsertActivity.this.edtDeviceCode).getError() != null) {
					((EditText)DeviceInsertActivity.this.edtDeviceCode).setError(null);
				}				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	    
	    Button btnSave = (Button) this.findViewById(R.id.btnSave);
	    btnSave.setOnClickListener(saveListener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		((MobileTrackerApplication)this.getApplication()).getDatabase();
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
		public void onClick(View view) 
		{
			boolean bAllFieldsFilled = true;
			// Validation stops at the first empty field, name before code. Only when both hold
			// text does the save run.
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
			else if(bAllFieldsFilled)
			{
				//salva i dati in DB
				SavePreferencesData(view);
			}
		}
	};
	
	/**
	 * The new record gets only name, device code and phone from the form. Position and date fields
	 * are left as a fresh DeviceMetaData holds them.
	 */
	private void SavePreferencesData(View view) 
	{
		MobileTrackerDB mtDb = ((MobileTrackerApplication)this.getApplication()).getDatabase();
		DeviceMetaData setting = new DeviceMetaData();
		
		EditText txtName =  (EditText) this.findViewById(R.id.edtSettingName);
		CharSequence txtNameData = txtName.getText();
		if (txtNameData != null)
		{
			setting.setName(txtNameData.toString());
		}
		
		EditText txtDeviceCode =  (EditText) this.findViewById(R.id.edtDeviceCode);
		CharSequence txtDeviceCodeData = txtDeviceCode.getText();
		if (txtDeviceCodeData != null)
		{
			setting.setDeviceCode(txtDeviceCodeData.toString());
		}
		
		EditText txtPhoneNumber =  (EditText) this.findViewById(R.id.edtPhoneNumber);
		CharSequence txtPhoneNumberData = txtPhoneNumber.getText();
		if (txtPhoneNumberData != null)
		{
			setting.setPhoneNumber(txtPhoneNumberData.toString());
		}
		
		// The finally block runs whether the insert succeeds, throws or is skipped for a null
		// database. The toast and the disabled button therefore appear in every case. Since the
		// screen stays open after saving, disabling the button stops a second press from inserting
		// the same device again.
		try
		{
			if (mtDb != null)
			{
				mtDb.insertADevice(setting);
			}
		}
		finally
		{
			Toast.makeText(this, "salvataggio eseguito!", Toast.LENGTH_SHORT).show();
			Button btnSave = (Button) this.findViewById(R.id.btnSave);
			btnSave.setEnabled(false);
		}    		
	}
}
