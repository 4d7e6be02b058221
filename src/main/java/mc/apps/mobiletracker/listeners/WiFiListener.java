/*
 * Single-method callback through which a WiFiEvent is delivered.
 */
package mc.apps.mobiletracker.listeners;

import mc.apps.mobiletracker.events.WiFiEvent;

public interface WiFiListener {
	public void  changed(WiFiEvent e);

}
