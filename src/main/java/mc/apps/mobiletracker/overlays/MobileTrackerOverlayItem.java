/*
 * Map marker that adds a numeric id, matched by ItemizedOverlay lookups, a rotation angle in
 * degrees, and an integer speed to the base point, title and snippet.
 */
package mc.apps.mobiletracker.overlays;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class MobileTrackerOverlayItem extends OverlayItem {

	/**
	 * Defaults to 0; ItemizedOverlay skips rotation only when this is -1.
	 */
	private float mAngle;
	private int _id;
	private int mSpeed;

	public MobileTrackerOverlayItem(GeoPoint geoPoint, String title, String snippet) {
		super(geoPoint,title,snippet);		
	}

	public float getAngle() {
		return mAngle;
	}

	public void setAngle(float mAngle) {
		this.mAngle = mAngle;
	}

	public int getId() {
		return _id;
	}

	public void setId(int _id) {
		this._id = _id;
	}

	public int getSpeed() {
		return mSpeed;
	}

	public void setSpeed(int mSpeed) {
		this.mSpeed = mSpeed;
	}
}
