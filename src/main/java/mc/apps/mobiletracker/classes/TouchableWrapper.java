package mc.apps.mobiletracker.classes;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import mc.apps.mobiletracker.activities.MainActivity;

/**
 * Wraps the map view and notifies the activity when the user drags it.
 */
public class TouchableWrapper extends FrameLayout {
	
	private MotionEvent.PointerCoords downPointerCoords = new MotionEvent.PointerCoords();
	private MotionEvent.PointerCoords upPointerCoords = new MotionEvent.PointerCoords();
	private UpdateMapAfterUserInterection updateMapAfterUserInterection;
	
	public TouchableWrapper(Context context) {
		super(context);
		
		try {
			// The context must be a MainActivity. Any other context fails here with a descriptive
			// ClassCastException.
			updateMapAfterUserInterection = (MainActivity)context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement UpdateMapAfterUserInterection");
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		
		// Get the screen touch to check if user is either pressing on the map or releasing
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// User is pressing on the map, take coordinates
				event.getPointerCoords(0, downPointerCoords);
				break;
			case MotionEvent.ACTION_UP:
				// User is releasing the map, take coordinates
				event.getPointerCoords(0, upPointerCoords);
				
				// Only pointer 0 is compared, between the last down and this up.
				final float distX = downPointerCoords.x - upPointerCoords.x;
				final float distY = downPointerCoords.y - upPointerCoords.y;
				
				// Either axis over 10 pixels counts. For example, 8 on x and 12 on y triggers the
				// update.
				if (Math.abs(distX) > 10 || Math.abs(distY) > 10) {
					// If difference is more than 10 pixels, update map
					updateMapAfterUserInterection.onUpdateMapAfterUserInterection();
				}
				
				break;
		}
		
		// Every event still goes on to the children, so the map keeps handling its own gestures.
		return super.dispatchTouchEvent(event);
	}
	
	public interface UpdateMapAfterUserInterection {
		public void onUpdateMapAfterUserInterection();
	}

}
