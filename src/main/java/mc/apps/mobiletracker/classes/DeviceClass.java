/*
 * Models one tracked device: its latest position, telemetry strings and display flags, updated
 * from raw protocol messages and announced to registered listeners. NewPosition passes the raw
 * text to UpdateByContents, which uses the protocol object to parse a header and a position record
 * and accepts them only when the header's code matches this device. Accepted positions with
 * positive coordinates fire a change event. Adding a delay listener starts a timer that every five
 * seconds measures the age of the stored position date and fires a delay event for an active
 * device silent over ten seconds. The stored raw content lets the status checks re-parse telemetry
 * on demand.
 */
package mc.apps.mobiletracker.classes;

import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mc.apps.mobiletracker.events.DeviceChangeEvent;
import mc.apps.mobiletracker.events.DeviceDelayEvent;
import mc.apps.mobiletracker.listeners.DeviceChangeListener;
import mc.apps.mobiletracker.listeners.DeviceDelayListener;

public class DeviceClass {
	private List<DeviceChangeListener> _deviceChangeListeners =	new ArrayList<DeviceChangeListener>();
	private List<DeviceDelayListener> _deviceDelayListeners = new ArrayList<DeviceDelayListener>();
	private DeviceProtocolClass protocol = new DeviceProtocolClass();
	// Runs OrangeTimerTask while the device has a delay listener.
	private Timer orangeTimer;

	/**
	 * Header from the last message given to UpdateByContents, or the one built by
	 * sendPositionMessage; reused for outgoing commands.
	 */
	private HeaderRecord hdrrec;
	private Double latitude;
	private Double longitude;
	private int altitude;
	private int direction;
	private int speed;
	private String code;
	private String teleCmd;
	private String sensor;
	private Calendar positionDate;
	private Calendar deviceDate;
	private boolean frame;
	private String showName;
	private int id;
	private String phoneNumber;
	private boolean active;
	private String content;
	private boolean imported;
	private int importedID;

	public DeviceProtocolClass getProtocol() {
		return protocol;
	}

	public synchronized void addDeviceChangeEventListener(DeviceChangeListener listener)  {
		_deviceChangeListeners.add(listener);
	}

	public synchronized void removeDeviceChangeEventListener(DeviceChangeListener listener)   {
		_deviceChangeListeners.remove(listener);
	}

	public synchronized void addDeviceDelayEventListener(DeviceDelayListener listener)  {
		_deviceDelayListeners.add(listener);
		// The first listener starts the task on the caller's thread, where its Handler posts.
		if (orangeTimer == null) {
			orangeTimer = new Timer();
			// Five seconds before the first check and five seconds between checks.
			orangeTimer.schedule(new OrangeTimerTask(), 5000, 5000);
		}
	}

	public synchronized void removeDeviceDelayEventListener(DeviceDelayListener listener)   {
		_deviceDelayListeners.remove(listener);
		// A cancelled Timer cannot be scheduled again, so the field is cleared and the next added
		// listener creates a fresh one.
		if (_deviceDelayListeners.isEmpty() && orangeTimer != null) {
			orangeTimer.cancel();
			orangeTimer = null;
		}
	}


	/**
	 * Listeners run on the calling thread while this object's lock is held.
	 */
	private synchronized void fireDeviceChangeEvent() {
		DeviceChangeEvent event = new DeviceChangeEvent(this);
		event.setId(this.id);
		Iterator<DeviceChangeListener> i = _deviceChangeListeners.iterator();
		while(i.hasNext())  {
			i.next().changed(event);
		}
	}


	private synchronized void fireDeviceDelayEvent() {
		DeviceDelayEvent event = new DeviceDelayEvent(this);
		event.setId(this.id);
		Iterator<DeviceDelayListener> i = _deviceDelayListeners.iterator();
		while(i.hasNext())  {
			i.next().delay(event);
		}
	}

