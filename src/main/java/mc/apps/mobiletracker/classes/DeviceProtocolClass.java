/*
 * Parses and builds the fixed-width text packets exchanged with tracking devices, and computes
 * their 16-bit checksum. Incoming data first loses an optional echo prefix. Its leading characters
 * then select a protocol version, and that version picks the character offsets used to read a
 * header record or a position record. Outgoing messages are assembled by concatenating fixed-width
 * fields and appending the hex CRC of the whole message. The class has no instance fields, only
 * static constants and the CRC lookup table, so its methods need no particular call order.
 */
package mc.apps.mobiletracker.classes;

import java.util.Calendar;

public class DeviceProtocolClass {
	
	/**
	 * Ordinal order matches the numbers in the trailing comments. pvUnknown is the case that makes
	 * extractHeader and extractPosition return null.
	 */
	private enum ProtocolVersion {
		pvUnknown,//=0
		pv4,//=1
		pv5,//=2
		pv6,//=3
		pv7,//=4
		pv8;
	}
	
	/**
	 * ExtractEchoInfo removes a prefix that starts with this tag, up to and including the first
	 * TAG_ECHO_END.
	 */
	private final static String TAG_ECHO_START = "<ECHO|";
	private final static String TAG_ECHO_END 	= ">";

	// CRC-CCITT lookup table (reflected polynomial 0x8408)
	private final static int[] CRCCCITTTable = {
			0x0000,0x1189,0x2312,0x329B,0x4624,0x57AD,0x6536,0x74BF,
			0x8C48,0x9DC1,0xAF5A,0xBED3,0xCA6C,0xDBE5,0xE97E,0xF8F7,
			0x1081,0x0108,0x3393,0x221A,0x56A5,0x472C,0x75B7,0x643E,
			0x9CC9,0x8D40,0xBFDB,0xAE52,0xDAED,0xCB64,0xF9FF,0xE876,
			0x2102,0x308B,0x0210,0x1399,0x6726,0x76AF,0x4434,0x55BD,
			0xAD4A,0xBCC3,0x8E58,0x9FD1,0xEB6E,0xFAE7,0xC87C,0xD9F5,
			0x3183,0x200A,0x1291,0x0318,0x77A7,0x662E,0x54B5,0x453C,
			0xBDCB,0xAC42,0x9ED9,0x8F50,0xFBEF,0xEA66,0xD8FD,0xC974,
			0x4204,0x538D,0x6116,0x709F,0x0420,0x15A9,0x2732,0x36BB,
			0xCE4C,0xDFC5,0xED5E,0xFCD7,0x8868,0x99E1,0xAB7A,0xBAF3,
			0x5285,0x430C,0x7197,0x601E,0x14A1,0x0528,0x37B3,0x263A,
			0xDECD,0xCF44,0xFDDF,0xEC56,0x98E9,0x8960,0xBBFB,0xAA72,
			0x6306,0x728F,0x4014,0x519D,0x2522,0x34AB,0x0630,0x17B9,
			0xEF4E,0xFEC7,0xCC5C,0xDDD5,0xA96A,0xB8E3,0x8A78,0x9BF1,
			0x7387,0x620E,0x5095,0x411C,0x35A3,0x242A,0x16B1,0x0738,
			0xFFCF,0xEE46,0xDCDD,0xCD54,0xB9EB,0xA862,0x9AF9,0x8B70,
			0x8408,0x9581,0xA71A,0xB693,0xC22C,0xD3A5,0xE13E,0xF0B7,
			0x0840,0x19C9,0x2B52,0x3ADB,0x4E64,0x5FED,0x6D76,0x7CFF,
			0x9489,0x8500,0xB79B,0xA612,0xD2AD,0xC324,0xF1BF,0xE036,
			0x18C1,0x0948,0x3BD3,0x2A5A,0x5EE5,0x4F6C,0x7DF7,0x6C7E,
			0xA50A,0xB483,0x8618,0x9791,0xE32E,0xF2A7,0xC03C,0xD1B5,
			0x2942,0x38CB,0x0A50,0x1BD9,0x6F66,0x7EEF,0x4C74,0x5DFD,
			0xB58B,0xA402,0x9699,0x8710,0xF3AF,0xE226,0xD0BD,0xC134,
			0x39C3,0x284A,0x1AD1,0x0B58,0x7FE7,0x6E6E,0x5CF5,0x4D7C,
			0xC60C,0xD785,0xE51E,0xF497,0x8028,0x91A1,0xA33A,0xB2B3,
			0x4A44,0x5BCD,0x6956,0x78DF,0x0C60,0x1DE9,0x2F72,0x3EFB,
			0xD68D,0xC704,0xF59F,0xE416,0x90A9,0x8120,0xB3BB,0xA232,
			0x5AC5,0x4B4C,0x79D7,0x685E,0x1CE1,0x0D68,0x3FF3,0x2E7A,
			0xE70E,0xF687,0xC41C,0xD595,0xA12A,0xB0A3,0x8238,0x93B1,
			0x6B46,0x7ACF,0x4854,0x59DD,0x2D62,0x3CEB,0x0E70,0x1FF9,
			0xF78F,0xE606,0xD49D,0xC514,0xB1AB,0xA022,0x92B9,0x8330,
			0x7BC7,0x6A4E,0x58D5,0x495C,0x3DE3,0x2C6A,0x1EF1,0x0F78
		};
	
