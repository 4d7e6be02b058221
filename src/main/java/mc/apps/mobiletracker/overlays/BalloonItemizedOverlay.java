/*
 * Shows one balloon view over a MapView for the tapped item of an itemized overlay. onTap removes
 * any earlier balloon, inflates a new one, fills its title and date rows from the item, and adds
 * it to the MapView at the item's screen point. hideBalloon removes it again, so at most one
 * balloon is in the MapView at a time.
 */
package mc.apps.mobiletracker.overlays;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import mc.apps.mobiletracker.R;

/**
 * An itemized overlay whose tapped item shows a balloon, with its title and snippet, over the
 * MapView at the item's point; hideBalloon takes it away.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends com.google.android.maps.ItemizedOverlay<Item> {

	private final MapView mMapView;
	private View mBalloon;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		mMapView = mapView;
	}

	@Override
	protected boolean onTap(int index) {
		// Removing the old balloon first means tapping a second item replaces the first balloon
		// instead of stacking another one.
		hideBalloon();
		Item item = getItem(index);
		// The MapView is passed only for layout parameters; with attachToRoot false the view is
		// attached once, by the addView below.
		mBalloon = LayoutInflater.from(mMapView.getContext()).inflate(R.layout.unused_balloon_overlay, mMapView, false);
		((TextView) mBalloon.findViewById(R.id.balloon_item_title)).setText(item.getTitle());
		((TextView) mBalloon.findViewById(R.id.balloon_item_date)).setText(item.getSnippet());
		// The speed row stays hidden because an OverlayItem carries only a title and a snippet.
		mBalloon.findViewById(R.id.balloon_item_speed).setVisibility(View.GONE);
		// The pixel point is taken at tap time; a null second argument makes toPixels allocate the
		// Point it returns.
		Point lPoint = mMapView.getProjection().toPixels(item.getPoint(), null);
		mBalloon.setTranslationX(lPoint.x);
		mBalloon.setTranslationY(lPoint.y);
		mMapView.addView(mBalloon);
		// Returning true reports the tap as handled.
		return true;
	}

	public void hideBalloon() {
		// The null check turns a repeated call into a no-op.
		if (mBalloon != null) {
			mMapView.removeView(mBalloon);
			mBalloon = null;
		}
	}
}
