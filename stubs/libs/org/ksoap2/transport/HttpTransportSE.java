/* Stand-in for ksoap2's HTTP transport: a real SOAP 1.1 call. The request is written from the
 * envelope's SoapObject, POSTed to the URL, and the answer's body read back into SoapObject (an
 * element with children), SoapPrimitive (a leaf) and java.util.Vector (a SOAP-ENC array). */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class HttpTransportSE {
	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		byte[] request = write((SoapObject) envelope.bodyOut);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(20000);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		try {
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();
			int status = connection.getResponseCode();
			if (status != 200 && status != 500)
				throw new IOException("HTTP request failed, HTTP status: " + status);
			InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream();
			try {
				envelope.bodyIn = read(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private static byte[] write(SoapObject request) throws XmlPullParserException, IOException {
		XmlSerializer xml = XmlPullParserFactory.newInstance().newSerializer();
		StringWriter writer = new StringWriter();
		xml.setOutput(writer);
		xml.startDocument("UTF-8", null);
		xml.setPrefix("v", SoapEnvelope.ENV);
		xml.setPrefix("i", SoapEnvelope.XSI);
		xml.setPrefix("d", SoapEnvelope.XSD);
		xml.setPrefix("c", SoapEnvelope.ENC);
		xml.startTag(SoapEnvelope.ENV, "Envelope");
		xml.startTag(SoapEnvelope.ENV, "Body");
		xml.setPrefix("n0", request.getNamespace());
		xml.startTag(request.getNamespace(), request.getName());
		xml.attribute(SoapEnvelope.ENV, "encodingStyle", SoapEnvelope.ENC);
		for (int i = 0; i < request.getPropertyCount(); i++) {
			PropertyInfo property = request.getPropertyInfo(i);
			xml.startTag("", property.name);
			// Only Integer gets d:int and any other type gets d:string, unlike ksoap2, which also
			// writes longs and booleans with their own types.
			xml.attribute(SoapEnvelope.XSI, "type", property.type == Integer.class ? "d:int" : "d:string");
			xml.text(String.valueOf(property.value));
			xml.endTag("", property.name);
		}
		xml.endTag(request.getNamespace(), request.getName());
		xml.endTag(SoapEnvelope.ENV, "Body");
		xml.endTag(SoapEnvelope.ENV, "Envelope");
		xml.endDocument();
		return writer.toString().getBytes("UTF-8");
	}

	/** The first element in the Body: a Fault is thrown as an IOException. */
	private static Object read(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, null);
		while (parser.next() != XmlPullParser.START_TAG || !parser.getName().equals("Body")) {
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("no SOAP Body in the answer");
		}
		parser.nextTag();
		// A Fault is thrown here as an IOException, unlike ksoap2, whose call stores it as a
		// SoapFault in bodyIn and throws it only from getResponse.
		if (parser.getName().equals("Fault")) {
			SoapObject fault = (SoapObject) read(parser);
			throw new IOException(fault.getPropertySafelyAsString("faultstring"));
		}
		Object body = read(parser);
		return body instanceof SoapObject ? body : new SoapObject(parser.getNamespace(), parser.getName());
	}

	/** Reads the element the parser stands on, up to its end tag. */
	private static Object read(XmlPullParser parser) throws XmlPullParserException, IOException {
		String namespace = parser.getNamespace(), name = parser.getName();
		String type = parser.getAttributeValue(SoapEnvelope.XSI, "type");
		boolean array = parser.getAttributeValue(SoapEnvelope.ENC, "arrayType") != null
				|| (type != null && type.endsWith(":Array"));
		SoapObject object = new SoapObject(namespace, name);
		Vector<Object> items = new Vector<Object>();
		StringBuilder text = new StringBuilder();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String childName = parser.getName();
				Object child = read(parser);
				items.add(child);
				object.addProperty(childName, child);
			} else if (parser.getEventType() == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of the answer");
			}
		}
		if (array) return items;
		return object.getPropertyCount() > 0 ? object : new SoapPrimitive(namespace, name, text.toString());
	}
}
