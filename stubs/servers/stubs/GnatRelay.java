/* Stand-in for the GNAT relay server, which can't be had: a small working one on loopback (UDP).
 *
 * Central port: the mobiles' GUML registrations and pings. Each gets a gnatack to the sender, with
 * the packet's ID and a STATUS from this relay's settings: a central code it doesn't serve gives
 * illegalcentralcode, a mobile it doesn't know notactive, more devices than its limit outoflimit,
 * none emptyList, else active; a ping gets that mobile's last status.
 * Device port: device position packets (protocols 4 to 8), each forwarded unchanged, from the
 * central socket, to every mobile whose registration listed that device.
 *
 * Start: GnatRelay <central port> <device port> <central code> <device limit> <mobile ID>... */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GnatRelay implements Closeable {
	private final DatagramSocket central;
	private final DatagramSocket devices;
	private final String centralCode;
	private final int deviceLimit;
	private final Set<String> knownMobiles;
	private final Map<String, String> lastStatus = new ConcurrentHashMap<>();
	private final Map<String, SocketAddress> mobileAddress = new ConcurrentHashMap<>();
	private final Map<String, Set<String>> listedBy = new ConcurrentHashMap<>();

	public GnatRelay(int centralPort, int devicePort, String centralCode, int deviceLimit, Collection<String> knownMobiles)
			throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		this.central = new DatagramSocket(new InetSocketAddress(loopback, centralPort));
		this.devices = new DatagramSocket(new InetSocketAddress(loopback, devicePort));
		this.centralCode = centralCode;
		this.deviceLimit = deviceLimit;
		this.knownMobiles = new HashSet<>(knownMobiles);
		new Thread(() -> serve(central, true), "gnat-central").start();
		new Thread(() -> serve(devices, false), "gnat-devices").start();
	}

	public int centralPort() {
		return central.getLocalPort();
	}

	public int devicePort() {
		return devices.getLocalPort();
	}

	private void serve(DatagramSocket socket, boolean isCentral) {
		byte[] buffer = new byte[65535];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
				String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				if (isCentral)
					register(text, packet.getSocketAddress());
				else
					forward(text);
			} catch (Exception e) {
				if (!socket.isClosed()) System.err.println("GNAT: " + e);
			}
		}
	}

	private void register(String text, SocketAddress sender) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		String packetId = ((Element) doc.getElementsByTagName("packet").item(0)).getAttribute("ID");
		NodeList mobiles = doc.getElementsByTagName("mobile");
		String status;
		if (mobiles.getLength() > 0) {
			Element mobile = (Element) mobiles.item(0);
			String mobileId = mobile.getAttribute("ID");
			NodeList listed = doc.getElementsByTagName("device");
			if (!mobile.getAttribute("CODE").equals(centralCode)) status = "illegalcentralcode";
			else if (!knownMobiles.contains(mobileId)) status = "notactive";
			else if (listed.getLength() > deviceLimit) status = "outoflimit";
			else if (listed.getLength() == 0) status = "emptyList";
			else status = "active";
			for (Set<String> by : listedBy.values())
				by.remove(mobileId);
			for (int i = 0; i < listed.getLength(); i++)
				listedBy.computeIfAbsent(((Element) listed.item(i)).getAttribute("ID"), k -> ConcurrentHashMap.newKeySet()).add(mobileId);
			lastStatus.put(mobileId, status);
			mobileAddress.put(mobileId, sender);
		} else {
			String mobileId = ((Element) doc.getElementsByTagName("mobileping").item(0)).getAttribute("ID");
			status = lastStatus.getOrDefault(mobileId, "notactive");
			mobileAddress.put(mobileId, sender);
		}
		String ack = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><guml version=\"1.0\"><header><packet ID=\"{" + UUID.randomUUID()
				+ "}\" replyto=\"" + packetId + "\"/></header><mess><gnatack ID=\"" + packetId + "\" STATUS=\"" + status
				+ "\"/></mess></guml>";
		send(ack, sender);
		System.out.println("GNAT: " + status + " to " + sender);
	}

	/** The device's ID is the central code, group and device of the packet's header. */
	private void forward(String packet) throws Exception {
		int at = packet.charAt(2) == '0' ? 5 : 3;
		String deviceId = packet.substring(at, at + 12);
		for (String mobileId : listedBy.getOrDefault(deviceId, Set.of())) {
			send(packet, mobileAddress.get(mobileId));
			System.out.println("GNAT: " + deviceId + " forwarded to " + mobileId);
		}
	}

	private void send(String text, SocketAddress to) throws Exception {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		central.send(new DatagramPacket(bytes, bytes.length, to));
	}

	@Override
	public void close() {
		central.close();
		devices.close();
	}

	public static void main(String[] args) throws Exception {
		GnatRelay relay = new GnatRelay(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2],
				Integer.parseInt(args[3]), Arrays.asList(args).subList(4, args.length));
		System.out.println("GNAT relay on 127.0.0.1: central port " + relay.centralPort() + ", device port " + relay.devicePort());
	}
}
