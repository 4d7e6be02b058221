package mc.apps.mobiletracker.listeners;

import mc.apps.mobiletracker.events.MyLocationChangeEvent;

/**
 * MobileTrackerOverlay calls this on every location update, after its superclass has stored it.
 */
public interface MyLocationChangeListener {
	public void  changed(MyLocationChangeEvent e);

}