	/**
	 * Notifies the delay listeners when an active device has not reported
	 * for more than ten seconds.
	 *
	 * @param delay milliseconds since the last position
	 */
	private void notifyDelay(long delay) {
		if (isActive() && delay > 10000)
			fireDeviceDelayEvent();

	}


	public void NewPosition(String positionContents) {
		if (UpdateByContents(positionContents)) {
			// Fields are updated whenever the message matches, but listeners hear only of
			// positions with both coordinates strictly positive; for example, 45.1 and -73.5 is
			// stored without an event.
			if (latitude > 0 && longitude > 0) {
				fireDeviceChangeEvent();
			}
		}

	}

	public String sendTeleCmdMessage(String centralCode, String deviceCode, int ComNum, boolean SetReverseValue)
	{
		return this.getProtocol().sendTeleCmdMessage(this.hdrrec, centralCode, deviceCode, ComNum, SetReverseValue);
	}

	public String sendPositionMessage(String centralCode) {
		String message;
		message = "";
		if (hdrrec == null)
			hdrrec = new HeaderRecord();
		hdrrec.setCodeCentral(centralCode);
		// The code needs at least five characters: the first becomes the group and characters 2 to
		// 4 the device, and the one at index 1 is skipped. For example, "AxBCD" gives group "A"
		// and device "BCD".
		hdrrec.setCodeGroup(code.substring(0, 1));
		hdrrec.setCodeDevice(code.substring(2, 5));
		if (latitude != null && longitude != null) {
			if (latitude > 0 && longitude > 0) {
			message = this.getProtocol().sendStatePositionMessage(hdrrec, this);
			}
		}
		// Empty when either coordinate is missing or not strictly positive, so callers get no
		// message rather than a zero position.
		return message;
	}


