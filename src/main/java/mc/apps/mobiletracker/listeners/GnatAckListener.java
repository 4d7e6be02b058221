/*
 * Single-method callback through which a GnatAckEvent is delivered.
 */
package mc.apps.mobiletracker.listeners;

import mc.apps.mobiletracker.events.GnatAckEvent;

public interface GnatAckListener {
	public void received(GnatAckEvent e);

}
