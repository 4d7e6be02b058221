/*
 * Single-method callback through which a UdpInEvent is delivered.
 */
package mc.apps.mobiletracker.listeners;

import mc.apps.mobiletracker.events.UdpInEvent;

public interface UdpInListener {
	public void  income(UdpInEvent e);

}
