package mc.apps.mobiletracker.events;

import java.util.EventObject;

/**
 * Carries the id of the device that fired it.
 */
public class DeviceDelayEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private int _id;

	public DeviceDelayEvent(Object source) {
		super(source);
	}

	public int getId() {
		return _id;
	}

	public void setId(int _id) {
		this._id = _id;
	}
}