	/**
	 * Returns the packet with everything from the start through the first ">" cut off, and returns
	 * data without the prefix as is. If the prefix has no ">", indexOf gives -1, so substring(0)
	 * returns the whole string unchanged. A null argument throws NullPointerException at
	 * startsWith.
	 */
	private String ExtractEchoInfo(String data)
	{
		String retString = data;
		if (data.startsWith(TAG_ECHO_START)) {
		    int stopPos = data.indexOf(TAG_ECHO_END);
		    retString = data.substring(stopPos + TAG_ECHO_END.length());
		}
		return retString;
	}
	
	/**
	 * Reads the version from single digits: the first character must be 1, 5 or 6, and then the
	 * third character decides. For "1R004..." the first digit is 1 and the third is 0, so the
	 * three digits "004" give 4 and pv4. For "1R7..." the third digit 7 gives pv7. A non-digit
	 * first character is caught and treated as 0, giving pvUnknown.
	 */
	private ProtocolVersion GetProtocolVersion(String data) {
		int check;
		ProtocolVersion retVersion = ProtocolVersion.pvUnknown;
		
		
        try {
            // An empty string throws StringIndexOutOfBoundsException here, since only
            // NumberFormatException is caught.
            check = Integer.parseInt(data.substring(0,1));
            } catch (NumberFormatException e) {
            check = 0;
            }
		if ((check==1)||(check==5)||(check==6)) {//only packets starting with 1, 5 or 6
			
            // A non-digit at this position is not caught, so NumberFormatException reaches the
            // caller. A string shorter than three characters throws
            // StringIndexOutOfBoundsException.
            check = Integer.parseInt(data.substring(2,3));
            if (check==0) {//check version 4 ,5, 6
                // Versions 4 to 6 are written as three digits starting at index 2, such as "006".
                // Any other value, like "009", leaves pvUnknown.
                check = Integer.parseInt(data.substring(2,5));
                switch (check) {
                case 4:
                    retVersion = ProtocolVersion.pv4;
                    break;
                case 5:
                    retVersion = ProtocolVersion.pv5;
                    break;
                case 6:
                    retVersion = ProtocolVersion.pv6;
                    break;
                default:
                    break;		
                }
            } else if (check==7) {//check version 7
                retVersion = ProtocolVersion.pv7;
            } else if (check==8) {//check version 8
                retVersion = ProtocolVersion.pv8;
            }
		
		}
		return retVersion;
	}
	
