/*
 * Holds one decoded position of a device as plain mutable fields, each read and written through
 * its own getter and setter pair, with no checks, conversion or derived values between them.
 */
package mc.apps.mobiletracker.classes;

import java.util.Calendar;

/**
 * Position fields of a device message, as DeviceProtocolClass.extractPosition reads them.
 */
class MessageRecord {

	/**
	 * Number fields start at zero and the two Calendar and two String fields start at null until
	 * their setter is called.
	 */
	private int altitude;
	private double latitude;
	private double longitude;
	private int speed;
	private int direction;
	/**
	 * The setters keep the Calendar reference they are given, so a later change to that object
	 * shows through the getter.
	 */
	private Calendar positionDate;
	private Calendar deviceDate;
	private String teleCmd;
	private String sensor;

	public int getAltitude() {
		return altitude;
	}

	public void setAltitude(int altitude) {
		this.altitude = altitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public Calendar getPositionDate() {
		return positionDate;
	}

	public void setPositionDate(Calendar positionDate) {
		this.positionDate = positionDate;
	}

	public Calendar getDeviceDate() {
		return deviceDate;
	}

	public void setDeviceDate(Calendar deviceDate) {
		this.deviceDate = deviceDate;
	}

	public String getTeleCmd() {
		return teleCmd;
	}

	public void setTeleCmd(String teleCmd) {
		this.teleCmd = teleCmd;
	}

	public String getSensor() {
		return sensor;
	}

	public void setSensor(String sensor) {
		this.sensor = sensor;
	}
}
