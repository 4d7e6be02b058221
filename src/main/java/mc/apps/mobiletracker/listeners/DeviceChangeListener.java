/*
 * Single-method callback through which a DeviceChangeEvent is delivered.
 */
package mc.apps.mobiletracker.listeners;

import mc.apps.mobiletracker.events.DeviceChangeEvent;

public interface DeviceChangeListener {
	public void changed(DeviceChangeEvent e);

}