	/**
	 * Splits the header fields out of a packet and returns null when the version is unknown. Field
	 * widths are the same in both layouts: central 6, group 2, device 4, progressive 3 and
	 * response 1 characters. Only the start differs: index 5 for versions 4 to 6 and index 3 for
	 * versions 7 and 8, right after the version digits that GetProtocolVersion read. A packet
	 * shorter than the last offset throws StringIndexOutOfBoundsException.
	 */
	public HeaderRecord extractHeader(String data)	{
		HeaderRecord returnHeaderRecord = null;
		
		String pck = ExtractEchoInfo(data);
		ProtocolVersion pv = GetProtocolVersion(pck);
		
		switch (pv)	{
			case pv4://Protocol#4
			case pv5://Protocol#5
			case pv6://Protocol#6
				returnHeaderRecord = new HeaderRecord();
				returnHeaderRecord.setCodeCentral(pck.substring(5,11));
				returnHeaderRecord.setCodeGroup(pck.substring(11,13));
				returnHeaderRecord.setCodeDevice(pck.substring(13,17));
				returnHeaderRecord.setProgressive(pck.substring(17,20));
				returnHeaderRecord.setResponse(pck.substring(20,21));
				break;
			case pv7://Protocol#7
			case pv8://Protocol#8
				returnHeaderRecord = new HeaderRecord();
				returnHeaderRecord.setCodeCentral(pck.substring(3,9));
				returnHeaderRecord.setCodeGroup(pck.substring(9,11));
				returnHeaderRecord.setCodeDevice(pck.substring(11,15));
				returnHeaderRecord.setProgressive(pck.substring(15,18));
				returnHeaderRecord.setResponse(pck.substring(18,19));
				break;
			default:
				break;
		}
		
        return returnHeaderRecord;
	}

	/**
	 * Reads coordinates, speed, altitude, direction, two timestamps, a telecommand field and a
	 * sensor field at version-dependent offsets, and returns null for an unknown version. A
	 * non-numeric field makes parseInt or parseDouble throw NumberFormatException.
	 */
	public MessageRecord extractPosition(String data) {
		
		Calendar cal = Calendar.getInstance();
		
		MessageRecord returnMessageRecord = null;
		
		String pck = ExtractEchoInfo(data);
		ProtocolVersion pv = GetProtocolVersion(pck);
		
		int y;
		int m;
		int d;
		int h;
		int min;
		int sec;

		switch (pv)	{
			case pv4: // Protocol#4
			case pv5: // Protocol#5
			case pv6: // Protocol#6	
				returnMessageRecord = new MessageRecord();
				returnMessageRecord.setAltitude(Integer.parseInt(pck.substring(57,62)));
				// Coordinates are whole degrees plus minutes given in thousandths, so dividing by
				// 60000 converts the minutes to degrees. For example, latitude "45" with "30000"
				// gives 45 + 30000/60000 = 45.5.
				returnMessageRecord.setLongitude(Double.parseDouble(pck.substring(31,34)) + Double.parseDouble(pck.substring(34,39)) /60000);
				returnMessageRecord.setLatitude(Double.parseDouble(pck.substring(23,25)) + Double.parseDouble(pck.substring(25,30)) /60000);
				returnMessageRecord.setSpeed(Integer.parseInt(pck.substring(54,57)));
                // Dates are laid out as day, month, year, hour, minute, second. The month is
                // reduced by one because Calendar months count from zero. Calendar.set keeps the
                // milliseconds from the moment getInstance was called.
                y=Integer.parseInt(pck.substring(44,48));
                m=Integer.parseInt(pck.substring(42,44));
                d=Integer.parseInt(pck.substring(40,42));
                h=Integer.parseInt(pck.substring(48,50));
                min=Integer.parseInt(pck.substring(50,52));
                sec=Integer.parseInt(pck.substring(52,54));
                cal.set(y, m-1, d, h, min, sec);
                returnMessageRecord.setPositionDate(cal);
                // A fresh instance keeps the device date from modifying the Calendar object
                // already passed to setPositionDate.
                cal = Calendar.getInstance();
                y=Integer.parseInt(pck.substring(66,70));
                m=Integer.parseInt(pck.substring(64,66));
                d=Integer.parseInt(pck.substring(62,64));
                h=Integer.parseInt(pck.substring(70,72));
                min=Integer.parseInt(pck.substring(72,74));
                sec=Integer.parseInt(pck.substring(74,76));
                cal.set(y, m-1, d, h, min, sec);
                returnMessageRecord.setDeviceDate(cal);
				returnMessageRecord.setDirection(Integer.parseInt(pck.substring(126,129)));
				// The two 2-character pairs are swapped, so "ABCD" at index 90 becomes "CDAB".
				returnMessageRecord.setTeleCmd(pck.substring(92,94)+pck.substring(90,92));
				returnMessageRecord.setSensor(pck.substring(76,80));
				break;
			case pv7://Protocol#7
			case pv8://Protocol#8
				returnMessageRecord = new MessageRecord();
				// Versions 7 and 8 carry the same fields at other offsets, with the position
				// timestamp placed before the coordinates.
				returnMessageRecord.setAltitude(Integer.parseInt(pck.substring(51,56)));
				returnMessageRecord.setLongitude(Double.parseDouble(pck.substring(42,45)) + Double.parseDouble(pck.substring(45,50)) /60000);
				returnMessageRecord.setLatitude(Double.parseDouble(pck.substring(34,36)) + Double.parseDouble(pck.substring(36,41)) /60000);
				returnMessageRecord.setSpeed(Integer.parseInt(pck.substring(56,59)));
                y=Integer.parseInt(pck.substring(24,28));
                m=Integer.parseInt(pck.substring(22,24));
                d=Integer.parseInt(pck.substring(20,22));
                h=Integer.parseInt(pck.substring(28,30));
                min=Integer.parseInt(pck.substring(30,32));
                sec=Integer.parseInt(pck.substring(32,34));
                cal.set(y, m-1, d, h, min, sec);
                returnMessageRecord.setPositionDate(cal);
                cal = Calendar.getInstance();
                y=Integer.parseInt(pck.substring(68,72));
                m=Integer.parseInt(pck.substring(66,68));
                d=Integer.parseInt(pck.substring(64,66));
                h=Integer.parseInt(pck.substring(72,74));
                min=Integer.parseInt(pck.substring(74,76));
                sec=Integer.parseInt(pck.substring(76,78));
                cal.set(y, m-1, d, h, min, sec);
                returnMessageRecord.setDeviceDate(cal);
				returnMessageRecord.setDirection(Integer.parseInt(pck.substring(59,62)));
				returnMessageRecord.setTeleCmd(pck.substring(98,100)+pck.substring(96,98));
				returnMessageRecord.setSensor(pck.substring(90,94));
				break;
			default:
				break;
		}
		
        return returnMessageRecord;
	}
	
