package mc.apps.mobiletracker.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;

import mc.apps.mobiletracker.R;
import mc.apps.mobiletracker.applications.MobileTrackerApplication;
import mc.apps.mobiletracker.classes.DeviceClass;
import mc.apps.mobiletracker.classes.DeviceManagerClass;
import mc.apps.mobiletracker.classes.GnatProtocolClass;
import mc.apps.mobiletracker.classes.MarkerManagerClass;
import mc.apps.mobiletracker.classes.TouchableWrapper;
import mc.apps.mobiletracker.classes.UtilsClass;
import mc.apps.mobiletracker.classes.WiFiReceiver;
import mc.apps.mobiletracker.databases.DeviceMetaData;
import mc.apps.mobiletracker.databases.MobileTrackerDB;
import mc.apps.mobiletracker.events.DeviceChangeEvent;
import mc.apps.mobiletracker.events.DeviceDelayEvent;
import mc.apps.mobiletracker.events.GnatAckEvent;
import mc.apps.mobiletracker.events.UdpInEvent;
import mc.apps.mobiletracker.events.WiFiEvent;
import mc.apps.mobiletracker.interfaces.OnAsyncResultInterface;
import mc.apps.mobiletracker.interfaces.SoapLoginResultInterface;
import mc.apps.mobiletracker.listeners.DeviceChangeListener;
import mc.apps.mobiletracker.listeners.DeviceDelayListener;
import mc.apps.mobiletracker.listeners.GnatAckListener;
import mc.apps.mobiletracker.listeners.UdpInListener;
import mc.apps.mobiletracker.listeners.WiFiListener;
import mc.apps.mobiletracker.receivers.SmsReceiver;
import mc.apps.mobiletracker.receivers.UdpIncomingReceiver;
import mc.apps.mobiletracker.services.UdpListenerService;
import mc.apps.mobiletracker.tasks.DownloadTask;
import mc.apps.mobiletracker.tasks.SoapLoginTask;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements LocationListener so the GPS provider calls onLocationChanged directly, and
 * TouchableWrapper.UpdateMapAfterUserInterection so a user gesture on the map can switch off
 * automatic framing.
 */
