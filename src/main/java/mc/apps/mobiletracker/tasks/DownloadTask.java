/*
 * Fetches a directions JSON on a background thread, turns its first route into a PolylineOptions,
 * and hands the result to a listener on the UI thread. doInBackground downloads the body, checks
 * the status, and decodes each step's polyline in order while adding up leg durations in
 * mDuration. onPostExecute then calls onResultSuccess with the total and the line, or onResultFail
 * when doInBackground returned null.
 */
package mc.apps.mobiletracker.tasks;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import mc.apps.mobiletracker.interfaces.OnAsyncResultInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads a directions JSON and reads its first route: the points of every step's encoded
 * polyline, in order, and the duration of its legs in seconds.
 */
public class DownloadTask extends AsyncTask<String, Void, PolylineOptions> {

	/**
	 * Passed to onResultFail for every failure, whether a bad status, no route or an exception.
	 */
	public static final int RESULT_FAILED = -1;

	private OnAsyncResultInterface mOnResult;
	/**
	 * Summed over all legs of the first route, in seconds.
	 */
	private int mDuration;

	public void setOnResultListener(OnAsyncResultInterface onResult) {
		mOnResult = onResult;
	}

	@Override
	protected PolylineOptions doInBackground(String... url) {
		try {
			// Only the first URL argument is used.
			JSONObject lJson = new JSONObject(download(url[0]));
			JSONArray lRoutes = lJson.getJSONArray("routes");
			// If "routes" is absent, the JSONException from the line above is thrown before this
			// check and the task ends with null.
			if (!lJson.getString("status").equals("OK") || lRoutes.length() == 0)
				return null;
			PolylineOptions lOptions = new PolylineOptions();
			JSONArray lLegs = lRoutes.getJSONObject(0).getJSONArray("legs");
			for (int i = 0; i < lLegs.length(); i++) {
				// Example: legs of 300 s and 420 s leave mDuration at 720.
				mDuration += lLegs.getJSONObject(i).getJSONObject("duration").getInt("value");
				JSONArray lSteps = lLegs.getJSONObject(i).getJSONArray("steps");
				for (int j = 0; j < lSteps.length(); j++)
					lOptions.addAll(decodePolyline(lSteps.getJSONObject(j).getJSONObject("polyline").getString("points")));
			}
			return lOptions;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached after any IO or JSON failure, which onPostExecute reports as RESULT_FAILED.
		return null;
	}

	@Override
	protected void onPostExecute(PolylineOptions options) {
		// setOnResultListener must be called before the task runs, because mOnResult is used here
		// without a check.
		if (options == null)
			mOnResult.onResultFail(RESULT_FAILED);
		else
			mOnResult.onResultSuccess(mDuration, options);
	}

	private String download(String url) throws IOException {
		HttpURLConnection lConnection = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream lIn = lConnection.getInputStream();
			ByteArrayOutputStream lBody = new ByteArrayOutputStream();
			byte[] lBuffer = new byte[4096];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = lIn.read(lBuffer)) > 0; )
				lBody.write(lBuffer, 0, n);
			lIn.close();
			return lBody.toString("UTF-8");
		} finally {
			// Disconnects even when reading fails.
			lConnection.disconnect();
		}
	}

	/**
	 * The encoded polyline format: each coordinate a delta of 1e-5 degrees from the previous one,
	 * zig-zag signed, in 5-bit chunks offset by 63.
	 */
	private List<LatLng> decodePolyline(String encoded) {
		List<LatLng> lPoints = new ArrayList<LatLng>();
		int index = 0, lat = 0, lng = 0;
		while (index < encoded.length()) {
			int[] delta = new int[2];
			for (int k = 0; k < 2; k++) {
				int b, shift = 0, result = 0;
				do {
					// Example: 'A' gives b = 2, which is below 0x20, so this one character ends
					// the chunk with result 2.
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// Zig-zag decoding turns an even result into a positive value and an odd one into
				// a negative value: result 2 gives +1, and '@' (result 1) gives ~0 = -1.
				delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			// The deltas accumulate from zero for each call, so "AA" yields a single point at
			// (0.00001, 0.00001).
			lat += delta[0];
			lng += delta[1];
			lPoints.add(new LatLng(lat / 1E5, lng / 1E5));
		}
		return lPoints;
	}
}
