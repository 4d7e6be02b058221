/*
 * Keeps a list of MobileTrackerOverlayItem markers for a MapView and draws each one as the same
 * marker bitmap, centered on its point and rotated by its angle. The list backs the base class:
 * each change is followed by populate(), which makes the base class re-read items through size()
 * and createItem(). Removals and clearing also hide any open balloon. Items can be found by
 * numeric id, giving the index that removeItem expects.
 */
package mc.apps.mobiletracker.overlays;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;

import java.util.ArrayList;

import mc.apps.mobiletracker.events.MyLocationChangeEvent;
import mc.apps.mobiletracker.listeners.MyLocationChangeListener;

public class ItemizedOverlay extends BalloonItemizedOverlay<MobileTrackerOverlayItem> implements MyLocationChangeListener {

	private ArrayList<MobileTrackerOverlayItem> mOverlays;
	private Drawable mMarker;
	private boolean mShowLabel;
	
	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(boundCenter(defaultMarker), mapView);
		mMarker = defaultMarker;
		mShowLabel = true;
		mOverlays = new ArrayList<MobileTrackerOverlayItem>();

	}

	/**
	 * Replaces the base drawing and ignores the shadow flag. For every item, the marker is copied
	 * to a mutable ARGB_8888 bitmap and translated so its center sits on the item's screen point.
	 * It is then rotated about that point. An angle of -1 skips rotation, so the arrow keeps the
	 * bitmap's own orientation.
	 */
	public void draw(Canvas canvas, MapView mapV, boolean shadow) {

        for (int i = 0; i < size(); i++) {
            Point screenPts = new Point();
            // Translate the GeoPoint to screen pixels
            mapV.getProjection().toPixels(getItem(i).getPoint(), screenPts);

            // Mutable copy of the marker bitmap
            BitmapDrawable bmpDrawable = (BitmapDrawable)mMarker;
            Bitmap bmp = bmpDrawable.getBitmap();

            bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);

            Matrix rotator = new Matrix();
            rotator.reset();

            RectF rect = new RectF(screenPts.x, screenPts.y, screenPts.x + bmp.getWidth(), screenPts.y + bmp.getHeight());

            rotator.mapRect(rect);

            // posiziono la freccia nella posizione giusta
            rotator.postTranslate(screenPts.x - bmp.getWidth()/2, screenPts.y - bmp.getHeight()/2);
        	
            if (getItem(i).getAngle() != -1){
                // Ruoto nella direzione in cui va il cruscotto
                rotator.postRotate(getItem(i).getAngle(), screenPts.x, screenPts.y);
            }

            canvas.drawBitmap(bmp, rotator, new Paint());

        }

	}

	@Override
	protected MobileTrackerOverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	/**
	 * Scans every item and returns the index of the last one whose id matches, or -1 when none
	 * does.
	 */
	public int getOverlayById(int id) {
		int returnIndex = -1;
		for (int i = 0; i < size(); i++) {
			MobileTrackerOverlayItem _item = getItem(i);
			if (_item.getId() == id) {
				returnIndex = i;
			}
		}
		return returnIndex;
	}

	public void removeItem(int i) {
		mOverlays.remove(i);
		hideBalloon();
		populate();
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	public void addOverlay(MobileTrackerOverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
	}

	/**
	 * The returned size is always 0, because the list has just been emptied.
	 */
	public int clear() {
		mOverlays.clear();
		hideBalloon();
		populate();
		return mOverlays.size();
	}

	@Override
	public void changed(MyLocationChangeEvent e) {
	}

	public boolean isShowLabel() {
		return mShowLabel;
	}

	public void setShowLabel(boolean showLabel) {
		this.mShowLabel = showLabel;
	}

}
