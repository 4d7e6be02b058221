/*
 * Extends the Google Maps my-location overlay to draw the device's own position as an arrow turned
 * to the fix bearing, optionally with a fixed text label above it. It also forwards each location
 * update to registered listeners. onLocationChanged lets the base class store the fix first, then
 * builds a MyLocationChangeEvent from the stored values and passes it to every listener in
 * registration order. Registration and notification share the object's lock.
 */
package mc.apps.mobiletracker.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.text.TextPaint;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mc.apps.mobiletracker.R;
import mc.apps.mobiletracker.applications.MobileTrackerApplication;
import mc.apps.mobiletracker.events.MyLocationChangeEvent;
import mc.apps.mobiletracker.listeners.MyLocationChangeListener;

public class MobileTrackerOverlay extends MyLocationOverlay {
	// Listener a cui notificare il cambio di posizione
	private List<MyLocationChangeListener> _myLocationChangeListener = new ArrayList<MyLocationChangeListener>();

	private Context mContext;
	private TextPaint mPaintText;
	private Paint mPaintRect;
	private Rect mTextRect;
	private boolean mShowLabel;
	
	public MobileTrackerOverlay(Context context, MapView mapView) {
		super(context, mapView);

		mContext = context;
		mPaintText = new TextPaint();

		mPaintRect = new Paint();

		// The label box is measured once from the fixed label text, then grown by 3 pixels on
		// every side by the negative inset, so a 60x12 text gives a 66x18 box. drawMyLocation only
		// moves it.
		mTextRect = new Rect();
		mPaintText.setTextSize(16);
		mPaintText.setTypeface(((MobileTrackerApplication)mContext.getApplicationContext()).getFont());
		mPaintText.setColor(mContext.getResources().getColor(R.color.white));
		mPaintText.getTextBounds("INSEGUITORE", 0, "INSEGUITORE".length(), mTextRect);
		mTextRect.inset(-3, -3);
		mPaintText.setTextAlign(Paint.Align.CENTER);
		mPaintText.setTextSize(16);
		mPaintText.setARGB(255, 255, 255, 255);

		mShowLabel = true;
	}

	// Aggiungo la possibilit ad di attendere eventi come mi serve
	public synchronized void addMyLocationChangeEventListener(MyLocationChangeListener listener) {
		_myLocationChangeListener.add(listener);
	}

	public synchronized void removeDeviceChangeEventListener(MyLocationChangeListener listener) {
		_myLocationChangeListener.remove(listener);
	}

	// Lancio l'evento
	private synchronized void fireMyLocationChangeEvent() {
		MyLocationChangeEvent event = new MyLocationChangeEvent(this);
		
		if (getMyLocation() != null) {
			event.setLatitude(getMyLocation().getLatitudeE6());
			event.setLongitude(getMyLocation().getLongitudeE6());
			event.setBearing(getLastFix().getBearing());
			event.setSpeed(getLastFix().getSpeed());
		}
		Iterator<MyLocationChangeListener> i = _myLocationChangeListener.iterator();
		while (i.hasNext()) {
			i.next().changed(event);
		}
	}

	@Override
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		// Decodes the arrow on every draw, rotates it by the bearing in degrees and centers it on
		// the point. The rotated bitmap can be larger than the source, so centering uses its size.
		Point screenPts = mapView.getProjection().toPixels(myLocation, null);
		Bitmap arrowBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_me);

		Matrix m = new Matrix();
		m.postRotate(lastFix.getBearing());

		Bitmap rotatedBmp = Bitmap.createBitmap(arrowBitmap, 0, 0, arrowBitmap.getWidth(), arrowBitmap.getHeight(), m, true);
		canvas.drawBitmap(rotatedBmp, screenPts.x - rotatedBmp.getWidth() / 2, screenPts.y - rotatedBmp.getHeight() / 2, null);

		if (mShowLabel) {
			// Centers the box horizontally on the point and places its top one bitmap height plus
			// its own height above the point. The text baseline sits 3 pixels above the box
			// bottom, inside the inset margin.
			mTextRect.offsetTo(screenPts.x - mTextRect.width() / 2, screenPts.y - rotatedBmp.getHeight() - mTextRect.height());
	
			canvas.drawRoundRect(new RectF(mTextRect), 2, 2, mPaintRect);
			canvas.drawText("INSEGUITORE", mTextRect.left + mTextRect.width() / 2, mTextRect.bottom - 3, mPaintText);
		}
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		// Listeners are notified after super stores the new location, since the event is built
		// from getMyLocation and getLastFix.
		super.onLocationChanged(location);
		fireMyLocationChangeEvent();
	}

	public boolean isShowLabel() {
		return mShowLabel;
	}

	public void setShowLabel(boolean mShowLabel) {
		this.mShowLabel = mShowLabel;
	}
}
