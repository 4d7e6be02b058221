package mc.apps.mobiletracker.classes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map fragment of map3: its view is the map's own view inside a TouchableWrapper, so that a
 * drag on the map reaches the MainActivity that holds it.
 */
public class TouchableMapFragment extends SupportMapFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TouchableWrapper wrapper = new TouchableWrapper(getActivity());
		wrapper.addView(super.onCreateView(inflater, container, savedInstanceState));
		return wrapper;
	}
}
