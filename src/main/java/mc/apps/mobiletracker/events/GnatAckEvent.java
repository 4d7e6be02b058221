package mc.apps.mobiletracker.events;

import java.util.EventObject;

/**
 * 
 * Questo evento viene generato ogni volta che arriva una risposta (gnatack) dal GNAT
 *
 */
public class GnatAckEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private String _id;
	private String _status;

	public GnatAckEvent(Object source) {
		super(source);
	}

	public void setId(String _id) {
		this._id = _id;
	}

	/**
	 * 
	 * @return lo stato della registrazione (active, notactive, illegalcentralcode, outoflimit, emptyList)
	 */
	public String getStatus() {
		return _status;
	}

	public void setStatus(String _status) {
		this._status = _status;
	}
}
