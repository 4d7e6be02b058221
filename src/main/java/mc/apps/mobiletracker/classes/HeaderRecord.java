/*
 * Holds the header fields of one message record: device, group and central codes, packet and
 * response strings, and a running three-digit counter. Source() turns the response letter into a
 * MessageSource, and getCode() joins the group and device codes, e.g. group "01" and device "23"
 * give "0123".
 */
package mc.apps.mobiletracker.classes;

class HeaderRecord {

	public enum MessageSource
	{

		/**
		 * The numbers passed here are what getMessageSourceValue() returns, from 0 for msResponse
		 * up to 4 for msDeferred.
		 */
		msResponse (0), msAlarm (1), msHistory (2), msImmediate (3), msDeferred (4);
		
        private final int value;

		MessageSource(int value)
        {
            this.value = value;
        }
		
        private int getValue()
        {
            return value;
        }
        
        public int getMessageSourceValue()
        {
        	return getValue();
        }
	}
	
	private String codeDevice;
	private String codeGroup;
	private String codeCentral;
	private String packet;
	private String progressive;
	private int progr;
	private String response;
	
	
	
	/**
	 * Keeps progr within 1..999: at 999 it is reset to 0 before the increment, so the value after
	 * 999 is 1, not 0.
	 */
	private void incProgressive() {
		if (this.progr == 999) {
			this.progr = 0;
		}
		
		this.progr++;
	}
	
	public String getCodeDevice() {
		return codeDevice;
	}
	
	public void setCodeDevice(String codeDevice) {
		this.codeDevice = codeDevice;
	}
	
	public String getCodeGroup() {
		return codeGroup;
	}
	
	public void setCodeGroup(String codeGroup) {
		this.codeGroup = codeGroup;
	}
	
	public String getCodeCentral() {
		return codeCentral;
	}
	
	public void setCodeCentral(String codeCentral) {
		this.codeCentral = codeCentral;
	}
	
	public String getPacket() {
		return packet;
	}
	
	public void setPacket(String packet) {
		this.packet = packet;
	}
	
	/**
	 * Each call advances the counter before formatting, so two reads give two different numbers;
	 * "%03d" pads, e.g. 7 becomes "007".
	 */
	public String getProgressive() {
		this.incProgressive();
		return String.format("%03d", this.progr);
	}
	
	public void setProgressive(String progressive) {
		this.progressive = progressive;
	}
	
	public String getResponse() {
		return response;
	}
	
	public void setResponse(String response) {
		this.response = response;
	}
	
	public String getCode() {
		return this.codeGroup + this.codeDevice;
	}
	
	/**
	 * response must be set first because it is dereferenced; S, I, H and D match
	 * case-insensitively, and any other value gives msResponse.
	 */
	public MessageSource Source() {
		MessageSource returnValue = MessageSource.msResponse;
		
		if (this.response.equalsIgnoreCase("S")) {
			returnValue = MessageSource.msAlarm;
		}
		
		if (this.response.equalsIgnoreCase("I")) {
			returnValue = MessageSource.msImmediate;
		}
		
		if (this.response.equalsIgnoreCase("H")) {
			returnValue = MessageSource.msHistory;
		}
		
		if (this.response.equalsIgnoreCase("D")) {
			returnValue = MessageSource.msDeferred;
		}
		
		return returnValue;
	}

}