	/**
	 * Builds a "1R" reply whose third character 8 makes GetProtocolVersion read it as version 8.
	 * The reply reports the device's stored position, using the central code and progressive
	 * number from the received header and the device's own code. The device date fills both date
	 * slots, each written as ddMMyyyy then HHmmss in UTC. The catch branch repeats the same calls
	 * and differs only in one digit of the fixed block, which is 0 there.
	 */
	public String sendStatePositionMessage(HeaderRecord header, DeviceClass device) {
		
		String message;
		
		try {
			// Numeric fields are zero-padded to fixed widths. For example, altitude 42 becomes
			// "00042". A value with more digits than its width lengthens the message and shifts
			// every later field.
			message = "1R8"
					+ header.getCodeCentral()
					+ device.getCode()
					+ header.getProgressive()
					+ "NN"
					+ UtilsClass.formatLocalCalendarDateToStringUTC(device.getDeviceDate(),"ddMMyyyy")
					+ UtilsClass.formatLocalCalendarDateToStringUTC(device.getDeviceDate(),"HHmmss")
					+ UtilsClass.LatitudeStr(device.getLatitude())
					+ UtilsClass.LongitudeStr(device.getLongitude())
					+ String.format("%05d", device.getAltitude())
					+ String.format("%03d", device.getSpeed())
					+ String.format("%03d", device.getDirection())
					+ "00"
					+ UtilsClass.formatLocalCalendarDateToStringUTC(device.getDeviceDate(),"ddMMyyyy")
					+ UtilsClass.formatLocalCalendarDateToStringUTC(device.getDeviceDate(),"HHmmss")
					+ "0000000000000001000000000000" 
					+ "PFFFF" 
					;			

		} catch (Exception e) {
			message = "1R8"
					+ header.getCodeCentral()
					+ device.getCode()
					+ header.getProgressive()
					+ "NN"
					+ UtilsClass.formatLocalCalendarDateToStringUTC(device.getDeviceDate(),"ddMMyyyy")
					+ UtilsClass.formatLocalCalendarDateToStringUTC(device.getDeviceDate(),"HHmmss")
					+ UtilsClass.LatitudeStr(device.getLatitude())
					+ UtilsClass.LongitudeStr(device.getLongitude())
					+ String.format("%05d", device.getAltitude())
					+ String.format("%03d", device.getSpeed())
					+ String.format("%03d", device.getDirection())
					+ "00"
					+ UtilsClass.formatLocalCalendarDateToStringUTC(device.getDeviceDate(),"ddMMyyyy")
					+ UtilsClass.formatLocalCalendarDateToStringUTC(device.getDeviceDate(),"HHmmss")
					+ "0000000000000000000000000000" 
					+ "PFFFF" 
					;			
		}
		
 		// The checksum covers every character built so far. Integer.toHexString gives lowercase
 		// hex without leading zeros, which is then passed to CRCLeftZeroPadding before being
 		// appended.
 		String crc = UtilsClass.CRCLeftZeroPadding(Integer.toHexString(this.CRC(message, 0, message.length())));
		return message + crc;
	}
	
