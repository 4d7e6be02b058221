/*
 * Holds process-wide state: one device manager, one marker manager, an open database handle, a
 * shared typeface, the device treated as this phone, the device being followed, and a set of fixed
 * key names. onCreate builds the managers, opens the database and loads the font, so these getters
 * return null before it runs. The me and followed slots stay null until a caller sets them. Login
 * state is derived from the device manager rather than stored.
 */
package mc.apps.mobiletracker.applications;

import android.app.Application;
import android.graphics.Typeface;

import mc.apps.mobiletracker.classes.DeviceClass;
import mc.apps.mobiletracker.classes.DeviceManagerClass;
import mc.apps.mobiletracker.classes.MarkerManagerClass;
import mc.apps.mobiletracker.databases.MobileTrackerDB;

public class MobileTrackerApplication extends Application {
	private DeviceManagerClass deviceManager;
	private MarkerManagerClass markerManager;
	private DeviceClass me;
	private DeviceClass followed;
	/**
	 * Static, so every instance shares the typeface; it is reloaded from the asset on each
	 * onCreate.
	 */
	private static Typeface font;
	private boolean frameMe;

	/**
	 * These names are instance fields, so other components can reach them only through the
	 * application object.
	 */
	public final String MT_PREFERENCES = "mobile_tracker_preferences";

	public final String TEXT_DATA_GNATIPADDRESS = "gnatipaddress";
	public final String TEXT_DATA_GNATPORT = "gnatport";
	public final String TEXT_DATA_GNATDEVICEPORT = "gnatdeviceport";

	public final String TEXT_DATA_IMEI = "imei";
	public final String TEXT_DATA_CENTRALCODE = "central_code";
	public final String TEXT_DATA_TABLETGROUP= "tablet_group";
	public final String TEXT_DATA_TABLETCODE = "tablet_code";
	public final String TEXT_DATA_DEVICECODE = "device_code";
	public final String TEXT_DATA_PHONENUMBER = "phone_number";
	public final String TEXT_DATA_NAME = "device_name";
	public final String TEXT_DATA_ID = "device_id";
	public final String TEXT_DATA_LOGIN_WEBSERVICE_ADDRESS = "login_webservice_address";
	public final String BOOL_DATA_WEBSERVICE_ADDRESS_USE_SSL = "webservice_address_use_ssl";
	public final String TEXT_DATA_TRANSMIT_POSITION_ENABLED = "transmit_position_enabled";
	public final String TEXT_DATA_SHOW_DATETIME = "show_date_time";
	public final String TEXT_DATA_SHOW_ALL = "show_all";
	public final String TEXT_DATA_POCKET_MODE = "pocket_mode";
	public final String TEXT_DATA_SEND_MYPOSITION_INTERVAL = "send_my_position_interval";
	public final String TEXT_DATA_ACCOUNT_USERNAME = "default_account_username";
	public final String TEXT_DATA_ACCOUNT_PASSWORD = "default_account_password";
	public final String TEXT_DATA_GOOGLE_MAPS_API_KEY = "google_maps_api_key";
	public final String DVC_DATE = "dvc_date";
	public final String DVC_SPEED = "dvc_speed";
	public final String DVC_LAT = "dvc_lat";
	public final String DVC_LON = "dvc_lon";
	public final String DVC_DIR = "dvc_dir";
	public final String DVC_CODE = "dvc_code";
	public final String DVC_SENSORS = "dvc_sensors";	
	public final String TEXT_DATA_FOLLOW_ID = "previous_follow_id";
	private MobileTrackerDB mtDB;


	public DeviceManagerClass getDeviceManager() {
		return deviceManager;
	}
	public void setDeviceManager(DeviceManagerClass _deviceManager) {
		this.deviceManager = _deviceManager;
	}

	public MobileTrackerDB getDatabase() {
		return mtDB;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		deviceManager = new DeviceManagerClass();	
		markerManager = new MarkerManagerClass();
		mtDB = new MobileTrackerDB(this.getApplicationContext());
		// Opened once here and kept open for the life of the application object; getDatabase hands
		// out this same handle.
		mtDB.open();
		font = Typeface.createFromAsset(getAssets(),"tahoma.ttf");
		// Framing of this phone starts off on every process start.
		frameMe = false;
		
	}

	public  Typeface getFont() {
		return font;
	}
	
	public DeviceClass getMe() {
		return me;
	}
	public void setMe(DeviceClass me) {
		this.me = me;
	}


	public DeviceClass getFollowed() {
		return followed;
	}
	public void setFollowed(DeviceClass followed) {
		this.followed = followed;
	}

	public  MarkerManagerClass getMarkerManager() {
		return markerManager;
	}

	public  void setMarkerManager(MarkerManagerClass markerManager) {
		this.markerManager = markerManager;
	}


	/**
	 * True as soon as the manager holds at least one device registered with the imported flag;
	 * calling clearImported or clear on the manager turns it back to false.
	 */
	public boolean isLogged() {

		return this.deviceManager.importedList().size() > 0;
	}

	public boolean getFrameMe() {
		return frameMe;
	}

	public void setFrameMe(boolean frameMe) {
		this.frameMe = frameMe;
	}

}
