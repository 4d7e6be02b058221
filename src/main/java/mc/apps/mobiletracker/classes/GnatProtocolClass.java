package mc.apps.mobiletracker.classes;

import android.content.SharedPreferences;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Builds the GUML XML messages sent by this mobile and reads "gnatack" replies. The ack ID and
 * status are static, so all instances share the last ack parsed.
 */
public class GnatProtocolClass {
	
	/**
	 * Stays null until isAGnatAck parses a "gnatack" element; each later ack overwrites it.
	 */
	private static String gnatAckID;
	private static String gnatAckStatus;
	private UUID uuid;
	private String trimmedReturnXML = null;
	private String mCentralCode;
	private String mImei;
	
	/**
	 * This constructor leaves the IMEI and central code null.
	 */
	public GnatProtocolClass(SharedPreferences prefs) {
	}
	
	public GnatProtocolClass(String imei, String centralCode) {
		mCentralCode = centralCode;
		mImei = imei;
	}
	
	public static String getGnatAckID() {
		return gnatAckID;
	}
	
	public static String getGnatAckStatus() {
		return gnatAckStatus;
	}
	
	/** Build a GUML message announcing this mobile and listing
	* the IDs of the active devices
	*
	* @throws ParserConfigurationException 
	**/
	public String getGuml(List<DeviceClass> activeDeviceList) throws ParserConfigurationException {
		XmlSerializer serial = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		// Each message gets a fresh UUID, sent in braces as the packet ID, for example
		// "{1b4e28ba-2fa1-11d2-883f-0016d3cca427}".
		uuid = UUID.randomUUID();
		Iterator<DeviceClass> activeDeviceListIterator = activeDeviceList.iterator();
		
		try {
			
			serial.setOutput(writer);
			serial.startDocument("UTF-8", false);
			serial.startTag("", "guml");
			serial.attribute("", "version", "1.0");
			serial.startTag("", "header");
			serial.startTag("", "packet");
			serial.attribute("", "ID", "{" + uuid.toString() + "}");
			serial.attribute("", "replyto", "");
			serial.attribute("", "total", "1");  // We send only 1 packet
			serial.attribute("", "nth", "1");  // First packet
			serial.attribute("", "ack", "true"); // We request an ACK
			serial.endTag("", "packet");
			serial.endTag("", "header");
			serial.startTag("", "mess");
			
			serial.startTag("", "mobile");
			serial.attribute("", "ID", mImei);
			serial.attribute("", "STATE", "ACTIVE");
			serial.attribute("", "CODE", mCentralCode);
			serial.attribute("", "HardwareKeyVersion", "7");
			serial.endTag("", "mobile");
			
			// An empty list gives a message with only the mobile element.
			while (activeDeviceListIterator.hasNext()) {
				final DeviceClass _device = activeDeviceListIterator.next();
				
				serial.startTag("", "device");
				// The device ID is the central code followed by the device code. For example,
				// central "12" and device "345" give "12345".
				serial.attribute("", "ID", mCentralCode + _device.getCode());
				serial.endTag("", "device");
			}
			
			serial.endTag("", "mess");
			serial.endTag("", "guml");
			serial.endDocument();
			
			trimmedReturnXML = writer.toString();
			// Callers get the text with leading and trailing whitespace removed.
			return trimmedReturnXML.trim();
 
		} catch (Exception e) {
			// Any serializer error reaches the caller as an unchecked RuntimeException wrapping
			// the cause.
			throw new RuntimeException(e);
		}
	}
	
	public String getPing() throws ParserConfigurationException {
		XmlSerializer serial = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		uuid = UUID.randomUUID();
		
		try {
			
			serial.setOutput(writer);
			serial.startDocument("UTF-8", false);
			serial.startTag("", "guml");
			serial.attribute("", "version", "1.0");
			serial.startTag("", "header");
			serial.startTag("", "packet");
			serial.attribute("", "ID", "{" + uuid.toString() + "}");
			// The ping header carries only ID and ack, with no replyto, total or nth.
			serial.attribute("", "ack", "true"); // We request an ACK
			serial.endTag("", "packet");
			serial.endTag("", "header");
			serial.startTag("", "mess");
			
			serial.startTag("", "mobileping");
			serial.attribute("", "ID", mImei);
			serial.attribute("", "STATE", "ACTIVE");
			serial.attribute("", "CODE", mCentralCode);
			serial.endTag("", "mobileping");
			
			serial.endTag("", "mess");
			serial.endTag("", "guml");
			serial.endDocument();
			
			trimmedReturnXML = writer.toString();
			return trimmedReturnXML.trim();
 
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/** Method used to check whether the message is XML; the ID and STATUS
	* attributes of any "gnatack" element are stored
	*
	* @param go message to be processed
	* @return true if the message contains "xml" after its first character, false if not
	* @throws ParserConfigurationException 
	* @throws IOException 
	* @throws SAXException 
	**/
	public static boolean isAGnatAck(String go) throws ParserConfigurationException, SAXException, IOException {
		
		// Parse errors propagate as SAXException or IOException instead of returning false.
		boolean retValue = false;
		
		// Search for the standard header to determine if is a real XML message
		int found = go.indexOf("xml");
		
		try {
			// Index 0 does not count. A message starting "<?xml" has "xml" at index 2 and is
			// parsed.
			if (found > 0) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				try {
					// Refuse DOCTYPE declarations so no external entities get resolved
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// Parser does not support this feature
				}
				DocumentBuilder builder = factory.newDocumentBuilder();
				
				InputStream is = new ByteArrayInputStream(go.getBytes("UTF-8"));
				Document doc = builder.parse(is);
				
				// If there are several gnatack elements, the last one wins. A missing attribute is
				// stored as an empty string.
				NodeList nl = doc.getElementsByTagName("gnatack");
				
				for (int cnt = 0; cnt < nl.getLength(); cnt++) {
					Node n = nl.item(cnt);
					if (n.getNodeType() == Node.ELEMENT_NODE) {
						Element elem = (Element) n;
						gnatAckID = elem.getAttribute("ID");
						gnatAckStatus = elem.getAttribute("STATUS");
					}
				}
				
				// True whenever parsing succeeds, even if no gnatack element was present.
				retValue = true;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return true;
		}
		
		return retValue;
	}
	
	
}