	/**
	 * Builds a "1P" command that sets or clears one telecommand bit. The bit becomes a 16-bit mask
	 * written as four hex digits. The progressive number comes from the header when one is given
	 * and is "001" otherwise.
	 */
	public String sendTeleCmdMessage(HeaderRecord header, String centralCode, String deviceCode, int bit, boolean active) {
		
		String message;
		String progr ="001";
		
		//Calculate 2^x (bit)field
		int mask4 = 1 << bit;
		String mask4Hex = String.format("%1$4s", Integer.toHexString(mask4)).replace(" ", "0");
		
		//Calculate active bytesfield
		String teleCmdState;
		// The state is the mask when active and 0 when not, low byte first.
		if (active) {
			// For mask "0008" this gives "0800".
			teleCmdState = mask4Hex.substring(2,4) + mask4Hex.substring(0,2);
		} else {
			teleCmdState = "0000";
		}
		
		if (header!=null) {
			progr = header.getProgressive();
		}
		
		// The low mask byte, the state's low and high bytes, then the high mask byte.
		message = "1P"
				+ centralCode
				+ deviceCode
				+ progr
				+ "SN"
				+ mask4Hex.substring(2,mask4Hex.length())
				+ teleCmdState + mask4Hex.substring(0,2) + "00000000"
				+ "000000000000"
				+ "FFFFFFFF"
				;
		
		// As in sendStatePositionMessage, the CRC of the complete message is appended as hex.
		String crc = UtilsClass.CRCLeftZeroPadding(Integer.toHexString(this.CRC(message, 0, message.length())));
		return message + crc;
	}
	
	/**
	 * Table-driven reflected CRC over every character of data, from the first to the last. It
	 * starts at 0xFFFF. For each character it XORs the low byte into crc to index the table,
	 * shifts crc right by 8 and XORs in the table entry. At the end it complements the result and
	 * keeps 16 bits.
	 */
	public int CRC(String data, int index, int count) {
	    int crc = 0xFFFF;
	    char[] dataArray = data.toCharArray();
	    for (int i = 0; i < dataArray.length; i++) {
	    	// Casting to byte keeps only the low 8 bits of each char. Above 0x7F the byte is
	    	// negative, but the & 0xFF on the next line drops the sign-extended bits, so the table
	    	// index is always 0 to 255.
	    	byte b = (byte) dataArray[i];
	        // crc stays within 16 bits because crc >> 8 is at most 0xFF and every table entry is
	        // at most 0xFFFF.
	        crc = ((crc >> 8) ^ CRCCCITTTable[(crc ^ b) & 0xFF]);
	    }
	    // ~crc sets all the higher bits, so the mask is needed to return a value from 0 to 0xFFFF.
	    // An empty string returns ~0xFFFF & 0xFFFF = 0.
	    return (~crc & 0xFFFF);
	}

}