@SuppressLint("NewApi")
public class MainActivity extends FragmentActivity
		implements
		LocationListener,
		TouchableWrapper.UpdateMapAfterUserInterection
{
	
	/**
	 * Status values compared case-insensitively with GnatAckEvent.getStatus(). mGnatEvent holds
	 * the latest one; waiting, noconfig and noresponse are set locally by this class, while the
	 * others arrive with acknowledgements.
	 */
	static final String GNAT_EVENT_ACTIVE = "active";
	static final String GNAT_EVENT_EMPTY_LIST = "emptyList";
	static final String GNAT_EVENT_ILLEGAL_CENTRAL_CODE = "illegalcentralcode";
	static final String GNAT_EVENT_NOT_ACTIVE = "notactive";
	static final String GNAT_EVENT_NO_CONFIG = "noconfig";
	static final String GNAT_EVENT_NO_RESPONSE = "noresponse";
	static final String GNAT_EVENT_OUT_OF_LIMIT = "outoflimit";
	static final String GNAT_EVENT_WAITING = "waiting";
	public enum BubbleInfoKind
	{
		bikGnat(0),
		bikGprs(1);

		private final int value;
		private BubbleInfoKind(int value)
		{
			this.value = value;
		}
	}
	/**
	 * Created with the activity on the UI thread, so TimerTask bodies, which run on Timer threads,
	 * post through it before touching any view.
	 */
	final Handler handler = new Handler();
	/**
	 * Timer for one-shot UI resets such as the GPRS indicators. resumeTimers replaces it and
	 * onPause cancels it, which is why some callers catch IllegalStateException on schedule and
	 * build a fresh Timer.
	 */
	private Timer t = null;
	/**
	 * One-shot timer for the last-contact check; cancelled and recreated on every
	 * scheduleLastContactValidation call.
	 */
	private Timer tValidateLastContact = null;
	/**
	 * Ping timer; resumeTimers creates it only while it is null, so it survives pause and resume
	 * cycles.
	 */
	private Timer tGnatPing = null;
	/**
	 * Position-message timer; resumeTimers cancels and recreates it each time, and
	 * startSendMessagePosition schedules its repeating task on it.
	 */
	private Timer tLocateMe = null;
	private PowerManager mPowerMgr;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * True only after an acknowledgement with status active; it gates position messages and the
	 * visibility of the locate-me button.
	 */
	private boolean mIsRegistered;
	private String mGnatEvent;
	private LocationManager mLocationManager;
	private ImageButton mBtnCenter;
	private ImageButton mBtnLocateMe;
	private ImageView mImgReloading;
	private ImageView imgMainMenuSettings;
	private ImageView imgFollowingState;
	private ImageView imgLocateMeState;
	private ImageView imgGnatState;
	private ImageView imgPocketMode;
	private RelativeLayout mBubbleReloading;
	private GoogleMap mMap;
	private Marker mDeviceMarker;
	private Marker mDeviceInfo;
	private Marker mMeMarker;
	private Marker mMeInfo;
	private DeviceManagerClass mDeviceManager;
	private MarkerManagerClass mMarkerManager;
	private TimerTask mHideBubbleInfoTimerTask;
	private boolean mModeCompass;
	private boolean mAutomaticFrame;
	private boolean mPaused;

	private UdpListenerService mUdpListenerService;
	/**
	 * Network type id from the last connectivity event, or -1 before the first one; the Wi-Fi
	 * listener compares against it to detect a switch of network type.
	 */
	private int mActiveNetworkTypeId;

	private SmsReceiver mSmsReceiver;
	private UdpIncomingReceiver mUdpReceiver;
	private WiFiReceiver mWiFiReceiver;
	
	private ServiceConnection mUdpListenerServiceConn;
	private Intent mUdpListenerServiceIntent;
	
	private LockMode mLockMode;
	/**
	 * Reverse lookup from the integer stored in preferences to its LockMode, filled once by the
	 * static block below.
	 */
	@SuppressLint("UseSparseArrays")
	private static final Map<Integer, LockMode> intToLockMode = new HashMap<Integer, LockMode>();
	
	private TelephonyManager telephonyManager;
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mEditor;
	private String mImei;
	private String mTabletCode;
	private GnatAckListener mGnatAckLstn;
	private DeviceChangeListener mDeviceChangeLstn;
	private DeviceDelayListener mDeviceDelayLstn;
	private UdpInListener mUdpInLstn;
	private WiFiListener mWiFiStateChangeLstn;

	/**
	 * Number of pings sent since the last acknowledgement; every acknowledgement resets it to 0,
	 * and incTrySendPingToGnat reports no response once it passes 3.
	 */
	private int mTrySendPingToGnat;
	private TimerTask mSendMessagePositionTimerTask;
	private TimerTask mGprsOutTimerTask;
	private TimerTask mSendPingTimerTask;
	private TimerTask mLastContactValidationTimerTask;

	private String mSoapUserName;
	private String mSoapPassword;
	private Boolean mWebServiceUseSSL;
	private String mWebServiceAddres;
	private String mSoapSchema;
	private String mSoapUrl;
	private String mSoapNameSpace;
	private String mSoapAction;
	private String mSoapMethod;
	/**
	 * Seconds between position messages, kept as the preference string and parsed when the timer
	 * is scheduled; defaults to "5".
	 */
	private String mSendMyPositionInterval;
	private SoapSerializationEnvelope mEnvelope;
	private String mPocketMode;
	/**
	 * Set by the global layout listener and cleared in onResume; center does nothing while it is
	 * false, so bounds-based camera moves wait until the map view has been laid out.
	 */
	private boolean mLayoutDone;

	private MobileTrackerDB mMtDb;
	/**
	 * Devices whose position is more than a minute old; startReloadScheduledDevices and
	 * nextScheduledDeviceToReload poll it one device per SOAP call.
	 */
	private Queue<DeviceClass> mReloadingQueue;
	private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

	/**
	 * Ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int VERIFY_PASSWORD_DIALOG	= 4;
	private static final int LOCATEME_DIALOG = 6;
	private static final int CONFIRM_BACK_PRESSED_DIALOG = 7;
	private static final float GOOGLEMAP_DEFAULT_ZOOMLEVEL = 5;
	/**
	 * Chiave delle preferenze per la modalità di blocco
	 */
	private static final String ENUM_ACTIVITY_LOCKMODE = "lockmode";
	/**
	 * Preference key of the settings password checked in the VERIFY_PASSWORD_DIALOG.
	 */
	private static final String PASSWORD = "password";
	private static final String WIFI_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
	private TextView mTxtPasswordError;
	/**
	 * Heading of the last milestone placed; a new milestone is added only when the followed
	 * device's direction differs from it.
	 */
	private int mLastMileStoneDirection;

	/**
	 * Lock mode persisted as its int value under the lockmode key; the mere presence of that key
	 * marks the first run as done.
	 */
	public enum LockMode
	{
		lmNotSet(0),
		lmPassword(1);
		
		private final int value;
		private LockMode(int value)
		{
			this.value = value;
		}

		private int getValue()
		{
			return value;
		}
		public int getLockModeValue()
		{
			return getValue();
		}
		
	}
	
	/**
	 * Fills intToLockMode so a stored 1 maps back to lmPassword and a stored 0 to lmNotSet.
	 */
	static
	{
		for (LockMode type : LockMode.values())
			intToLockMode.put(type.value, type);
	}	
	
/**************************************************************************************************************
 *	Funzioni private:
 **************************************************************************************************************/
	private void initialize()
	{
		// Runtime defaults: not registered with gnat, no network type seen yet, automatic framing
		// on, and gnat status waiting until the first acknowledgement.
		mIsRegistered = false;
		mLastMileStoneDirection = 0;
		mActiveNetworkTypeId = -1;
		mAutomaticFrame = true;
		mReloadingQueue = new LinkedList<DeviceClass>();
		mGnatEvent = GNAT_EVENT_WAITING;
		// Device and marker managers come from the application object, so they outlive this
		// activity and are shared with the other screens.
		mDeviceManager = ((MobileTrackerApplication)getApplicationContext())
				.getDeviceManager();
		mMarkerManager = ((MobileTrackerApplication)getApplicationContext())
				.getMarkerManager();
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mPowerMgr = (PowerManager)getSystemService(POWER_SERVICE);
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mMtDb = ((MobileTrackerApplication)getApplication()).getDatabase();
		// All settings are read from one private preferences file; mEditor is kept and reused for
		// every later write in this class.
		mPrefs = getSharedPreferences(
				"mobile_tracker_preferences", 
				MODE_PRIVATE);
	    mEditor = mPrefs.edit();
	    // Writes this literal as the directions key on every start; getDirectionsUrl reads it back
	    // and appends it as the key parameter.
	    mEditor.putString("google_maps_api_key", 
				"YOUR_GOOGLE_MAPS_API_KEY");
	    mEditor.commit();
		// getImei needs telephonyManager and mPrefs, so it must run after both are assigned above.
		mImei = getImei();
		mWebServiceAddres = mPrefs.getString(
				"login_webservice_address"
				, "");
		mWebServiceUseSSL = mPrefs.getBoolean(
				"webservice_address_use_ssl"
				, false);
		mSoapUserName = mPrefs.getString(
				"default_account_username"
				, "");
		mSoapPassword = mPrefs.getString(
				"default_account_password"
				, "");
		mSoapSchema = mWebServiceUseSSL == true ? "https" : "http";		
		if (mWebServiceAddres.length() > 0)
		{
			mSoapUrl = mSoapSchema + "://"
					+ mWebServiceAddres
					+ "/server.php?wsdl";
			mSoapNameSpace = mSoapSchema + "://"
					+ mWebServiceAddres
					;
			mSoapAction = mSoapSchema + "://"
					+ mWebServiceAddres
					+ "/server.php/getDeviceDataByIdAndUserName";
			mSoapMethod = "getDeviceDataByIdAndUserName";
		}
		else
		{
			// Without a webservice address every endpoint holds the marker "NONE", which
			// trySoapLogin and startReloadScheduledDevices test before doing any network work.
			mSoapUrl = "NONE";
			mSoapNameSpace = "NONE";
			mSoapAction = "NONE";
			mSoapMethod = "NONE";
		}
		
		// View lookups require setContentView to have run, which onCreate does before calling
		// initialize.
		mBubbleReloading = (RelativeLayout)findViewById(R.id.bubbleReload);
		
		mBtnCenter = (ImageButton)findViewById(R.id.imgCenter);
		mBtnCenter.setOnClickListener(centerListener);
		mBtnLocateMe = (ImageButton)findViewById(R.id.imgLocateMe);
		mBtnLocateMe.setOnClickListener(locateMeListener);
		mImgReloading = (ImageView)findViewById(R.id.imgReloading);
		imgLocateMeState = (ImageView)findViewById(R.id.imgSendMyPosition);
		imgLocateMeState.setOnClickListener(locateMeStateClickListener);
		imgPocketMode = (ImageView)findViewById(R.id.imgPocketMode);
		imgFollowingState = (ImageView)findViewById(R.id.imgFollowingState);
		imgGnatState = (ImageView)findViewById(R.id.imgGnatState);
		imgMainMenuSettings = (ImageView)findViewById(R.id.imgMainMenuSettings);
		imgMainMenuSettings.setOnClickListener(mainMenuSettingsClickListener);
		
		// Seeds the phone's own marker from the last GPS fix; onLocationChanged ignores a null
		// location, and it updates the me device only if the application already holds one.
		Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		onLocationChanged(location);
		
	}

	/**
	 * Builds the listener objects once; onResume and registerAllDevice attach them to the
	 * receivers and devices.
	 */
	private void initializeListeners()
	{
		mGnatAckLstn = new GnatAckListener() {
			@Override
			public void received(GnatAckEvent e) {
				// Registration is cleared on every acknowledgement and set again only for the
				// active status, so any other status hides the locate-me button.
				setDeviceRegistered(false);
				imgGnatState = (ImageView)findViewById(R.id.imgGnatState);
				mGnatEvent = e.getStatus();
				try
				{
					if (e.getStatus().equalsIgnoreCase(GNAT_EVENT_ACTIVE))
					{
						setDeviceRegistered(true);
						imgGnatState = (ImageView)findViewById(R.id.imgGnatState);
						if (imgGnatState != null)
							imgGnatState.setImageDrawable(getResources().getDrawable(R.drawable.ic_stat_gnat_active));
					}
					if (e.getStatus().equalsIgnoreCase(GNAT_EVENT_NOT_ACTIVE))
					{
						imgGnatState = (ImageView)findViewById(R.id.imgGnatState);
						if (imgGnatState != null)
							imgGnatState.setImageDrawable(getResources().getDrawable(R.drawable.ic_stat_gnat_notactive));
					}
					if (e.getStatus().equalsIgnoreCase(GNAT_EVENT_ILLEGAL_CENTRAL_CODE))
					{
						imgGnatState = (ImageView)findViewById(R.id.imgGnatState);
						if (imgGnatState != null)
							imgGnatState.setImageDrawable(getResources().getDrawable(R.drawable.ic_stat_gnat_invalidcode));
					}
					if (e.getStatus().equalsIgnoreCase(GNAT_EVENT_OUT_OF_LIMIT))
					{
						imgGnatState = (ImageView)findViewById(R.id.imgGnatState);
						if (imgGnatState != null)
							imgGnatState.setImageDrawable(getResources().getDrawable(R.drawable.ic_stat_gnat_outoflimit));
					}
					if (e.getStatus().equalsIgnoreCase(GNAT_EVENT_EMPTY_LIST))
					{
						imgGnatState = (ImageView)findViewById(R.id.imgGnatState);
						if (imgGnatState != null)
							imgGnatState.setImageDrawable(getResources().getDrawable(R.drawable.ic_stat_gnat_empty_list));
					}
				} 
				finally
				{
					// Runs in finally, so the retry counter resets for every acknowledgement even
					// if updating the icon throws.
					mTrySendPingToGnat = 0;
				}
			}
		};
		mDeviceChangeLstn = new DeviceChangeListener() 
		{
			@Override
			public void changed(DeviceChangeEvent e) 
			{
				// The event carries only an id; the device is looked up again in the shared
				// manager, and an unknown id is ignored.
				int lDeviceId = e.getId();
				DeviceClass lDevice = ((MobileTrackerApplication)getApplication()).getDeviceManager().deviceById(lDeviceId);
				if (lDevice != null)
				{
					// Persists the new position on a background thread through SaveDevice, then
					// redraws on the UI thread without waiting for the save.
					SaveDevice saveDevicetask = new SaveDevice();
					saveDevicetask.setDevice(lDevice);
					saveDevicetask.execute();

					putDeviceOnCartography(lDevice);
					// Aggiornamento del dispositivo inseguito...
					if (((MobileTrackerApplication)getApplication()).getFollowed() != null &&
							((MobileTrackerApplication)getApplication()).getFollowed().getCode().equals(lDevice.getCode())) 
					{
						((MobileTrackerApplication)getApplicationContext()).getFollowed().setAltitude(lDevice.getAltitude());
						((MobileTrackerApplication)getApplicationContext()).getFollowed().setLongitude(lDevice.getLongitude());
						((MobileTrackerApplication)getApplicationContext()).getFollowed().setLatitude(lDevice.getLatitude());
						((MobileTrackerApplication)getApplicationContext()).getFollowed().setDeviceDate(lDevice.getDeviceDate());
						((MobileTrackerApplication)getApplicationContext()).getFollowed().setSpeed(lDevice.getSpeed());
						((MobileTrackerApplication)getApplicationContext()).getFollowed().setDirection(lDevice.getDirection());
						// The followed device is matched by code rather than by object, so its
						// position fields are copied over before a milestone is considered.
						putMileStoneOnCartography(((MobileTrackerApplication)getApplication()).getFollowed());
					}
					// Recentres after every change; center itself returns early when automatic
					// framing is off or layout is not done.
					center();
				}
			}
		};
		mWiFiStateChangeLstn = new WiFiListener() {
			
			@Override
			public void changed(WiFiEvent ev) {
				// The first event only records the network type. A later event with a different
				// type, for example moving from Wi-Fi to mobile data, restarts the UDP service and
				// the position timer.
				if (mActiveNetworkTypeId == -1)
				{
					mActiveNetworkTypeId = ev.getNetInfoTypeId(); 
				}
				else
				{
					if (mActiveNetworkTypeId != ev.getNetInfoTypeId())
					{
						// Pending ping and position tasks are cancelled first so none of them
						// sends through the service being torn down.
						if (mSendPingTimerTask != null) 
						{
							mSendPingTimerTask.cancel();
							mSendPingTimerTask = null;
						}
						if (mSendMessagePositionTimerTask != null) 
						{
							mSendMessagePositionTimerTask.cancel();
							mSendMessagePositionTimerTask = null;
						}
						// Unbinds and stops the old service before binding a new one; the new
						// binding calls onServiceConnected, which resends the device list and
						// restarts pings.
						unbindService(mUdpListenerServiceConn);
						if (mUdpListenerService != null)
							mUdpListenerService.stopSelf();
						mUdpListenerService = null;
						mUdpListenerServiceIntent = new Intent(getApplicationContext(), UdpListenerService.class);
						bindService(mUdpListenerServiceIntent, mUdpListenerServiceConn, Context.BIND_AUTO_CREATE);
						startService(mUdpListenerServiceIntent);
						startSendMessagePosition();
					}
					mActiveNetworkTypeId = ev.getNetInfoTypeId(); 
				}
			}
		};
		// Delay events only redraw the device, so its icon colour follows the age of its last
		// position.
		mDeviceDelayLstn = new DeviceDelayListener() 
		{
			@Override
			public void delay(DeviceDelayEvent e) 
			{
				int lDeviceId = e.getId();
				DeviceClass lDevice = ((MobileTrackerApplication)getApplication()).getDeviceManager().deviceById(lDeviceId);
				if (lDevice != null)
				{
					putDeviceOnCartography(lDevice);
				}
			}
		};
		// Each incoming UDP packet lights the GPRS-in indicator for one second through gprsIn.
		mUdpInLstn = new UdpInListener() {
			
			@Override
			public void income(UdpInEvent e) {
				gprsIn();
			}
		};
	}
	
	private void refreshUI()
	{
		// The locate-me button starts hidden; only an active acknowledgement through
		// setDeviceRegistered makes it visible again.
		mBubbleReloading.setVisibility(View.INVISIBLE);
		mBtnLocateMe.setVisibility(View.GONE);

		if (isPocketModeOn())
		{
			imgPocketMode.setImageResource(R.drawable.ic_stat_pocket_mode_on);
		}
		else
		{
			imgPocketMode.setImageResource(R.drawable.ic_stat_pocket_mode_off);
		}

		// Si segue il device?
		if (mModeCompass)
			imgFollowingState.setImageResource(R.drawable.ic_stat_following_on);
		else
			imgFollowingState.setImageResource(R.drawable.ic_stat_following_off);

		// Both locate-me icons mirror the transmit_position_enabled preference, which the
		// LOCATEME_DIALOG toggles.
		if (!mPrefs.getBoolean(
				"transmit_position_enabled"
				, false))
		{
			mBtnLocateMe.setImageResource(R.drawable.ic_tab_locateme_on_selected);
			imgLocateMeState
					.setImageResource(R.drawable.ic_stat_locate_me_off);
		} else
		{
			mBtnLocateMe.setImageResource(R.drawable.ic_tab_locateme_off_selected);
			imgLocateMeState
					.setImageResource(R.drawable.ic_stat_locate_me_on);
		}

	}

	/**
	 * Revalidates the stored credentials when the endpoints are configured and the application
	 * reports a logged-in user. A primitive "-1" anywhere in the reply logs the user out,
	 * refreshes the menu and shows a toast; a failure shows the error dialog instead.
	 */
	private void trySoapLogin()
	{
		if (mSoapUrl != "NONE")
		{
			final boolean lLogged = ((MobileTrackerApplication)getApplication()).isLogged();
			if (lLogged)
			{
				// inizializzazione del dialog progress bar
				final ProgressDialog lProgressDlg = ProgressDialog
						.show(MainActivity.this,
								getResources().getString(R.string.msgWait),
								getResources().getString(R.string.msgLoginInAct),
								true, true,
								new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog)
									{
									}
								});
				
				// costruzione del task login
				final SoapLoginTask lSoapLoginTask = new SoapLoginTask(
						mSoapUserName, mSoapPassword, mSoapUrl,
						mSoapNameSpace, "validateuserlogin",
						mSoapAction);
				// The listener closes the progress dialog on both outcomes, and it is cancelable,
				// so the user can dismiss it early.
				lSoapLoginTask.setSoapLoginResultListener(new SoapLoginResultInterface() {
					
					@Override
					public void onResultSuccess(SoapObject result) {
						if (result != null)
						{
							for (int i = 0; i < result.getPropertyCount(); i++) {
								Object prop = result.getProperty(i);
								if (prop instanceof SoapPrimitive) {
									SoapPrimitive propObj = (SoapPrimitive) prop;
									if (propObj.toString().equalsIgnoreCase("-1"))
									{
										doLogout();
										invalidateOptionsMenu();
										Toast.makeText(MainActivity.this, R.string.msgLoginFailed, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
						// chiusura del dialog progress bar
						lProgressDlg.dismiss();
					}
					
					@Override
					public void onResultFailed(String resultMessage) {
						// chiusura del dialog progress bar
						lProgressDlg.dismiss();
						showErrorDialog(resultMessage);
					}
				});
				
				// esecuzione del task login
				lSoapLoginTask.execute();
			}
		}
		
	}
	
	/**
	 * Shows a modal alert with the given message and one OK button that only dismisses it.
	 */
	public void showErrorDialog(String message)
	{
		AlertDialog aDialog = new AlertDialog.Builder(this).setMessage(message).setTitle("ERRORE")
				.setNeutralButton(R.string.btnOk, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		aDialog.show();
	}
			

	/**
	 * Removes every device marker and info bubble from the map and clears the manager, then
	 * redraws all active devices from scratch. Milestones are kept while compass mode is on so the
	 * followed trail survives; otherwise they are removed and the direction memory reset.
	 */
	private void refreshObjects()
	{
		Iterator<Marker> markerListIterator = mMarkerManager.getMarkerValues().iterator();
		while (markerListIterator.hasNext())
		{
			Marker _marker = markerListIterator.next();
			if (_marker != null)
			{
				_marker.remove();
			}
		}
		Iterator<Marker> markerInfoListIterator = mMarkerManager.getMarkerInfoValues().iterator();
		while (markerInfoListIterator.hasNext())
		{
			Marker _info = markerInfoListIterator.next();
			if (_info != null)
			{
				_info.remove();
			}
		}
		mMarkerManager.clear();
		if (!mModeCompass)
		{
			Iterator<Marker> iterMileStones = mMarkerManager.milestoneList().iterator();
			while (iterMileStones.hasNext())
			{
				Marker _ms = iterMileStones.next();
				_ms.remove();
			}
			mLastMileStoneDirection = 0;
			mMarkerManager.clearAllMileStones();
		}
		// Rebuilds the reload queue: a device last positioned 90 seconds ago gives a delta of
		// 90000 ms and is queued, while one with no position date gets 0 and is not.
		mReloadingQueue.clear();
		Iterator<DeviceClass> activeListIterator = mDeviceManager.activeList().iterator();
		while (activeListIterator.hasNext())
		{
			DeviceClass dvc = activeListIterator.next();
			putDeviceOnCartography(dvc);
			Calendar now = Calendar.getInstance();
			long lDiffInMillis;
			if (dvc.getPositionDate() == null)
				lDiffInMillis = 0;
			else
				lDiffInMillis = now.getTimeInMillis() - 
					UtilsClass.longDateToCalendarLocal(dvc.getPositionDate().getTimeInMillis()).getTimeInMillis();
			scheduleReload(dvc, lDiffInMillis);
		}
		// Starts the chain only once the whole list has been queued, so one ReloadDeviceTask
		// handles the devices in sequence.
		startReloadScheduledDevices();
		
	}

	
	/**
	 * Sets the JVM default locale and updates the resource configuration of the given context, so
	 * strings resolved afterwards use that language.
	 */
	private void setLocale(Context context, String language) {
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Configuration configuration = new Configuration();
		configuration.locale = locale;
		context.getResources().updateConfiguration(configuration, context
				.getResources().getDisplayMetrics());
	}
	/**************************************************************************************************************
	 * 	Overrides per activity:
	 **************************************************************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must run before setUpMapIfNeeded and initialize because both look up
		// views. Setup continues with listener creation, device loading, the login check and
		// finally binding the UDP service, whose connection object must exist before bindService.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map3);
		setUpMapIfNeeded();

		final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// Posted to the map view so the opening camera move runs after the fragment view is
		// attached: a fixed point at zoom level 5.
		mapFragment.getView().post(new Runnable() {
	        @Override
	        public void run() 
	        {
	        	mMap.animateCamera(CameraUpdateFactory.newLatLngZoom( new LatLng(45.5850, 8.9822), GOOGLEMAP_DEFAULT_ZOOMLEVEL ));
	        }
	    });
		
		// Fires on every layout pass; the first pass after onResume reopens center.
		mapFragment.getView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() 
                    {
                    	mLayoutDone = true;
                    }
                });

		// Location and phone-state permissions are requested only when Android says no rationale
		// needs to be shown.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) 
		{
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, 
			        Manifest.permission.ACCESS_FINE_LOCATION)) 
			{
		        ActivityCompat.requestPermissions(this,
		        		new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 
		        		123);
			}
		}
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED) 
		{
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, 
			        Manifest.permission.READ_PHONE_STATE)) 
			{
		        ActivityCompat.requestPermissions(this,
		        		new String[]{Manifest.permission.READ_PHONE_STATE}, 
		        		123);
			}
		}
	    
	    initialize();
	    initializeListeners();
	    
	    try 
	    {
		    // A ParseException from a stored date stops loading at that row; the devices
		    // registered so far stay in the manager.
		    registerAllDevice();
		    registerMeAsADeviceClass();
		} catch (ParseException e)
		{
			e.printStackTrace();
		}
	    
	    // trySoapLogin reads the credentials set by initialize, so it runs after it.
	    trySoapLogin();
	    
	    createUdpListenerServiceConnection();
		mUdpReceiver = new UdpIncomingReceiver();
		mSmsReceiver = new SmsReceiver();
		mWiFiReceiver = new WiFiReceiver();
		
		// Bound and also started, so the service keeps running when this activity unbinds, until
		// stopSelf is called.
		mUdpListenerServiceIntent = new Intent(this, UdpListenerService.class);
		bindService(mUdpListenerServiceIntent, mUdpListenerServiceConn, Context.BIND_AUTO_CREATE);
		startService(mUdpListenerServiceIntent);
		
	}

	/**
	 * Runs on every return to the foreground and is also called directly when the logout dialogs
	 * close. It reloads preferences and devices, rebuilds timers, re-registers receivers,
	 * reapplies the follow mode, then redraws everything through refreshObjects.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		// mLockMode must be set before firstRunPreferences, because setRunned stores its value; on
		// the first run the key is absent and lmNotSet is used.
		int lLockModePrefs = mPrefs.getInt(ENUM_ACTIVITY_LOCKMODE, LockMode.lmNotSet.getValue());
		mLockMode = intToLockMode.get(lLockModePrefs);
		
		firstRunPreferences();
		
		setUpMapIfNeeded();

		// Timer tasks check mPaused and skip their network work when paused, unless pocket mode is
		// on.
		mPaused = false;
		// Cleared so center waits for the next layout pass of the map view.
		mLayoutDone = false;

		// ricaricare l'intervallo di calcolo del posizionamento
	    mSendMyPositionInterval = mPrefs.getString(
	    		"send_my_position_interval"
	    		, "5");
	    // The phone's code is group plus code, so "A" and "12" give "A12"; it keys this phone's
	    // marker and the me device.
	    mTabletCode = mPrefs.getString(
	    		"tablet_group"
	    		, "") + 
	    		mPrefs.getString(
	    		"tablet_code"
	    		, "");
	    
	    // Compared with the txtPocketModeActive and txtPocketModeNotActive strings to decide what
	    // keeps running while paused.
	    mPocketMode = mPrefs.getString(
	    		"pocket_mode"
	    		, getResources().getString(R.string.txtPocketModeNotActive));
	    mSoapUserName = mPrefs.getString(
	    		"default_account_username"
	    		, "");
	    mSoapPassword = mPrefs.getString(
	    		"default_account_password"
	    		, "");
	    
		// GPS updates at most every 400 ms and only after a move of at least 1 metre.
		mLocationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, 400L, 
				1.0f, this);

		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mImei = getImei();

		// New timers must exist before the scheduling calls below put tasks on them.
		resumeTimers();
		scheduleLastContactValidation();

	    try 
	    {
		    // Devices are reloaded from the database on each resume, replacing the manager's
		    // contents and reattaching the listeners.
		    registerAllDevice();
		    registerMeAsADeviceClass();
		} catch (ParseException e)
		{
			e.printStackTrace();
		}
	    
	    mUdpReceiver.addUdpInListener(mUdpInLstn);
		mUdpReceiver.addGnatAckEventListener(mGnatAckLstn);
		mWiFiReceiver.addWifiChangeEventListener(mWiFiStateChangeLstn);

	    try
		{   
	    	// In pocket mode onPause leaves the UDP receiver registered, so it is removed here
	    	// before registering again; Android throws IllegalArgumentException for a receiver
	    	// that is not registered, which is caught.
	    	unregisterReceiver(mUdpReceiver);
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
	    // Still registered when onResume runs again without onPause and onStop, as after the logout
	    // dialogs; only onDestroy releases the Wi-Fi receiver, so it goes first.
	    try
		{   
	    	unregisterReceiver(mWiFiReceiver);
	    	unregisterReceiver(mSmsReceiver);
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		registerReceiver(mUdpReceiver, new IntentFilter(UdpListenerService.UDP_BROADCAST));
		registerReceiver(mSmsReceiver, new IntentFilter(SMS_RECEIVED_ACTION));
		registerReceiver(mWiFiReceiver, new IntentFilter(WIFI_CONNECTIVITY_CHANGE));
		
		// Returns false while the service is not yet bound; on the first resume the send happens
		// later, from onServiceConnected.
		sendGumlToGnat();
		
		// Following a device turns compass mode on; passing true to toggleRotateView turns it off.
		if (((MobileTrackerApplication)getApplication()).getFollowed() != null) {
			toggleRotateView(false);
		} else {
			toggleRotateView(true);
		}

	    refreshUI();

		// Schedules position messages on the tLocateMe timer that resumeTimers just recreated.
		startSendMessagePosition();
		
		// Redrawing runs last because it depends on mModeCompass, set by toggleRotateView just
		// above.
		refreshObjects();
	}

	/**
	 * Back does not leave directly; it asks for confirmation and the dialog calls finish.
	 */
	@Override
	public void onBackPressed() 
	{
		showDialog(CONFIRM_BACK_PRESSED_DIALOG);
	}

	/**
	 * In pocket mode GPS updates and the UDP receiver stay active so background pings and position
	 * messages keep working; otherwise both are released. Delay listeners are detached, and the
	 * pending last-contact check and the UI timer are cancelled.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		mPaused = true;
		if (mPocketMode.equalsIgnoreCase(getResources().getString(R.string.txtPocketModeNotActive)))
		{
			mLocationManager.removeUpdates(this);
		}
		mUdpReceiver.removeUdpInListener(mUdpInLstn);
		if (mPocketMode.equalsIgnoreCase(getResources().getString(R.string.txtPocketModeNotActive)))
		{
			unregisterReceiver(mUdpReceiver);
		}
		unregisterAllDevice();
		if (mLastContactValidationTimerTask != null) 
		{
			mLastContactValidationTimerTask.cancel();
			mLastContactValidationTimerTask = null;
		}
		
		t.cancel();
		t.purge();
	}

	/**
	 * The SMS receiver is registered in onResume and released here; onResume also tries to
	 * unregister it first.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		unregisterReceiver(mSmsReceiver);		
	}

	/**
	 * Releases the service binding, the Wi-Fi receiver, GPS updates and the remaining timers; the
	 * UDP receiver is unregistered here only in pocket mode, since otherwise onPause already did
	 * it.
	 */
	@Override
	protected void onDestroy()
	{
		unbindService(mUdpListenerServiceConn);
		if (mUdpListenerService != null)
			mUdpListenerService.stopSelf();
		unregisterReceiver(mWiFiReceiver);
		if (isPocketModeOn())
			unregisterReceiver(mUdpReceiver);
		mLocationManager.removeUpdates(this);
		if (tGnatPing != null)
			tGnatPing.cancel();
		if (tLocateMe != null)
			tLocateMe.cancel();
		if (tValidateLastContact != null)
			tValidateLastContact.cancel();
		super.onDestroy();
	}

	/**************************************************************************************************************
	 * 	Listeners:
	 **************************************************************************************************************/
	//-------------------------------------------------------------------------------------------------
	/**
	 * Il listener del pulsante "centra"
	 */
	private OnClickListener centerListener = new OnClickListener() 
	{
		// Re-enables automatic framing, which a map gesture turns off, and frames at once.
		@Override
		public void onClick(View v)
		{
			mAutomaticFrame = true;
			center();
		}
	};

	//-------------------------------------------------------------------------------------------------
	/**
	 * Il listener del pulsante "posiziona-menu"
	 */
	private OnClickListener locateMeListener = new OnClickListener() 
	{
		// Opens the dialog that switches position transmission on or off.
		@Override
		public void onClick(View v)
		{
			showDialog(LOCATEME_DIALOG);
		}
	};

	/**
	 * Queues a five second task on the shared timer; if onPause has cancelled that timer, schedule
	 * throws IllegalStateException and a new Timer takes the task.
	 */
	private OnClickListener locateMeStateClickListener = new OnClickListener() {
		@Override
		public void onClick(View v)
		{
			closeAllBubbles();

			mHideBubbleInfoTimerTask = new TimerTask() {
				@Override
				public void run()
				{
					handler.post(new Runnable() {
						public void run() {
						}
					});
				}
			};

			try
			{
				t.schedule(mHideBubbleInfoTimerTask, 5000);
			}
			catch (IllegalStateException e)
			{
				t = new Timer();
				t.schedule(mHideBubbleInfoTimerTask, 5000);
			}
		}
	};
	
	/**
	 * Opens the options menu from the on-screen settings icon.
	 */
	private OnClickListener mainMenuSettingsClickListener = new OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			openOptionsMenu();
		}
	};
	
	/**
	 * Only deltas strictly above one minute are queued: 60000 ms is skipped, 60001 ms is queued.
	 */
	private void scheduleReload(DeviceClass device, long delta)
	{
		// si considerano delta maggiori di un minuto
		if (delta > 60000) 
		{
			mReloadingQueue.add(device);
		}
	}
	
	/**
	 * Starts the reload chain by taking the first queued device, starting the spinner and showing
	 * its name in the reload bubble. The request is stored in mEnvelope, which ReloadDeviceTask
	 * reads in the background, so only one reload runs at a time and the next begins from
	 * onPostExecute.
	 */
	private void startReloadScheduledDevices()
	{
		if (mReloadingQueue.size() == 0) return;
		if (mSoapNameSpace == "NONE") return;
		DeviceClass dvc = mReloadingQueue.poll();
		if (dvc != null)
		{
			Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), 
					R.drawable.rotate);
			anim.setInterpolator(new LinearInterpolator());

			anim.setRepeatCount(Animation.INFINITE);

			mImgReloading.startAnimation(anim);

			// Request for getDeviceDataByIdAndUserName with the device's imported id and the
			// stored user name as parameters.
			SoapObject request = new SoapObject(mSoapNameSpace, mSoapMethod);

			/**
			 * Aggiunta del parametro deviceId
			 */

			PropertyInfo deviceIdPI = new PropertyInfo();

			deviceIdPI.setName("id");
			deviceIdPI.setValue(dvc.getImportedID());
			deviceIdPI.setType(Integer.class);

			request.addProperty(deviceIdPI);

			PropertyInfo loggedUserNamePI = new PropertyInfo();

			loggedUserNamePI.setName("username");
			loggedUserNamePI.setValue(mSoapUserName);
			loggedUserNamePI.setType(String.class);

			request.addProperty(loggedUserNamePI);

			mEnvelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			mEnvelope.setOutputSoapObject(request);

			// Se ce' un device in ricarica utilizzare questa bolla
			mBubbleReloading.setVisibility(View.VISIBLE);
			TextView txvDeviceSpeechLabel = (TextView) findViewById(R.id.reloadingDeviceName);
			txvDeviceSpeechLabel.setText(dvc.getShowName());

			// Costruzione del task
			ReloadDeviceTask reloadTask = new ReloadDeviceTask(dvc);
			reloadTask.execute();
		}
	}
	
	/**
	 * Continues the chain started by startReloadScheduledDevices, building the same request for
	 * the next device without restarting the animation. An empty queue ends the chain and hides
	 * the spinner and bubble.
	 */
	private void nextScheduledDeviceToReload()
	{
		DeviceClass dvc = mReloadingQueue.poll();
		if (dvc == null)
		{
			mImgReloading.setAnimation(null);
			mImgReloading.setVisibility(View.INVISIBLE);
			mBubbleReloading.setVisibility(View.INVISIBLE);
		}
		else
		{
			SoapObject request = new SoapObject(mSoapNameSpace, mSoapMethod);
	
			/**
			 * Aggiunta del parametro deviceId
			 */
	
			PropertyInfo deviceIdPI = new PropertyInfo();
	
			deviceIdPI.setName("id");
			deviceIdPI.setValue(dvc.getImportedID());
			deviceIdPI.setType(Integer.class);
	
			request.addProperty(deviceIdPI);
	
			PropertyInfo loggedUserNamePI = new PropertyInfo();
	
			loggedUserNamePI.setName("username");
			loggedUserNamePI.setValue(mSoapUserName);
			loggedUserNamePI.setType(String.class);
	
			request.addProperty(loggedUserNamePI);
	
			mEnvelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			mEnvelope.setOutputSoapObject(request);
	
			TextView txvDeviceSpeechLabel = (TextView) findViewById(R.id.reloadingDeviceName);
			txvDeviceSpeechLabel.setText(dvc.getShowName());
	
			// Costruzione del task
			ReloadDeviceTask reloadTask = new ReloadDeviceTask(dvc);
			reloadTask.execute();
		}
	}
	
	/**
	 * Ends the chain after a failed reload: the spinner and bubble are hidden and a dialog
	 * proposes logout. Devices still queued stay there until refreshObjects clears the queue.
	 */
	private void terminateSchedulingDevice()
	{
		mImgReloading.setAnimation(null);
		mImgReloading.setVisibility(View.INVISIBLE);
		mBubbleReloading.setVisibility(View.INVISIBLE);

		LayoutInflater lInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	  	
	  	View lLayout = lInflater.inflate(R.layout.must_logout_dialog,
				(ViewGroup) findViewById(R.id.root));

	  	
	  	Button btnYes = (Button)lLayout.findViewById(R.id.btnYes);
	  	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setTitle(R.string.dlgAlertTitle);

		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setView(lLayout);
		
	  	final AlertDialog dialog = dialogBuilder.create();
		
		// Dismissal, by the button or otherwise, calls onResume directly, which reloads devices
		// and redraws the map after any logout.
		dialog.setOnDismissListener(new OnDismissListener() 
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					MainActivity.this.onResume();
				}
			});
		
		btnYes.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v)
			{
				doLogout();
			    dialog.dismiss();
			}
			
		});
		dialog.show();
	}
	
	
	/**
	 * Persists the reloaded device in the background and redraws it with its fresh position.
	 */
	private void postExecuteReloadTask(DeviceClass toReload)
	{
		SaveDevice saveDevicetask = new SaveDevice();
		saveDevicetask.setDevice(toReload);
		saveDevicetask.execute();
		putDeviceOnCartography(toReload);
	}
	
	/**
	 * Rotation gestures and the built-in compass are off because the bearing is driven by compass
	 * mode in onLocationChanged.
	 */
	private void setUpMap()
	{
		mMap.getUiSettings().setRotateGesturesEnabled(false);
		mMap.getUiSettings().setCompassEnabled(false);
		mMap.getUiSettings().setMapToolbarEnabled(false);

		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) 
			{
				// Only device markers carry a snippet (the show name), so the phone's marker, info
				// bubbles and milestones fall through to the default behaviour; a route also needs
				// the phone's position as its origin.
				if (marker.getSnippet() == null) return false;
				if (mMeMarker == null) return false;

				final LatLng origin = mMeMarker.getPosition();
				final LatLng dest = marker.getPosition();

				// Tapping the device whose route is shown removes that route before offering to
				// calculate a new one.
				if ((mMarkerManager.getTrack() != null) && (marker.getId().equalsIgnoreCase(mMarkerManager.getTrack().getId()))) 
				{
					Iterator<Polyline> iterPolyLines = mMarkerManager.polylineList().iterator();
					while (iterPolyLines.hasNext())
					{
						Polyline _p = iterPolyLines.next();
						_p.remove();
					}
					mMarkerManager.setTrack(null);
				}
				LayoutInflater lInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			  	View lLayout = lInflater.inflate(R.layout.calculate_route_dialog,
						(ViewGroup) findViewById(R.id.root));
			  	final Button btnYes = (Button)lLayout.findViewById(R.id.btnYes);
			  	final Button btnNo  = (Button)lLayout.findViewById(R.id.btnNo);
			  	final TextView dlgMessage = (TextView)lLayout.findViewById(R.id.txtCalculateRouteMessage);
			  	String lShowMessage = getResources().getText(R.string.msgStartCalculateRoute).toString();
			  	// The message's xxx placeholder is replaced by a line break and the device name.
			  	lShowMessage = lShowMessage.replace("xxx", "\n" + marker.getSnippet());
			  	dlgMessage.setText(lShowMessage);
			  	final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
			  	dialogBuilder.setTitle(R.string.dlgAlertTitle);
				dialogBuilder.setView(lLayout);
			  	final AlertDialog dialog = dialogBuilder.create();
				
				// The progress dialog is a field of the listener so both result callbacks can
				// close it.
				btnYes.setOnClickListener(new OnClickListener() {
					
					// ProgressDialog da tenere fuori dal download
					ProgressDialog progressDlg;
					
					@Override
					public void onClick(View v) 
					{
						dialog.dismiss();
						progressDlg = ProgressDialog
								.show(MainActivity.this,
								getResources().getString(R.string.msgWait),
								getResources().getString(R.string.msgPerformRouteCalculation),
								true, true,
								new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) 
									{
									}
								});
						// Getting URL to the Google Directions API
						String url = getDirectionsUrl(origin, dest);
						DownloadTask downloadTask = new DownloadTask();
						downloadTask.setOnResultListener(new OnAsyncResultInterface() {
							
							// A new route replaces every existing polyline, and the tapped marker
							// is recorded as the track target.
							@Override
							public void onResultSuccess(int resultCode, PolylineOptions lineOptions)
							{
								progressDlg.dismiss();
								Iterator<Polyline> iterPolyLines = mMarkerManager.polylineList().iterator();
								while (iterPolyLines.hasNext())
								{
									Polyline _p = iterPolyLines.next();
									_p.remove();
								}
								Polyline lPolyline = mMap.addPolyline(lineOptions);
								mMarkerManager.addPolyLine(lPolyline);
								mMarkerManager.setTrack(marker);
							}
							
							@Override
							public void onResultFail(int resultCode)
							{
								progressDlg.dismiss();
							}
						});
						// Start downloading json data from Google Directions API
						downloadTask.execute(url);
					}
				});
				btnNo.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});
				dialog.show();
				
				return true;
			}
		});
		
	}
	
	/**
	 * Every column is read as a string and parsed: numbers through UtilsClass, dates through
	 * stringDateToCalendar, and flags through Boolean.parseBoolean, which is true only for "true"
	 * in any case. A ParseException from a date propagates to registerAllDevice.
	 */
	private DeviceClass cursorToDevice(Cursor cursor) throws ParseException
	{
		  DeviceClass returnDevice = new DeviceClass();
		  returnDevice.setId(cursor.getInt(cursor.getColumnIndex(
				  DeviceMetaData.ID)));
		  returnDevice.setShowName(cursor.getString(cursor.getColumnIndex(
				  DeviceMetaData.NAME)));
		  returnDevice.setCode(cursor.getString(cursor.getColumnIndex(
				  DeviceMetaData.DEVICECODE)));
		  returnDevice.setPhoneNumber(cursor.getString(cursor.getColumnIndex(
				  DeviceMetaData.PHONENUMBER)));
		  returnDevice.setLatitude(UtilsClass.internalParseDouble(cursor.getString(cursor.getColumnIndex(
				  DeviceMetaData.LATITUDE))));
		  returnDevice.setLongitude(UtilsClass.internalParseDouble(cursor.getString(cursor.getColumnIndex(
				  DeviceMetaData.LONGITUDE))));
		  returnDevice.setAltitude(UtilsClass.internalParseInteger(cursor.getString(cursor.getColumnIndex(
				  DeviceMetaData.ALTITUDE))));
		  returnDevice.setDirection(UtilsClass.internalParseInteger(cursor.getString(cursor.getColumnIndex(
				  DeviceMetaData.DIRECTION))));
		  returnDevice.setSpeed(UtilsClass.internalParseInteger(cursor.getString(cursor.getColumnIndex(
				  DeviceMetaData.SPEED))));
		  returnDevice.setPositionDate(UtilsClass.stringDateToCalendar(
				  cursor.getString(cursor.getColumnIndex(DeviceMetaData.POSITION_DATE))));
		  returnDevice.setDeviceDate(UtilsClass.stringDateToCalendar(
				  cursor.getString(cursor.getColumnIndex(DeviceMetaData.DEVICE_DATE))));
		  returnDevice.setContent(cursor.getString(cursor.getColumnIndex(DeviceMetaData.CONTENT)));
		  returnDevice.setActive(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(
				  DeviceMetaData.ACTIVE))));
		  returnDevice.setFrame(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(
				  DeviceMetaData.FRAMED))));
		  returnDevice.setImported(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(
				  DeviceMetaData.IMPORTED))));
		  returnDevice.setImportedID(UtilsClass.internalParseInteger(cursor.getString(
				  cursor.getColumnIndex(DeviceMetaData.IMPORTED_ID))));

		  return returnDevice;
	}

	/**
	 * Creates a new me device holding only the tablet code; onLocationChanged later fills in its
	 * position, speed and heading.
	 */
	private void registerMeAsADeviceClass()
	{
		DeviceClass lMe = new DeviceClass();
		lMe.setCode(mTabletCode);
		((MobileTrackerApplication)getApplicationContext()).setMe(lMe);
	}
	
	/**
	 * Has an empty body; the locate-me state click calls it before queuing its timer task.
	 */
	private void closeAllBubbles()
	{
	}
	
	/**
	 * Detaches delay listeners from the old devices, empties the manager, then registers one
	 * device per database row with both listeners attached. A null cursor leaves the manager
	 * empty.
	 */
	private void registerAllDevice() throws ParseException
	{
		unregisterAllDevice();
		mDeviceManager.clear();
		DeviceClass device;
		Cursor cur = mMtDb.fetchDevices();
		if (cur != null)
		{
			cur.moveToFirst();
			while ( !cur.isAfterLast() )
			{
			    device = cursorToDevice(cur);
			    device.addDeviceChangeEventListener(mDeviceChangeLstn);
				device.addDeviceDelayEventListener(mDeviceDelayLstn);
				mDeviceManager.registerDevice(device);
			    cur.moveToNext();
			}
			cur.close();
		}
	}
	
	/**
	 * Removes only the delay listener from each device, so change events still reach this activity
	 * while paused.
	 */
	private void unregisterAllDevice()
	{
		Iterator<DeviceClass> iterDevice = mDeviceManager.deviceList().iterator();
		while (iterDevice.hasNext())
		{
			DeviceClass _device = iterDevice.next();
			_device.removeDeviceDelayEventListener(mDeviceDelayLstn);
		}
	}
	
	/**
	 * Uses the telephony device id and falls back to the stored imei preference, or its literal
	 * default, when the platform returns null.
	 */
	private String getImei()
	{
		String lImei = telephonyManager.getDeviceId();
		if (lImei == null)
		{
			lImei = mPrefs.getString(
					"imei"
					, "000000000000000");
		}
		return lImei;
	}
	
	//-------------------------------------------------------------------------------------------------
	/**
	 * Interpretazione dell'evento di ricezione dati UDP 
	 */
	private void gprsIn()
	{
		final ImageView imgGprs = (ImageView)findViewById(R.id.imgGprsIn);
		imgGprs.setImageResource(R.drawable.ic_stat_gprs_in_on);
		
		
		mGprsOutTimerTask = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						imgGprs.setImageResource(R.drawable.ic_stat_gprs_in_off);
					}
				});
			}
		};

		t.schedule(mGprsOutTimerTask, 1000);
		
	}

	//-------------------------------------------------------------------------------------------------
	/**
	 * 	Interpretazione dell'evento di spedizione dati UDP
	 * 
	 * @param netUnreachable
	 * 			Nel caso la spedizione sia fallita, per verificare se dovuto ad un'assenza della
	 * 			copertura dati.
	 */
	private void gprsOut(final boolean netUnreachable, String packetKind)
	{
		final ImageView imgGprs = (ImageView)findViewById(R.id.imgGprsOut);
		if (packetKind.equalsIgnoreCase("P"))
		{
			imgGprs.setImageResource(R.drawable.ic_stat_gprs_out_on_ping);
		}
		else if (packetKind.equalsIgnoreCase("G"))
		{
			imgGprs.setImageResource(R.drawable.ic_stat_gprs_out_on_guml);
		}
		else if (packetKind.equalsIgnoreCase("L"))
		{
			imgGprs.setImageResource(R.drawable.ic_stat_gprs_out_on_location);
		}
		else
		{
			imgGprs.setImageResource(R.drawable.ic_stat_gprs_out_on);
		}
		
		mGprsOutTimerTask = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						if (netUnreachable) {
							imgGprs.setImageResource(R.drawable.ic_stat_gprs_out_na);
						} else {
							imgGprs.setImageResource(R.drawable.ic_stat_gprs_out_off);
						}
						}
				});
			}
		};

		// Same recovery as the locate-me click: a cancelled timer is replaced and the task
		// scheduled again.
		try {
			t.schedule(mGprsOutTimerTask, 1000);
		} catch (IllegalStateException e1) {
			t = new Timer();
			t.schedule(mGprsOutTimerTask, 1000);

		}

	}

	
	/**
	 * Runs on the SaveDevice background thread. Numbers are written as strings to match how
	 * cursorToDevice reads them back, dates go through calendarDateToStringUTC, and the active,
	 * framed and imported flags are not set here.
	 */
	private void saveDeviceToDatabase(DeviceClass device)
	{
		DeviceMetaData lDeviceMetaData = new DeviceMetaData();

		try 
		{
			lDeviceMetaData.setID(Integer.toString(device.getId()));
			lDeviceMetaData.setAltitude(Integer.toString(device.getAltitude()));
			lDeviceMetaData.setContent(device.getContent());
			lDeviceMetaData.setDeviceCode(device.getCode());
			lDeviceMetaData.setDeviceDate(UtilsClass.calendarDateToStringUTC(device.getDeviceDate()));
			lDeviceMetaData.setDirection(Integer.toString(device.getDirection()));
			lDeviceMetaData.setLatitude(Double.toString(device.getLatitude()));
			lDeviceMetaData.setLongitude(Double.toString(device.getLongitude()));
			lDeviceMetaData.setName(device.getShowName());
			lDeviceMetaData.setPhoneNumber(device.getPhoneNumber());
			lDeviceMetaData.setPositionDate(UtilsClass.calendarDateToStringUTC(device.getPositionDate()));
			lDeviceMetaData.setSpeed(Integer.toString(device.getSpeed()));
			mMtDb.updateADevice(lDeviceMetaData);
			
		} 
		finally 
		{
		}
	}
	
	/**
	 * Chooses the icon from speed and age. Below 10 the stop icon is used unrotated; otherwise the
	 * moving icon is rotated to the device heading. An age under 10 s is green, 10 to 30 s
	 * inclusive orange and over 30 s red, so 25 s gives orange.
	 */
	private Bitmap getDeviceBitMap(Calendar positionDate, int speed, int direction)
	{
		Bitmap returnBitmap;
		int lIcon = 0;
		
		Calendar now = Calendar.getInstance();
		long lDiffInMillis = now.getTimeInMillis() - 
				UtilsClass.longDateToCalendarLocal(positionDate.getTimeInMillis()).getTimeInMillis();
		if (speed < 10)
		{
			if (lDiffInMillis < 10000) lIcon = R.drawable.ic_stop_green;
			if (lDiffInMillis >= 10000  && lDiffInMillis <= 30000) lIcon = R.drawable.ic_stop_orange;
			if (lDiffInMillis > 30000) lIcon = R.drawable.ic_stop_red;
			returnBitmap = BitmapFactory.decodeResource(this.getResources(), lIcon);
		}
		else
		{
			if (lDiffInMillis < 10000) lIcon = R.drawable.ic_device_green;
			if (lDiffInMillis >= 10000  && lDiffInMillis <= 30000) lIcon = R.drawable.ic_device_orange;
			if (lDiffInMillis > 30000) lIcon = R.drawable.ic_device_red;
			// In compass mode the map is already turned by the camera bearing, so it is
			// subtracted: heading 90 with bearing 30 rotates the icon by 60 degrees.
			if (!mModeCompass)
				returnBitmap = rotate(lIcon, direction);
			else
				returnBitmap = rotate(lIcon, direction - mMap.getCameraPosition().bearing);
		}
		return returnBitmap;
	}
	
	/**
	 * Builds the Directions request from the base URL preference and the stored key: origin (1.5,
	 * 2.5) and destination (3.0, 4.0) give the base plus
	 * json?origin=1.5,2.5&destination=3.0,4.0&sensor=false&key= and the stored key.
	 */
	private String getDirectionsUrl(LatLng origin,LatLng dest)
	{
         // Origin of route
         String str_origin = "origin="+origin.latitude+","+origin.longitude;
         // Destination of route
         String str_dest = "destination="+dest.latitude+","+dest.longitude;
         // Sensor enabled
         String sensor = "sensor=false";
         // Building the parameters to the web service
         String parameters = str_origin+"&"+str_dest+"&"+sensor;
         // Output format
         String output = "json";
         String googleMapsApiKey = "&key=" 
        		+ mPrefs.getString(
     				"google_maps_api_key"
     				, "key_not_found");
         // Building the url to the web service
         String url;
         url = mPrefs.getString("directions_url", "https://maps.googleapis.com/maps/api/directions/")+output+"?"+parameters+googleMapsApiKey;
         return url;
	}
	
	/**
	 * Drops a milestone for the followed device only while it moves faster than 10, its heading
	 * has changed since the last milestone, and both latitude and longitude are above 0.
	 * addMileStone may return an older marker, which is removed from the map and the manager.
	 */
	private void putMileStoneOnCartography(DeviceClass milestone)
	{
		if (milestone == null)
			return;
		if (milestone.getSpeed() > 10 && 
			mLastMileStoneDirection != milestone.getDirection() &&
			milestone.getLatitude() > 0 &&
			milestone.getLongitude() > 0)
		{
			mLastMileStoneDirection = milestone.getDirection();
			Marker mMileStoneMarker = 
				mMap.addMarker(new MarkerOptions()
							.position(new LatLng(milestone.getLatitude(), milestone.getLongitude()))
							.anchor(0.5f, 0.5f)
							.icon(BitmapDescriptorFactory.fromResource((R.drawable.ic_milestone))));
			Marker mileStoneToRemove = mMarkerManager.addMileStone(mMileStoneMarker);
			if (mileStoneToRemove != null)
			{
				mileStoneToRemove.remove();
				mMarkerManager.removeMileStone(mileStoneToRemove);
			}
		}
	}

	/**
	 * Redraws one device as two markers at the same point: the rotated icon and an info bubble
	 * anchored above it. A device whose latitude and longitude are both 0 is not drawn. Any old
	 * markers under its code are removed first, so each code has at most one pair on the map.
	 */
	private void putDeviceOnCartography(DeviceClass device)
	{
		mDeviceMarker = null;
		mDeviceInfo = null;
		String lShowDateTime = mPrefs.getString(
				"show_date_time"
				, "Si");
		String lShowAll      = mPrefs.getString(
				"show_all"
				, "Si");
		if (device != null &&
			(device.getLatitude() != 0 ||
			 device.getLongitude() != 0))
		{
			// Recuperare il device dal marker
			mDeviceMarker = mMarkerManager.getMarker(device.getCode());
			if (mDeviceMarker != null)
			{
				mDeviceMarker.remove();
				mMarkerManager.removeMarker(device.getCode());
			}
			mDeviceInfo = mMarkerManager.getMarkerInfo(device.getCode());
			if (mDeviceInfo != null)
			{
				mDeviceInfo.remove();
				mMarkerManager.removeMarkerInfo(device.getCode());
			}
			
			int lSpeed = device.getSpeed();
			Bitmap bmInfo = BalloonViewToBitmap(device.getShowName(), 
						device.getPositionDateToLocalString(), 
						Integer.toString(lSpeed) + " km/h");

			Bitmap lBitmap = getDeviceBitMap(device.getPositionDate(), 
														device.getSpeed(),
														device.getDirection());					
			
			
						
			mDeviceMarker = mMap.addMarker(new MarkerOptions()
					.position(new LatLng(device.getLatitude(), device.getLongitude()))
					.snippet(device.getShowName())
					.anchor(0.5f, 0.5f)
					.icon(BitmapDescriptorFactory.fromBitmap(lBitmap)));
			// The bubble is visible when either show_date_time or show_all is "si" in any case;
			// the framed flag passed to registerMarker decides whether center includes the device.
			mDeviceInfo = mMap.addMarker(new MarkerOptions().position(new LatLng(device.getLatitude(), device.getLongitude()))
					.anchor(0.5f, 1.5f)
					.icon(BitmapDescriptorFactory.fromBitmap(bmInfo))
					.visible(lShowDateTime.equalsIgnoreCase("si") || lShowAll.equalsIgnoreCase("si")));
			mMarkerManager.registerMarker(device.getCode(), mDeviceMarker, device.isFrame());
			mMarkerManager.registerMarkerInfo(device.getCode(), mDeviceInfo);
		}
	}
	
	/**
	 * The service field is copied to a local because onServiceDisconnected can null it. Each ping
	 * sets the waiting icon, goes to the gnatport port (default 8000; a non-numeric value throws
	 * NumberFormatException) and counts as an unanswered try until an acknowledgement resets the
	 * counter.
	 */
	private void sendPingToGnat()
	{
		UdpListenerService lUdpListenerService = mUdpListenerService;
		if (lUdpListenerService != null)
		{
			// preparare il messaggio gnat da inviare
			String lCentralCode = mPrefs.getString(
					"central_code"
					, "");
			GnatProtocolClass guml = new GnatProtocolClass(mImei, lCentralCode);
			String message = null;
			
			String lGnatIpAddress = mPrefs.getString(
					"gnatipaddress"
					, "");

			int server_port = Integer.parseInt(mPrefs.getString(
					"gnatport"
					, "8000"));
			
			// aggiornare il bubble:
			ImageView imgGnatState = (ImageView)findViewById(R.id.imgGnatState);
			if (imgGnatState != null)
				imgGnatState.setImageDrawable(getResources().getDrawable(R.drawable.ic_stat_gnat_wait));
			try
			{
				message = guml.getPing();
			}
			catch (ParserConfigurationException parseException)
			{
				parseException.printStackTrace();
			}
			boolean netUnreachable = false;
			lUdpListenerService.sendUDP(message, lGnatIpAddress, server_port);
			incTrySendPingToGnat();
			gprsOut(netUnreachable, "P");
		}
		
	}
	
	// Imposta il flag per la visualizzazione dello strumento posiziona-telefono
	private void setDeviceRegistered(boolean registered)
	{
		// The locate-me button appears only when the phone is registered and has a tablet code.
		mIsRegistered = registered;
		if (mIsRegistered && mTabletCode.length() > 0)
			mBtnLocateMe.setVisibility(View.VISIBLE);
		else
			mBtnLocateMe.setVisibility(View.GONE);
	}
	
	/**
	 * Sends the prepared message only when the service is bound, the text is not empty and
	 * transmission is enabled. It goes to the gnatdeviceport port, which is separate from the
	 * gnatport used for pings and the device list.
	 */
	private void sendPositionMessage(String message)
	{
		if (mUdpListenerService == null) return;
		if (message.length() == 0) return;
		if (!mPrefs.getBoolean(
				"transmit_position_enabled"
				, false))
		{
			return;
		}
		int device_port = Integer.parseInt(mPrefs.getString(
				"gnatdeviceport"
				, "8000"));
		boolean netUnreachable = false;
		mUdpListenerService.sendUDP(message, 
				mPrefs.getString(
				"gnatipaddress"
				, ""), 
				device_port);
		gprsOut(netUnreachable, "L");
	}

	/**
	 * Sends the active device list to the gnat server and returns true once sent. It returns false
	 * when the service is not bound, or when no server address is set, which also shows the base
	 * icon and records noconfig; onServiceConnected starts pinging only on true.
	 */
	private boolean sendGumlToGnat()
	{
		UdpListenerService lUdpListenerService = mUdpListenerService;
		if (lUdpListenerService == null)
			return false;
			
		String lGnatIpAddress = mPrefs.getString(
				"gnatipaddress"
				, "");
		if (lGnatIpAddress.trim().length() == 0)
		{
			if (this.imgGnatState != null)
				this.imgGnatState.setImageDrawable(getResources().getDrawable(R.drawable.ic_stat_gnat));
			mGnatEvent = GNAT_EVENT_NO_CONFIG;
			return false;
		}

		String lCentralCode = mPrefs.getString(
				"central_code"
				, "");
		// preparare il messaggio gnat da inviare
		GnatProtocolClass guml = new GnatProtocolClass(mImei, lCentralCode);
		String message = null;
			
		int server_port = Integer.parseInt(mPrefs.getString(
				"gnatport"
				, "8000"));
		
		// aggiornare il bubble:
		ImageView imgGnatState = (ImageView)findViewById(R.id.imgGnatState);
		if (imgGnatState != null)
			imgGnatState.setImageDrawable(getResources().getDrawable(R.drawable.ic_stat_gnat_wait));
		try
		{
			message = guml.getGuml(mDeviceManager.activeList());
		}
		catch (ParserConfigurationException parseException)
		{
			parseException.printStackTrace();
		}
		boolean netUnreachable = false; 
		lUdpListenerService.sendUDP(message, lGnatIpAddress, server_port);
		gprsOut(netUnreachable, "G");
		return true;
	}
	
	/**
	 * With pings every 30 s and no acknowledgement, the count reaches 4 on the fourth ping, about
	 * two minutes in, and the noresponse state is shown.
	 */
	private void incTrySendPingToGnat()
	{
		mTrySendPingToGnat++;
		if (mTrySendPingToGnat > 3)
		{
			ImageView imgGnatState = (ImageView)findViewById(R.id.imgGnatState);
			if (imgGnatState != null)
				imgGnatState.setImageDrawable(getResources().getDrawable(R.drawable.ic_stat_gnat_noresponse));
			mGnatEvent = GNAT_EVENT_NO_RESPONSE;
		}
	}
	
	/**
	 * First ping after 30 s, then every 30 s on tGnatPing. While paused it pings only in pocket
	 * mode.
	 */
	private void startSendPingToGnat()
	{
		mSendPingTimerTask = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						if (!mPaused || isPocketModeOn())
							sendPingToGnat();
					}
				});
			}
		};

		tGnatPing.schedule(mSendPingTimerTask, 30000, 30000);
	}
	
	/**
	 * First run after 10 s, then every interval seconds, so "5" gives 5000 ms. A message goes out
	 * only when not paused or in pocket mode, gnat has acknowledged active, a me device exists and
	 * transmission is enabled.
	 */
	private void startSendMessagePosition()
	{
		mSendMessagePositionTimerTask = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						if (!mPaused || isPocketModeOn())
						{
							// Solo se gnat OK
							if (mIsRegistered)
							{
								// *************** SEND POSITION MESSAGE **************
								String lPositionMessage;
								if (((MobileTrackerApplication)getApplicationContext()).getMe() != null)
								{
									if (mPrefs.getBoolean(
											"transmit_position_enabled"
											, false))
									{    			
										lPositionMessage = ((MobileTrackerApplication)getApplicationContext())
												.getMe().sendPositionMessage(mPrefs.getString(
														"central_code"
														, ""));
										sendPositionMessage(lPositionMessage);
									}
								}
							}
						}
					}
				});
			}
		};

		tLocateMe.schedule(mSendMessagePositionTimerTask, 
				10000, // dopo 10 secondi il primo trigger
				Integer.parseInt(mSendMyPositionInterval) * 1000);
	}
	/**
	 * The first run is detected by the absence of the lockmode key, which setRunned writes.
	 */
	private boolean getFirstRun()
	{
		return !mPrefs.contains(ENUM_ACTIVITY_LOCKMODE);
	}
	
	private void setRunned()
	{
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt(ENUM_ACTIVITY_LOCKMODE, mLockMode.getLockModeValue());
		editor.commit();
	}
	
	/**
	 * Opens PasswordActivity and writes the lockmode key at once, so this happens only on the
	 * first resume ever.
	 */
	private void firstRunPreferences()
	{
		if (getFirstRun())
		{
			Intent intent = new Intent(getApplicationContext(),	PasswordActivity.class);
			startActivity(intent);
			setRunned();
		}
	}
	
	//-------------------------------------------------------------------------------------------------
	/**
	 * Rotate an image.
	 *
	 * @param id
	 * 			the id of bitmap drawable
	 * @param bearing
	 * 			rotation in degrees
	 * @return The rotated image
	 */
	private Bitmap rotate(int id, float bearing)
	{
		// Rotates the drawable about its origin by bearing degrees with filtering on; for angles
		// that are not multiples of 90 the result is larger than the source to hold the turned
		// image.
		Bitmap lBitmapOrg = BitmapFactory.decodeResource(this.getResources(), id);
		Matrix lMatrix = new Matrix();
		lMatrix.postRotate(bearing);
		Bitmap lBitmapNew = Bitmap.createBitmap(lBitmapOrg, 0, 0, lBitmapOrg.getWidth(), lBitmapOrg.getHeight(), lMatrix, true);
		return lBitmapNew;
	}

	/**
	 * A single check 30 s after each resume, not a repeating one: every active device whose last
	 * position is at least a minute old is redrawn so its icon turns red.
	 */
	private void scheduleLastContactValidation()
	{
		if (tValidateLastContact != null)
			tValidateLastContact.cancel();
		tValidateLastContact = new Timer();
		mLastContactValidationTimerTask = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						try{
							Iterator<DeviceClass> iterDevices = 
									mDeviceManager.activeList().iterator();
							while (iterDevices.hasNext())
							{
								DeviceClass _device = iterDevices.next();
								if (invalidateLastContact(_device.getPositionDateToLocalString()))
									putDeviceOnCartography(_device);
							}
						}
						catch (Resources.NotFoundException e)
						{
							e.printStackTrace();
						}
					}
				});
			}
		};
		tValidateLastContact.schedule(mLastContactValidationTimerTask, 30000);
	}
	
	/**
	 * The UI timer and the position timer are always recreated, because cancelled timers reject
	 * new tasks; the ping timer is created only once.
	 */
	private void resumeTimers()
	{
		if (t != null)
			t.cancel();
		t = new Timer();
		if (tGnatPing == null)
			tGnatPing = new Timer();
		if (tLocateMe != null)
		{
			tLocateMe.cancel();
			tLocateMe = null;
		}
		tLocateMe = new Timer();
	}
	
	/**
	 * True when the position lies inside the map's current visible bounds.
	 */
	private boolean mapContainsLatLon(LatLng position)
	{
		LatLngBounds mBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
		return mBounds.contains(position);
		
	}
	
	/**
	 * Moves the camera only when automatic framing is on and layout is done. A followed device is
	 * framed together with the phone; otherwise the framed markers are used, falling back to the
	 * phone's marker when none exist.
	 */
	private void center()
	{
		if (
				(
					mAutomaticFrame && 
					mLayoutDone
				)
			)
		{
			if (((MobileTrackerApplication)getApplication()).getFollowed() != null) {
				DeviceClass _follow = ((MobileTrackerApplication)getApplication()).getFollowed();
				LatLngBounds.Builder boundsBuilderFollowD = new LatLngBounds.Builder();
				if (mMeMarker != null)
					boundsBuilderFollowD.include(mMeMarker.getPosition());
				boundsBuilderFollowD.include(new LatLng(_follow.getLatitude(), _follow.getLongitude()));
				LatLngBounds bounds = boundsBuilderFollowD.build();
				float[] results = new float[1];
				Location.distanceBetween(
						bounds.northeast.latitude, 
						bounds.northeast.longitude,
						bounds.southwest.latitude, 
						bounds.southwest.longitude, 
						results);
				// When the framed span's diagonal is under 1000 m it zooms to level 15 on the
				// centre; otherwise it fits the bounds with 100 px padding. Framing only the
				// followed device gives a span of 0 m and takes the zoom path.
				if (results[0] < 1000) 
				{
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 15));
				} 
				else
				{
					int padding = 100; // display pixels
					mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
				}
			} else 
			{
				List<Marker> _markers = mMarkerManager.framesList();
				// One framed marker keeps the current zoom and only recentres; two or more are
				// fitted with 100 px padding.
				if (_markers.size() == 1)
				{
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
							_markers.get(0).getPosition(),
							mMap.getCameraPosition().zoom));
				}
				else if (_markers.size() > 1)
				{
					LatLngBounds.Builder lBoundsBuilder = new LatLngBounds.Builder();
					Iterator<Marker> iterMarker = _markers.iterator();
					while (iterMarker.hasNext())
					{
						Marker _marker = iterMarker.next();
						lBoundsBuilder.include(_marker.getPosition());
					}
					LatLngBounds lBounds = lBoundsBuilder.build();
					mMap.animateCamera(
							CameraUpdateFactory
							.newLatLngBounds(lBounds, 100)
							);
				}
				else if (mMeMarker != null)
				{
					mMap.animateCamera(CameraUpdateFactory
							.newLatLngZoom(mMeMarker.getPosition(),
									mMap.getCameraPosition().zoom));
				}
			}
		}
	}
	
	/**
	 * Estimates a zoom level that fits the longitude span of two points into the given width. With
	 * width 1024 and tile side 256, 4 tiles fit; a span of 90 degrees then gives 22.5 degrees per
	 * tile and 360/22.5 = 16, passed to UtilsClass.log2 and rounded. The result is clamped to the
	 * map's zoom limits, and a zero width or span returns the current zoom.
	 */
	private float optimalZoom(LatLng ACoord, LatLng BCoord, int AWidth, int AHeight, int ATileSide)
	{
		float OZoom = mMap.getCameraPosition().zoom;
		if (AWidth != 0)
		{
			double LDeltaLon = Math.abs(ACoord.longitude - BCoord.longitude);
			if (LDeltaLon != 0)
			{
				// Integer division: a width of 1000 with 256 px tiles counts 3 tiles, not 3.9.
				double LOptXTiles = AWidth / ATileSide;
				double LLonOptTile = LDeltaLon / LOptXTiles;
				if (LLonOptTile <= 0)
					return OZoom;
				else
				{
					OZoom = Math.round(UtilsClass.log2(360/LLonOptTile));
				}
				if (OZoom > mMap.getMaxZoomLevel()) OZoom = mMap.getMaxZoomLevel();
				if (OZoom < mMap.getMinZoomLevel()) OZoom = mMap.getMinZoomLevel();
			}
		}
		return OZoom;
	}	
	
	/**
	 * True when the last contact is at least 60000 ms old, so exactly one minute already counts.
	 * Null, empty or unparseable dates give false.
	 */
	private boolean invalidateLastContact(final String lastContact)
	{
		boolean invalidate = false;
		if (lastContact != null && lastContact.length() > 0)
		{
			Calendar now = Calendar.getInstance();
			try {
				if (now.getTimeInMillis() - UtilsClass.stringDateToCalendar(lastContact).getTimeInMillis() >= 60000)
				{
					invalidate = true;
				}
				else
				{
					invalidate = false;
				}
			} catch (ParseException e){}
		}
		return invalidate;
	}

	/**************************************************************************************************************
	 * 	Public functions:
	 **************************************************************************************************************/

	//-------------------------------------------------------------------------------------------------
	/**
	 * Is called when the device moves
	 */
	@Override
	public void onLocationChanged(Location location)
	{
			// Updates the me device from the fix, then replaces the phone's marker and its bubble
			// under the tablet code. Speed is stored in km/h: 10 m/s becomes 36.
			if (location != null)
			{
				String lShowDateTime = mPrefs.getString(
						"show_date_time"
						, "Si");
			 	String lShowAll = mPrefs.getString(
						"show_all"
						, "Si");
			 	if (((MobileTrackerApplication)getApplicationContext()).getMe() != null)
				{
					((MobileTrackerApplication)getApplicationContext()).getMe().setAltitude((int) location.getAltitude());
					((MobileTrackerApplication)getApplicationContext()).getMe().setLongitude(location.getLongitude());
					((MobileTrackerApplication)getApplicationContext()).getMe().setLatitude(location.getLatitude());
					((MobileTrackerApplication)getApplicationContext()).getMe().setDeviceDate(
							UtilsClass.longDateToCalendarUTC(location.getTime()));
					((MobileTrackerApplication)getApplicationContext()).getMe().setSpeed(Math.round(location.getSpeed() * 3.6f));
					((MobileTrackerApplication)getApplicationContext()).getMe().setDirection((int)location.getBearing());
				}

			 	mMeMarker = mMarkerManager.getMarker(mTabletCode);
				if (mMeMarker != null)
					mMeMarker.remove();
				mMeInfo = mMarkerManager.getMarkerInfo(mTabletCode);
				if (mMeInfo != null)
					mMeInfo.remove();
				
				Bitmap lBitmapRotate;

				// In compass mode the camera carries the heading, so the phone's icon stays
				// upright; otherwise the icon itself is turned to the bearing.
				if (!mModeCompass)
					lBitmapRotate = rotate(R.drawable.ic_me, location.getBearing());
				else
					lBitmapRotate = rotate(R.drawable.ic_me, 0);
				mMeMarker = mMap.addMarker(new MarkerOptions()
							.position(new LatLng(location.getLatitude(), location.getLongitude()))
							.anchor(0.5f, 0.5f)
							.icon(BitmapDescriptorFactory.fromBitmap(lBitmapRotate)));
				Bitmap bm = BalloonViewToBitmap(getResources().getString(R.string.msgPursuer), null, null);
				mMeInfo = mMap.addMarker(new MarkerOptions()
						.position(new LatLng(location.getLatitude(), location.getLongitude()))
						.anchor(0.5f, 1.5f)
						.icon(BitmapDescriptorFactory.fromBitmap(bm))
						.visible(lShowDateTime.equalsIgnoreCase("si") || lShowAll.equalsIgnoreCase("si")));
				mMarkerManager.removeMarker(mTabletCode);
				mMarkerManager.removeMarkerInfo(mTabletCode);
				mMarkerManager.registerMarker(mTabletCode, mMeMarker, 
						((MobileTrackerApplication)getApplicationContext()).getFrameMe());
				mMarkerManager.registerMarkerInfo(mTabletCode, mMeInfo);
				
				// The camera turns with the heading only above 5 m/s (18 km/h); every active
				// device is then redrawn so its icon is counter-rotated by the new camera bearing.
				if (mModeCompass && location.getSpeed() > 5)
				{
					LatLng lCameraTarget;
					if (mAutomaticFrame)
						lCameraTarget = new LatLng(location.getLatitude(), location.getLongitude());
					else
						lCameraTarget = mMap.getCameraPosition().target;
					
					mMap.animateCamera(CameraUpdateFactory.newCameraPosition(
							new CameraPosition(
									lCameraTarget, 
									mMap.getCameraPosition().zoom,
									mMap.getCameraPosition().tilt,
									location.getBearing())));
					Iterator<DeviceClass> activeListIterator = mDeviceManager.activeList().iterator();
					while (activeListIterator.hasNext())
					{
						DeviceClass dvc = activeListIterator.next();
					 	putDeviceOnCartography(dvc);
					
					}
					
				}
				else
				{
					// Outside compass mode the camera moves only when the phone's marker has left
					// the visible area.
					if (!mapContainsLatLon(mMeMarker.getPosition()))
					{
						center();
					}
				}
				
			}
	};
	
	/**
	 * Renders the balloon layout to a bitmap for a marker icon. Null fields are hidden, and the
	 * date also when show_date_time is "no". The view is measured unconstrained and laid out at
	 * that size, then its drawing cache is returned; each call inflates a new view, so bitmaps are
	 * not shared between markers.
	 */
	private Bitmap BalloonViewToBitmap(String name, String date, String speed)
	{
		String lShowDateTime = mPrefs.getString(
				"show_date_time"
				, "Si");
		String lShowAll = mPrefs.getString(
				"show_all"
				, "Si");
		
		LinearLayout tv;
		tv = (LinearLayout) getLayoutInflater().inflate(R.layout.unused_balloon_overlay, null, false);

		TextView lName = (TextView)tv.findViewById(R.id.balloon_item_title);
		lName.setText(name);
		if (name == null) lName.setVisibility(View.GONE);
		TextView lDate = (TextView)tv.findViewById(R.id.balloon_item_date);
		lDate.setText(date);
		if (date == null || lShowDateTime.equalsIgnoreCase("no")) lDate.setVisibility(View.GONE);
		TextView lSpeed = (TextView)tv.findViewById(R.id.balloon_item_speed);
		lSpeed.setText(speed);
		if (speed == null) lSpeed.setVisibility(View.GONE);
		
		tv.measure(
				  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());

		tv.setDrawingCacheEnabled(true);
	    tv.buildDrawingCache();
	    Bitmap bm = tv.getDrawingCache();
		return bm;
	}
	
	//-------------------------------------------------------------------------------------------------
	/**
	 * Is called when the GPS is disabled by the user
	 */
	@Override
	public void onProviderDisabled(String arg0)
	{

	}

	//-------------------------------------------------------------------------------------------------
	/**
	 * Is called when the GPS is enabled by the user
	 */
	@Override
	public void onProviderEnabled(String provider)
	{
	}

	//-------------------------------------------------------------------------------------------------
	/**
	 * Is called when the status of the GPS changed
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	/**************************************************************************************************************
	 * 	Private functions used for the Menu:
	 **************************************************************************************************************/

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu comes from the map_activity resource; item states are set in
		// onPrepareOptionsMenu each time it opens.
		getMenuInflater().inflate(R.menu.map_activity, menu);
		return true;
	}

	//-------------------------------------------------------------------------------------------------
	/**
	 * Change the state of the menu's items
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{		
		// Login is enabled only when a webservice address is stored and shown only while logged
		// out, logout only while logged in. Map-type items are checked to match the map, and the
		// label items when their preference is exactly "Si".
		MenuItem itm = menu.findItem(R.id.submnuTraffic);
		if (itm != null)
		{
			itm.setChecked(mMap.isTrafficEnabled());
		}
				
		itm = menu.findItem(R.id.mnuLogin);
		if (itm != null)
		{
			String wsIpAddr = mPrefs.getString(
					"login_webservice_address"
					, "");
			if (wsIpAddr.length() == 0)
				itm.setEnabled(false);
			else
				itm.setEnabled(true);
			itm.setVisible(!((MobileTrackerApplication)getApplication()).isLogged());
		}
		itm = menu.findItem(R.id.mnuLogout);
		if (itm != null)
		{
			itm.setVisible(((MobileTrackerApplication)getApplication()).isLogged());
		}
		
		itm = menu.findItem(R.id.submnuRoad);
		if (itm != null)
		{
			if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL)
			{
				itm.setChecked(Boolean.TRUE);
			}
		}
		itm = menu.findItem(R.id.submnuHybrid);
		if (itm != null)
		{
			if (mMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID)
			{
				itm.setChecked(Boolean.TRUE);
			}
		}
		itm = menu.findItem(R.id.submnuSatellite);
		if (itm != null)
		{
			if (mMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE)
			{
				itm.setChecked(Boolean.TRUE);
			}
		}
		itm = menu.findItem(R.id.submnuTerrain);
		if (itm != null)
		{
			if (mMap.getMapType() == GoogleMap.MAP_TYPE_TERRAIN)
			{
				itm.setChecked(Boolean.TRUE);
			}
		}
		itm = menu.findItem(R.id.submnuDateAndTime);
		if (itm != null)
		{
			String lShowDateTime = mPrefs.getString(
					"show_date_time"
					, "Si");
			if (lShowDateTime.equals("Si"))
			{
				itm.setChecked(Boolean.TRUE);
			}
		}
		itm = menu.findItem(R.id.submnuAll);
		if (itm != null)
		{
			String lShowAll = mPrefs.getString(
					"show_all"
					, "Si");
			if (lShowAll.equals("Si"))
			{
				itm.setChecked(Boolean.TRUE);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	//-------------------------------------------------------------------------------------------------
	/**
	 * Create the dialogs used in activity
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs built on the first showDialog call. The locate-me and back dialogs call
		// removeDialog on dismiss so they are rebuilt with the current preference text; the
		// password dialog is kept and reset in onPrepareDialog.
		LayoutInflater inflater;
		View layout;
		EditText edtPassword;
		Button btnOk;
		Button btnCancel;
		final Dialog passwordDialog;
		Dialog dialog;
		
		switch (id)
		{
			case LOCATEME_DIALOG:
			{
				boolean lValue = mPrefs.getBoolean(
						"transmit_position_enabled"
						, false);
				
				inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			  	
			  	layout = inflater.inflate(R.layout.enable_send_position_dialog,
						(ViewGroup) findViewById(R.id.root));

			  	Button btnYes = (Button)layout.findViewById(R.id.btnYes);
			  	Button btnNo  = (Button)layout.findViewById(R.id.btnNo);
			  	final TextView txtMessage = (TextView)layout.findViewById(R.id.txtSendPositionMessage);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setTitle(R.string.titleSetTransmitPositionEnabled);
				builder.setView(layout);
				builder.setIcon(R.drawable.ic_launcher);

				if (lValue)
				{
					txtMessage.setText(R.string.msgDisableTransmitPosition);
				}
				else
				{
					txtMessage.setText(R.string.msgEnableTransmitPosition);
				}

				final AlertDialog transmitPositionSettingDialog = builder.create();
				transmitPositionSettingDialog.setOnDismissListener(new OnDismissListener() 
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							removeDialog(LOCATEME_DIALOG);
						}
					});
				btnNo.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						transmitPositionSettingDialog.dismiss();
					}
				});
				btnYes.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						// The preference is read again at click time and negated, and the icons
						// switch to the new state before it is committed.
						boolean lValue = mPrefs.getBoolean(
								"transmit_position_enabled"
								, false);
						
						if (lValue)
						{
							mBtnLocateMe.setImageResource(R.drawable.ic_tab_locateme_on_selected);
							imgLocateMeState.setImageResource(R.drawable.ic_stat_locate_me_off);
						} else
						{
							mBtnLocateMe.setImageResource(R.drawable.ic_tab_locateme_off_selected);
							imgLocateMeState.setImageResource(R.drawable.ic_stat_locate_me_on);
						}
						mEditor.putBoolean(
								"transmit_position_enabled"
								, !lValue);
						mEditor.commit();
						transmitPositionSettingDialog.dismiss();
					}
				});
				dialog = transmitPositionSettingDialog;
			}
			break;
			
			case CONFIRM_BACK_PRESSED_DIALOG:
			{
				inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			  	
			  	layout = inflater.inflate(R.layout.confirm_back_pressed_dialog,
						(ViewGroup) findViewById(R.id.root));

			  	Button btnYes = (Button)layout.findViewById(R.id.btnYes);
			  	Button btnNo  = (Button)layout.findViewById(R.id.btnNo);

			  	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

				dialogBuilder.setTitle(R.string.dlgAlertTitle);
				dialogBuilder.setView(layout);
				dialogBuilder.setIcon(R.drawable.ic_launcher);
				
				final AlertDialog confirmBackPressedDialog = dialogBuilder.create();
				
				confirmBackPressedDialog.setOnDismissListener(new OnDismissListener() 
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							removeDialog(CONFIRM_BACK_PRESSED_DIALOG);
						}
					});
				
				btnNo.setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v)
						{
							confirmBackPressedDialog.dismiss();
						}
					});
				btnYes.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						confirmBackPressedDialog.dismiss();
						// Closes the dialog before finishing so it does not outlive the activity.
						MainActivity.this.finish();						
					}
				});
				
				dialog = confirmBackPressedDialog;
			}
			break;
			case VERIFY_PASSWORD_DIALOG:
				inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			  	layout = inflater.inflate(R.layout.password_dialog,
						(ViewGroup) findViewById(R.id.root));
			  	
				edtPassword = (EditText)layout.findViewById(R.id.edtLockPassword);
				btnOk = (Button)layout.findViewById(R.id.btnOk);
				btnCancel = (Button)layout.findViewById(R.id.btnCancel);
				
				mTxtPasswordError = (TextView)layout.findViewById(R.id.TextView_PwdProblem);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.msgInsertSecurityPassword));
				builder.setIcon(R.drawable.ic_launcher);
				builder.setView(layout);
				
				// Clears the error mark once the user types at least one character.
				edtPassword.addTextChangedListener(new TextWatcher(){
					@Override
					public void afterTextChanged(Editable s)
					{
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						if (s != null && s.length() > 0)
	        			{
	        				if (edtPassword.getError() != null)
	        					edtPassword.setError(null);
	        			}
					}
				});					
				
				passwordDialog = builder.create();
				dialog = passwordDialog;
				
				btnCancel.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v)
					{
						passwordDialog.dismiss();
					}
				});
				
				btnOk.setOnClickListener(new OnClickListener() 		
				{
					@Override
					public void onClick(View v)
					{
						// A matching password opens the settings; a mismatch keeps the dialog open
						// with an error on the field.
						String typedPassword = edtPassword.getText().toString();
						String savedPassword = mPrefs.getString(PASSWORD, "");

						if (typedPassword.equals(savedPassword))
						{
							Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
							passwordDialog.dismiss();
							MainActivity.this.startActivity(intent);
						} else
						{
							edtPassword.setFocusableInTouchMode(true);
							edtPassword.requestFocus();
							edtPassword.setError(getResources().getString(R.string.settings_pwd_not_equal));
						}
					}
				});
				
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	//-------------------------------------------------------------------------------------------------
	/**
	 * Reset the password dialog before it is shown
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Clears the typed password and the error text each time the kept password dialog is shown
		// again.
		switch (id)
		{
		case VERIFY_PASSWORD_DIALOG:
				EditText edtPassword = (EditText)dialog.findViewById(R.id.edtLockPassword);
				edtPassword.getText().clear();
				mTxtPasswordError = (TextView)dialog.findViewById(R.id.TextView_PwdProblem);
				mTxtPasswordError.setText("");
			break;
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}

	//-------------------------------------------------------------------------------------------------
	/**
	 * Set up al the operation performed when selecting an item from the menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Maps the stored "Si"/"No" strings to booleans for the two label toggles below.
		Map<String, Boolean> map = new HashMap<String, Boolean>();
		map.put("Si", true);
		map.put("No", false);
		
		String prefValue;
		switch (item.getItemId())
		{
			case R.id.mnuFrame:
				Intent intent = new Intent(this, UserTabListActivity.class);
				intent.putExtra("ACTIVETAB", 1);
				startActivity(intent);
				break;
				
			case R.id.submnuRoad:
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				item.setChecked(Boolean.TRUE);
				break;
				
			case R.id.submnuSatellite:
				mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				item.setChecked(Boolean.TRUE);
				break;
				
			case R.id.submnuTerrain:
				mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				item.setChecked(Boolean.TRUE);
				break;
				
			case R.id.submnuHybrid:
				mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				item.setChecked(Boolean.TRUE);
				break;
				
			case R.id.submnuTraffic:
				mMap.setTrafficEnabled(!mMap.isTrafficEnabled());
				item.setChecked(mMap.isTrafficEnabled());
				break;
				
			case R.id.mnuStartFollow:
				intent = new Intent(this, UserTabListActivity.class);
				intent.putExtra("ACTIVETAB", 2);
				startActivity(intent);
				break;
				
			case R.id.mnuActiveDevice:
				intent = new Intent(this, UserTabListActivity.class);
				intent.putExtra("ACTIVETAB", 0);
				startActivity(intent);
				break;
				
			case R.id.mnuSettings:
				// The lock mode is read again because settings can change it; only lmPassword asks
				// for the password first.
				int lLockModePrefs = mPrefs.getInt(ENUM_ACTIVITY_LOCKMODE, LockMode.lmNotSet.getValue());
				mLockMode = intToLockMode.get(lLockModePrefs);
				
				if (mLockMode == LockMode.lmPassword)
				{
					showDialog(VERIFY_PASSWORD_DIALOG);
				}else{
					intent = new Intent(MainActivity.this, SettingsActivity.class);
					startActivity(intent);
				}
				break;

			case R.id.mnuLogin:
				try{
					Intent intentLogin = new Intent(this, LoginActivity.class);
					startActivity(intentLogin);
			   } catch (Exception e){
				   System.out.print(e.getMessage());
			   }
				break;
				
			case R.id.mnuLogout:
		
				// Same logout dialog as in terminateSchedulingDevice: Yes logs out, and any
				// dismissal calls onResume to reload and redraw.
				LayoutInflater lInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			  	View lLayout = lInflater.inflate(R.layout.logout_dialog,
						(ViewGroup) findViewById(R.id.root));
			  	Button btnYes = (Button)lLayout.findViewById(R.id.btnYes);
			  	Button btnNo = (Button)lLayout.findViewById(R.id.btnNo);
			  	
			  	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

				dialogBuilder.setTitle(R.string.dlgAlertTitle);
				dialogBuilder.setIcon(R.drawable.ic_launcher);
				dialogBuilder.setView(lLayout);
				
			  	final AlertDialog dialog = dialogBuilder.create();
				
				dialog.setOnDismissListener(new OnDismissListener() 
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							onResume();
						}
					});
				btnYes.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						doLogout();
					    dialog.dismiss();
					}
				});
				btnNo.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});
				dialog.show();
				break;

			case R.id.mnuHelp:
				Intent intentHelp = new Intent(this, HelpActivity.class);
				startActivity(intentHelp);
				break;
				
			case R.id.mnuMyDevices:
				intent = new Intent(this, UserTabListActivity.class);
				intent.putExtra("ACTIVETAB", 0);
				startActivity(intent);
				break;
				
			case R.id.submnuAll:
				// Inverts the stored value: "Si" unchecks the item and stores "No", then
				// refreshObjects redraws every marker with the new bubble visibility.
				prefValue = mPrefs.getString(
						"show_all"
						, "Si");
				item.setChecked(!map.get(prefValue));
				prefValue = item.isChecked() ? "Si" : "No";
				mEditor.putString(
						"show_all"
						, prefValue);
				mEditor.commit();
				refreshObjects();
				break;
				
			case R.id.submnuDateAndTime:
				prefValue = mPrefs.getString(
						"show_date_time"
						, "Si");
				item.setChecked(!map.get(prefValue));
				prefValue = item.isChecked() ? "Si" : "No";
				mEditor.putString(
						"show_date_time"
						, prefValue);
				mEditor.commit();
				refreshObjects();
				break;
				
			default:
				break;
		}
		return true;
	}
	
/**************************************************************************************************************
* 	Utility functions:
**************************************************************************************************************/

	//-------------------------------------------------------------------------------------------------
	/**
	 * Logout: rimuove i dispositivi importati e smette di seguire l'inseguito
	 */
	private void doLogout()
	{
		// rimuovere i dispositivi importati
		mMtDb.deleteImportedDevices();
		// rimuovere i dispositivi importati dal device manager
		mDeviceManager.clearImported();
		// lasciare di seguire eventuali inseguiti
		((MobileTrackerApplication)getApplication()).setFollowed(null);
		
	}

	/**
	 * Passing true turns compass mode off: the camera returns to north centred on the phone and
	 * devices are redrawn with unrotated icons. False turns it on. Nothing happens while the map
	 * or the phone's marker is missing.
	 */
	private void toggleRotateView(boolean flag) {
		if (mMap != null && mMeMarker != null) {
			if (flag) {
				imgFollowingState.setImageResource(R.drawable.ic_stat_following_off);
				mModeCompass = false;
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(
						new CameraPosition(mMeMarker.getPosition(), 
						mMap.getCameraPosition().zoom,
						mMap.getCameraPosition().tilt,
						0)));
						Iterator<DeviceClass> activeListIterator = mDeviceManager.activeList().iterator();
						while (activeListIterator.hasNext())
						{
							DeviceClass dvc = activeListIterator.next();
							putDeviceOnCartography(dvc);
						}
			} else {
				imgFollowingState.setImageResource(R.drawable.ic_stat_following_on);
				mModeCompass = true;
			}
		}
	}

	// Dopo un'interazione dell'utente con la mappa si disattiva l'inquadratura automatica
	@Override
	public void onUpdateMapAfterUserInterection()
	{
		// A map gesture turns automatic framing off in compass mode, or when markers exist outside
		// it; the centre button turns it back on.
		if (mMarkerManager.getMarkerValues().size() > 0 && !mModeCompass)
			mAutomaticFrame = false;
		if (mModeCompass)
			mAutomaticFrame = false;
	}

	/**
	 * On connect the binder gives the service instance, the device list is sent, and pings start
	 * only if that send happened. Disconnect clears the reference, which every send path checks.
	 */
	private void createUdpListenerServiceConnection()
	{
		mUdpListenerServiceConn = new ServiceConnection() {
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				UdpListenerService.UdpListenerBinder lLocalBinder = (UdpListenerService.UdpListenerBinder) service;
				mUdpListenerService = lLocalBinder.getServerInstance();
				if (sendGumlToGnat())
					startSendPingToGnat();
			}
			
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				mUdpListenerService = null;
			}
		};
	}

	/**
	 * Pocket mode is on when the stored string matches the active string resource, ignoring case.
	 */
	private boolean isPocketModeOn()
	{
		String lModeString = getResources().getString(R.string.txtPocketModeActive);
		return mPocketMode.equalsIgnoreCase(lModeString);
	}
	
	//-------------------------------------------------------------------------------------------------
	/**
	 * Sets up the map if it has not been obtained yet
	 */
	private void setUpMapIfNeeded() 
	{	    
		// getMap can return null, in which case setUpMap is skipped and the next onResume tries
		// again.
		if (mMap == null) 
		{
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map))
					.getMap();


			if (mMap != null) 
			{
				setUpMap();
			}
		}
	}
	
