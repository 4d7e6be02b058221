/*
 * Single-method callback through which a DeviceDelayEvent is delivered.
 */
package mc.apps.mobiletracker.listeners;

import mc.apps.mobiletracker.events.DeviceDelayEvent;

public interface DeviceDelayListener {
	public void delay(DeviceDelayEvent e);

}
