/*
 * Callback receiving either a duration with route polyline options, or an error code.
 */
package mc.apps.mobiletracker.interfaces;

import com.google.android.gms.maps.model.PolylineOptions;

public interface OnAsyncResultInterface {
	public void onResultSuccess(int duration, PolylineOptions options);
	public void onResultFail(int error);

}