/**************************************************************************************************************
* 	Inner Class Functions:
**************************************************************************************************************/
	
	private class ReloadDeviceTask extends AsyncTask
	{
		/**
		 * Loads one device from the webservice using the envelope prepared in mEnvelope just
		 * before execute. Exceptions from the call are printed, and a missing reply body, a
		 * returnCode of "-1" or a reply without a return object all produce null, which ends the
		 * chain.
		 */
		private DeviceClass mDevice;
		private boolean mUpdate;
		private HttpTransportSE mAndroidHttpTransport;
		
		public ReloadDeviceTask(DeviceClass device)
		{
			mDevice = device;
			mUpdate = false;
		}
		
		@Override
		protected Object doInBackground(Object... arg0)
		{
			DeviceClass dc = null;
			mAndroidHttpTransport = new HttpTransportSE(mSoapUrl);
			try 
			{
				mAndroidHttpTransport.call(mSoapAction, mEnvelope);
			} catch (IOException e) 
			{
				e.printStackTrace();
			} catch (XmlPullParserException e)
			{
				e.printStackTrace();
			}
			SoapObject result = (SoapObject) mEnvelope.bodyIn;
			if (result != null){
				Object propResultCode = result.getProperty("returnCode");
				if (propResultCode instanceof SoapPrimitive) {
					SoapPrimitive propObj = (SoapPrimitive) propResultCode;
					if (propObj.toString().equalsIgnoreCase("-1"))
						return dc;
				}
				Object propResultItem = result.getProperty("return");
				if (propResultItem instanceof SoapObject)
				{
					SoapObject elemObj = (SoapObject) propResultItem;
					String name;
					// A non-blank short name wins over the show name.
					if (elemObj.getPropertyAsString("shortname").trim().length() > 0)
						name = elemObj.getPropertyAsString("shortname");
					else
						name = elemObj.getPropertyAsString("showname");
					mDevice.setShowName(name);
					mDevice.setCode(elemObj.getPropertyAsString("devicecode"));
					mDevice.setLatitude(UtilsClass.internalParseDouble(elemObj.getPropertyAsString("lat")));
					mDevice.setLongitude(UtilsClass.internalParseDouble(elemObj.getPropertyAsString("lon")));
					mDevice.setDirection(Integer.parseInt(elemObj.getPropertyAsString("dir")));
					mDevice.setSpeed(Integer.parseInt(elemObj.getPropertyAsString("speed")));
					// An unparseable position date is replaced by the current time, so the device
					// then counts as freshly positioned.
					try {
						mDevice.setPositionDate(UtilsClass.formatStringDateToCalendar(
								elemObj.getPropertyAsString("positiondate"),
								"yyyy-MM-dd HH:mm:ss"));
					} catch (ParseException e) {
						mDevice.setPositionDate(Calendar.getInstance());
					}
					dc = mDevice;
				}
			}
			return dc;
		}

		/**
		 * Runs on the UI thread: null ends the reload chain, while a device is saved, redrawn, and
		 * the next queued device is requested.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			if (result == null)
				terminateSchedulingDevice();
			
			if (result != null)
			{
				postExecuteReloadTask((DeviceClass)result);
				nextScheduledDeviceToReload();
			}
			
		}
	}
	
	/**
	 * Writes one device to the database off the UI thread; setDevice must be called before
	 * execute.
	 */
	private class SaveDevice extends AsyncTask
	{

		private DeviceClass lDevice;
		
		@Override
		protected Object doInBackground(Object... params)
		{
			saveDeviceToDatabase(lDevice);
			return null;
		}
		
		public void setDevice(DeviceClass device)
		{
			lDevice = device;
		}
		
	}
	
}
