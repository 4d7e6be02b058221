/* Stand-in for Google Maps Android API v2's SupportMapFragment (the served one extends androidx's
 * Fragment and has no getMap()): a support-library Fragment whose view is a plain map view. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity()) {
			private float downX, downY;

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downX = event.getX();
					downY = event.getY();
				} else if (event.getAction() == MotionEvent.ACTION_UP
						&& Math.abs(event.getX() - downX) < 10 && Math.abs(event.getY() - downY) < 10) {
					map.onTap(event.getX(), event.getY());
				}
				return true;
			}
		};
		map = new GoogleMap(view);
		return view;
	}

	/** Null until the fragment's view is made, as with the library. */
	public GoogleMap getMap() {
		return map;
	}
}
