package mc.apps.mobiletracker.events;

import java.util.EventObject;

/**
 * 
 * Questo evento viene generato ogni volta che il telefono si connette ad una rete Wi-Fi o ad una rete cellulare
 *
 */
public class WiFiEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Type id of the active connection; it stays 0 unless setNetInfoTypeId is called before
	 * firing.
	 */
	private int _netInfoTypeId;
	
	public WiFiEvent(Object source) {
		super(source);
	}

	/**
	 * 
	 * @return ritorna un intero che contiene il tipo di connessione attiva
	 */
	public int getNetInfoTypeId() {
		return _netInfoTypeId;
	}

	public void setNetInfoTypeId(int _netInfoTypeId) {
		this._netInfoTypeId = _netInfoTypeId;
	}
}
