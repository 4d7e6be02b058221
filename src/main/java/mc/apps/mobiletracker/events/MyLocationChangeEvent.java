/*
 * Carries one location update from MobileTrackerOverlay to its listeners: position as integer
 * microdegrees taken from GeoPoint, plus bearing and speed from the last fix.
 */
package mc.apps.mobiletracker.events;

import java.util.EventObject;

public class MyLocationChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Both stay 0 when the overlay has no location yet; otherwise 45.5 degrees arrives as
	 * 45500000.
	 */
	private int mLongitude = 0;
	private int mLatitude = 0;
	private float mBearing;
	private float mSpeed;

	public MyLocationChangeEvent(Object source) {
		super(source);
	}
	
	public int getLongitude() {
		return mLongitude;
	}

	public void setLongitude(int mLongitude) {
		this.mLongitude = mLongitude;
	}

	public int getLatitude() {
		return mLatitude;
	}

	public void setLatitude(int mLatitude) {
		this.mLatitude = mLatitude;
	}

	public float getBearing() {
		return mBearing;
	}

	public void setBearing(float mDirection) {
		this.mBearing = mDirection;
	}

	public float getSpeed() {
		return mSpeed;
	}

	public void setSpeed(float mSpeed) {
		this.mSpeed = mSpeed;
	}

}