	/**
	 * True when the given date is strictly later than the stored one, meaning the stored position
	 * is the older; for example, stored 1000 ms against new 2000 ms gives true. An unparseable
	 * date leaves 0, which gives false against any later stored date.
	 */
	public boolean isObselete(String newPositionDateStr) {
		boolean returnValue = false;
		long newPositionDate = 0;
		try {
			newPositionDate = UtilsClass.stringDateToCalendar(newPositionDateStr).getTimeInMillis();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (newPositionDate > this.positionDate.getTimeInMillis()) {
			returnValue = true;
		}

		return returnValue;
	}

	/**
	 * Fires a change event with no new data, so listeners redraw from the current fields.
	 */
	public void reload() {
		fireDeviceChangeEvent();
	}

	private boolean UpdateByContents(String contents) {
		boolean retValue = false;
		// hdrrec is replaced before any check, so even a rejected message supplies the header
		// later used by sendTeleCmdMessage.
		hdrrec = this.protocol.extractHeader(contents);
		MessageRecord rec = this.protocol.extractPosition(contents);
		if (rec != null && hdrrec != null) {

			// Deferred messages, and messages whose code differs from this device's code ignoring
			// case, are dropped and the method returns false.
			if (hdrrec.Source() != HeaderRecord.MessageSource.msDeferred) {
				if (hdrrec.getCode().equalsIgnoreCase(this.code)) {
					// The stored code becomes the group followed by the device, with no separator.
					setCode(hdrrec.getCodeGroup() + hdrrec.getCodeDevice());
					this.latitude = rec.getLatitude();
					this.longitude = rec.getLongitude();
					this.altitude = rec.getAltitude();
					this.speed = rec.getSpeed();
					this.positionDate = rec.getPositionDate();
					this.deviceDate = rec.getDeviceDate();
					this.direction = rec.getDirection();
					this.teleCmd = rec.getTeleCmd();
					this.sensor = rec.getSensor();
					// Kept so that followInAct, gprsOnLine and isOnStop can re-extract telemetry
					// when their field is null.
					this.content = contents;

					retValue = true;

				}
			}

		}
		return retValue;
	}

	// GETTERS AND SETTERS

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public int getAltitude() {
		return altitude;
	}

	public void setAltitude(int altitude) {
		this.altitude = altitude;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}
	public Calendar getDeviceDate() {
		return deviceDate;
	}

	public void setDeviceDate(Calendar date) {
		this.deviceDate = date;
	}

	public Calendar getPositionDate() {
		return positionDate;
	}

	public void setPositionDate(Calendar date) {
		this.positionDate = date;
	}

	public boolean isFrame() {
		return frame;
	}

	public void setFrame(boolean frame) {
		this.frame = frame;
	}

	public String getCode() {
		return code.length() > 0 ?  code : "";
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getTeleCmd() {
		return teleCmd;
	}

	public void setTeleCmd(String teleCmd) {
		this.teleCmd = teleCmd;
	}


	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public String getSensor() {
		return sensor;
	}

	public void setSensor(String sensor) {
		this.sensor = sensor;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getShowName() {
		return showName;
	}

	public void setShowName(String showName) {
		this.showName = showName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean followInAct() {
		String lBinaryTeleCMD = "";
		if (this.teleCmd == null && this.content != null) {
			MessageRecord rec = this.protocol.extractPosition(this.content);
			this.teleCmd = rec.getTeleCmd();
		}
		if (this.teleCmd == null) return false;
		// Reads the character at index 4 of the binary form of teleCmd; only "1" counts, and a
		// missing teleCmd gives false.
		lBinaryTeleCMD = UtilsClass.HexToBin(this.teleCmd).substring(4,5);
		return lBinaryTeleCMD.equalsIgnoreCase("1");

	}

	public boolean gprsOnLine() {
		String lBinaryTeleCMD = "";
		if (this.sensor == null && this.content != null) {
			MessageRecord rec = this.protocol.extractPosition(this.content);
			this.sensor = rec.getSensor();
		}
		if (this.sensor == null) return false;
		// Same scheme on the sensor string, at index 9.
		lBinaryTeleCMD = UtilsClass.HexToBin(this.sensor).substring(9,10);
		return lBinaryTeleCMD.equalsIgnoreCase("1");
	}

	public boolean isOnStop() {
		String lBinarySensor = "";
		if (this.content == null) return false;
		
		if (this.sensor == null) {
			MessageRecord rec = this.protocol.extractPosition(this.content);
			this.sensor = rec.getSensor();
		}
		lBinarySensor = UtilsClass.HexToBin(this.sensor);
		// Keeps everything from index 15 on, and only a remainder of exactly "0" means stopped. So
		// a 16-character binary string ending in 0 gives true, and a longer string never does.
		lBinarySensor = lBinarySensor.substring(15, lBinarySensor.length());
		return lBinarySensor.equalsIgnoreCase("0");
	}
	
	
	public LatLng getLocation() {
		// Null unless both coordinates are set, so callers must check the result before using it.
		if (latitude != null && longitude != null)
			return new LatLng(this.latitude, this.longitude);
		else
			return null;
	}
	
	public String getPositionDateToLocalString() {
		return mc.apps.mobiletracker.classes.UtilsClass.calendarDateToString(this.positionDate);
	}
	
	public boolean isImported() {
		return imported;

	}

	public void setImported(boolean importation) {
		this.imported = importation;

	}
	
	public int getImportedID() {
		return importedID;

	}

	public void setImportedID(int importationID) {
		this.importedID = importationID;

	}
	
	//INNER CLASS

	class OrangeTimerTask extends TimerTask {
		Handler handler = new Handler();

		@Override
		public void run() {
			// run() executes on the Timer's background thread; posting moves the date check and
			// notifyDelay, and so the delay listeners, onto the handler's thread.
			handler.post(new Runnable() {

				@Override
				public void run() {
					// No check is made until a position date has been stored.
					if (positionDate != null) {
						Calendar now = Calendar.getInstance();
						long lDiffInMillis =  now.getTimeInMillis() -
								UtilsClass.longDateToCalendarLocal(positionDate.getTimeInMillis()).getTimeInMillis();

						notifyDelay(lDiffInMillis);
					}

				}
			});
		}
	}
}
