/* Stand-in for the login web service (server.php, SOAP 1.1), which can't be had: a small working
 * one on loopback (HTTP). validateuserlogin(Username, Password) answers returnCode 0 and, as return,
 * the SOAP-ENC array of the user's devices; getDeviceDataByIdAndUserName(id, username) answers
 * returnCode 0 and that device. A wrong password, an unknown user or a device not the user's gives
 * returnCode -1. The users and devices come from a data file (stubs/login-data.txt).
 *
 * Start: LoginService <port> <data file> */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LoginService implements Closeable {
	private static final String[] FIELDS = { "id", "shortname", "showname", "devicecode", "devicephonenum", "lat", "lon", "dir",
			"speed", "positiondate" };
	private final Map<String, String> passwords = new HashMap<>();
	/** username, then the fields of FIELDS, for each device. */
	private final List<String[]> devices = new ArrayList<>();
	private final HttpServer server;

	public LoginService(int port, String dataFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			String[] cells = line.split("\\|", -1);
			if (cells[0].equals("user")) passwords.put(cells[1], cells[2]);
			if (cells[0].equals("device")) devices.add(Arrays.copyOfRange(cells, 1, cells.length));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/server.php", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body;
		int status = 200;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
			Element call = firstElement(firstElement(envelope, "Body"), null);
			Map<String, String> params = new HashMap<>();
			for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element) params.put(n.getLocalName(), n.getTextContent());
			body = answer(call.getLocalName(), params);
		} catch (Exception e) {
			status = 500;
			body = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
					+ "</faultstring></SOAP-ENV:Fault>";
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope"
				+ " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""
				+ " xmlns:tns=\"urn:server\"><SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String answer(String method, Map<String, String> params) {
		StringBuilder result = new StringBuilder();
		boolean found;
		if (method.equals("validateuserlogin")) {
			String user = params.get("Username");
			found = passwords.containsKey(user) && passwords.get(user).equals(params.get("Password"));
			int count = 0;
			for (String[] device : devices)
				if (found && device[0].equals(user)) {
					result.append("<item xsi:type=\"tns:Device\">").append(fields(device)).append("</item>");
					count++;
				}
			result.insert(0, "<return xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"tns:Device[" + count + "]\">").append("</return>");
		} else if (method.equals("getDeviceDataByIdAndUserName")) {
			found = false;
			for (String[] device : devices)
				if (device[0].equals(params.get("username")) && device[1].equals(params.get("id"))) {
					result.append("<return xsi:type=\"tns:Device\">").append(fields(device)).append("</return>");
					found = true;
				}
			if (!found) result.append("<return xsi:type=\"tns:Device\"/>");
		} else {
			throw new IllegalArgumentException("no method " + method);
		}
		return "<ns1:" + method + "Response xmlns:ns1=\"urn:server\"><returnCode xsi:type=\"xsd:int\">" + (found ? 0 : -1)
				+ "</returnCode>" + result + "</ns1:" + method + "Response>";
	}

	private static String fields(String[] device) {
		StringBuilder xml = new StringBuilder();
		for (int i = 0; i < FIELDS.length; i++)
			xml.append('<').append(FIELDS[i]).append(" xsi:type=\"xsd:string\">").append(escape(device[i + 1])).append("</")
					.append(FIELDS[i]).append('>');
		return xml.toString();
	}

	private static Element firstElement(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) return (Element) n;
		throw new IllegalArgumentException("no " + localName + " in " + parent.getLocalName());
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		LoginService service = new LoginService(Integer.parseInt(args[0]), args[1]);
		System.out.println("Login web service on 127.0.0.1:" + service.port() + "/server.php");
	}
}
