/*
 * Collects a username and password, sends them to a SOAP login service through SoapLoginTask, and
 * on success imports the returned device list into the local database. onCreate builds the
 * endpoint URL, namespace and action from the stored service address and SSL flag, pre-fills the
 * credentials from shared preferences, and wires the login button. validateUserLogin registers a
 * result listener on the task before running it. A successful result is turned into DeviceMetaData
 * objects, bulk inserted, and the followed device is cleared before the credentials are saved and
 * the activity closes; a failure dismisses the progress dialog and shows an error dialog instead.
 */
package mc.apps.mobiletracker.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Vector;

import mc.apps.mobiletracker.R;
import mc.apps.mobiletracker.applications.MobileTrackerApplication;
import mc.apps.mobiletracker.classes.UtilsClass;
import mc.apps.mobiletracker.databases.DeviceMetaData;
import mc.apps.mobiletracker.databases.MobileTrackerDB;
import mc.apps.mobiletracker.interfaces.SoapLoginResultInterface;
import mc.apps.mobiletracker.tasks.SoapLoginTask;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class LoginActivity extends Activity {

	private MobileTrackerDB mMtDb;

	private EditText edtUsername;
	private EditText edtPassword;
	private TextView mErrorMessage;

	/**
	 * Created in the button handler and dismissed by both result callbacks, so it must exist
	 * before validateUserLogin starts the task.
	 */
	private ProgressDialog progressDlg;

	/**
	 * Tablet group and tablet code joined with no separator; an imported device whose code equals
	 * this string is left out of the list.
	 */
	private String mTabletCode;

	/*
	 * Parametri SOAP
	 * 
	 */

	private String mWebServiceAddres;
	private Boolean mWebServiceUseSSL;
	private String mSoapScheme;
	private String mSoapUrl;
	private String mSoapNameSpace;
	private String mSoapAction;
	private String mSoapMethod;

	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mEditor;


	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		mPrefs = getSharedPreferences("mobile_tracker_preferences", MODE_PRIVATE);
		mEditor = mPrefs.edit();

		mWebServiceAddres = mPrefs.getString("login_webservice_address", "");
		mWebServiceUseSSL = mPrefs.getBoolean("webservice_address_use_ssl", false);

		// All three SOAP strings share this scheme and the stored address; an empty address yields
		// strings with no host part, which are passed on unchanged.
		mSoapScheme = (mWebServiceUseSSL == false ? "http" : "https");
		mSoapUrl = mSoapScheme
				+ "://"
				+ mWebServiceAddres
				+ "/server.php?wsdl";


		mSoapNameSpace = mSoapScheme
				+ "://"
				+ mWebServiceAddres;

		mSoapAction = mSoapScheme
				+ "://"
				+ mWebServiceAddres
				+ "/server.php/validateuserlogin";

		// Matches the last path segment of mSoapAction.
		mSoapMethod = "validateuserlogin";

		// Shows the address the login will contact next to the activity title.
		this.setTitle(getTitle() + " --> " + mWebServiceAddres);

		mMtDb = ((MobileTrackerApplication) getApplication()).getDatabase();


		edtUsername = (EditText) findViewById(R.id.usernameText);
		edtPassword = (EditText) findViewById(R.id.passwordText);

		Button btnSubmit = (Button) findViewById(R.id.buttonLogin);

		//ora prendo tablet_group e tablet_code dalle sharede preferences
		mTabletCode = mPrefs.getString("tablet_group","") + mPrefs.getString("tablet_code","");

		mErrorMessage = (TextView) findViewById(R.id.txtMsgLoginFailed);

		//imposto in automatico il valore di username e password dalle shared preferences:
		edtUsername.setText(mPrefs.getString("default_account_username","" ));
		// These values are the ones saved after the last successful import, so a returning user
		// can log in without typing.
		edtPassword.setText(mPrefs.getString("default_account_password","" ));


		// Clears the mandatory-field error as soon as the username holds any text.
		edtUsername.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(s != null && s.length() > 0){
					if(edtUsername.getError() != null) {
						edtUsername.setError(null);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// bContinue stays true in this handler, so the second branch runs whenever the
				// username is not empty.
				boolean bContinue = true;
				try {


					mErrorMessage.setVisibility(View.INVISIBLE);

					// Only the username is checked; an empty password is sent as it is.
					if(edtUsername.getText().toString().length() == 0) {
						edtUsername.setFocusableInTouchMode(true);
						edtUsername.requestFocus();
						edtUsername.setError(getResources().getString(R.string.txtMandatoryField));
					} else if(bContinue) {

						// Indeterminate and cancelable; the cancel listener is empty, so
						// cancelling only closes the dialog and the login task keeps running.
						progressDlg = ProgressDialog.show(
								LoginActivity.this,
								getResources().getString(R.string.msgWait),
								getResources().getString(R.string.msgLoginInAct),
								true, true,
								new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {}
								});

						validateUserLogin(edtUsername.getText().toString(), edtPassword.getText().toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}


	/**
	 * Modal dialog whose single button just dismisses it; used for failure messages coming from
	 * the task.
	 */
	public void showErrorDialog(String message) {

		AlertDialog aDialog = new AlertDialog.Builder(this) 
		.setMessage(message)
		.setTitle("ERRORE")
		.setNeutralButton(R.string.btnOk, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.create();
		aDialog.show();


	}

	/**
	 * The listener is set before execute so the task has a target for its result.
	 */
	private void validateUserLogin(String user, String pass) {
		SoapLoginTask lSoapLoginTask = null;

		lSoapLoginTask = new SoapLoginTask(user, pass, mSoapUrl, mSoapNameSpace, mSoapMethod, mSoapAction);

		lSoapLoginTask.setSoapLoginResultListener(new SoapLoginResultInterface() {

			public void onResultSuccess(SoapObject result) {

				if(result != null)
				{
					// The property count only sizes the list; what gets added depends on the
					// entries of the return vector.
					ArrayList<DeviceMetaData> list = new ArrayList<DeviceMetaData>(result.getPropertyCount());

					// qui viene valorizzato il codice di ritorno: se errore: -1
					Object propResultCode = result.getProperty("returnCode");

					// A returnCode whose text equals -1 means the login was refused: the inline
					// message appears, nothing is imported, credentials are not saved and the
					// activity stays open.
					if (propResultCode instanceof SoapPrimitive) 
					{
						SoapPrimitive propObj =(SoapPrimitive)propResultCode;

						if(propObj.toString().equalsIgnoreCase("-1"))	//indica un errore
						{
							progressDlg.dismiss();
							mErrorMessage.setVisibility(View.VISIBLE);
							progressDlg.dismiss();
							return;
						}
					}

					//qui vengono prese le informazioni dal server:
					Object propResultItems = result.getProperty("return");
					// If return is not a Vector, nothing is imported or saved, but the code below
					// still dismisses the dialog and finishes.
					if (propResultItems instanceof Vector) 
					{
						Vector<?> vet = (Vector<?>)propResultItems;
						for(int k=0; k<vet.size();k++)
						{
							if (vet.elementAt(k) instanceof SoapObject) 
							{	
								SoapObject elemObj = (SoapObject) vet.elementAt(k);



								// preso il vettore (Device code - posizione - latitudine - longitudine- direttrice)

								DeviceMetaData newDevice = new DeviceMetaData();

								String name;
								// shortname is used only when it has text after trimming; for
								// example a shortname of only spaces falls back to showname.
								if(elemObj.getPropertyAsString("shortname").trim().length() > 0)
								{
									name = elemObj.getPropertyAsString("shortname");	
								} else {
									name = elemObj.getPropertyAsString("showname");				
								}

								newDevice.setName(name);
								newDevice.setDeviceCode(elemObj.getPropertySafelyAsString("devicecode"));
								newDevice.setPhoneNumber(elemObj.getPropertySafelyAsString("devicephonenum"));
								newDevice.setLatitude(elemObj.getPropertyAsString("lat"));          						
								newDevice.setLongitude(elemObj.getPropertyAsString("lon"));
								newDevice.setDirection(elemObj.getPropertyAsString("dir"));
								newDevice.setImportedId(elemObj.getPropertyAsString("id"));
								try {

									// A date that fails to convert is only logged; the device is
									// still imported without a position date.
									newDevice.setPositionDate(UtilsClass.formatPositionDateUtc(elemObj.getPropertyAsString("positiondate")));

								} catch(Exception e) {
									e.printStackTrace();
								}


								newDevice.setSpeed(elemObj.getPropertyAsString("speed"));



								// qui salvo nel db i devices prelevati da remoto

								/*
								 * non faccio inserimento all'atto del login del tablet stesso
								 */
								if(!newDevice.getDeviceCode().equals(mTabletCode)) {
									// Leaves out this tablet's own entry, compared against the
									// group-plus-code string built in onCreate.
									list.add(newDevice);
								}
							}
						}

						//bulk insertion:
						mMtDb.insertImportedDeviceList(list);

						//azzero il device seguito, che potrebbe non essere più valido dopo l'importazione
						((MobileTrackerApplication)getApplication()).setFollowed(null);

						// Saved only after an import, so the next onCreate pre-fills the fields
						// with credentials that worked.
						mEditor.putString("default_account_username", edtUsername.getText().toString());
						mEditor.putString("default_account_password", edtPassword.getText().toString());
						mEditor.commit();
					}
					
				}

				// Also reached when result is null, which closes the dialog and the activity
				// without importing anything.
				progressDlg.dismiss();
				finish();
			}

			// The failure text is shown in a dialog and the activity stays open, so the user can
			// retry.
			public void onResultFailed(String resultMessage) {
				progressDlg.dismiss();
				showErrorDialog(resultMessage);
			}
		});
		lSoapLoginTask.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
