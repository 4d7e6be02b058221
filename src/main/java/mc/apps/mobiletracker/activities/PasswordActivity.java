/*
 * Lets the user set a lock password by typing it twice. onResume looks up the views and attaches
 * one shared watcher to both fields; it enables the button only when the first field is non-empty
 * and both fields match. Pressing the button stores the password lock mode value and the password
 * in shared preferences, then closes the activity.
 */
package mc.apps.mobiletracker.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import mc.apps.mobiletracker.R;
import mc.apps.mobiletracker.applications.MobileTrackerApplication;

public class PasswordActivity extends Activity {
	
	/**
	 * Preference keys under which the lock mode number and the password text are stored.
	 */
	private static final String ENUM_ACTIVITY_LOCKMODE = "lockmode";
	private static final String PASSWORD = "password";
	private EditText edtPassword1;
	private EditText edtPassword2;
	private TextView txtError;
	private SharedPreferences prefs;
	private MainActivity.LockMode lockMode;
	private Button btnOk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		prefs = 
				getSharedPreferences("mobile_tracker_preferences", 
						MODE_PRIVATE);
		
		edtPassword1 = (EditText) findViewById(R.id.EditText_Pwd1);
		edtPassword2 = (EditText) findViewById(R.id.EditText_Pwd2);
		txtError = (TextView) findViewById(R.id.TextView_PwdProblem);
		btnOk = (Button) findViewById(R.id.btnSetPassword);
		
		// One watcher serves both fields, so editing either one reruns the same comparison of the
		// two texts.
		TextWatcher lPasswordWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {

				String pwd1 = edtPassword1.getText().toString();
				String pwd2 = edtPassword2.getText().toString();
				
				// The empty check comes first, so two empty fields show the not-set message and
				// keep the button disabled even though they are equal.
				if (pwd1.length() == 0)  {
					txtError.setText(R.string.settings_pwd_not_set);
					btnOk.setEnabled(false);
				} 
				
				else if (pwd1.equals(pwd2))  {
					txtError.setText(R.string.settings_pwd_equal);
					btnOk.setEnabled(true);
				} else {
					txtError.setText(R.string.settings_pwd_not_equal);
					btnOk.setEnabled(false);
				}
				
				
			}
		};
		edtPassword1.addTextChangedListener(lPasswordWatcher);
		edtPassword2.addTextChangedListener(lPasswordWatcher);

		

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Choosing a password always sets the lock mode to password, whatever mode was
				// stored before.
				lockMode = MainActivity.LockMode.lmPassword;
				
				SharedPreferences.Editor editor = prefs.edit();

				editor.putInt(ENUM_ACTIVITY_LOCKMODE, lockMode.getLockModeValue());
				editor.putString(PASSWORD, edtPassword1.getText().toString());
				// commit writes synchronously, so both values are stored before finish closes the
				// activity.
				editor.commit();
				
				PasswordActivity.this.finish();
			}
		});
		
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.password, menu);
		return true;
	}

}
