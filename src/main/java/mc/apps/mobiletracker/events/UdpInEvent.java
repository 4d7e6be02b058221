package mc.apps.mobiletracker.events;

import java.util.EventObject;

/**
 * 
 * Questo evento viene generato ogni volta che arriva un pacchetto UDP 
 *
 */
public class UdpInEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries only its source; listeners receive no packet contents through this event.
	 */
	public UdpInEvent(Object source) {
		super(source);
	}

}
