/*
 * Sends text messages as UDP datagrams to a configured server, starting a new thread for each
 * message so the caller does not wait on the name lookup or the send. setSocket(), setServerIp()
 * and setServerPort() must be called before sendUDP(), which captures their current values.
 */
package mc.apps.mobiletracker.classes;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPClient {
	private DatagramSocket mSocket;
	private String mServerIp;
	private int mServerPort;
	
	public void sendUDP(String pMessage) {
		Thread lThread = new SendUDPThread(mSocket, pMessage, mServerIp, mServerPort);
		lThread.start();
	}
	
	class SendUDPThread extends Thread {
		
		private String fMessage;
		private String fServerAddress;
		private int fServerPort;
		private DatagramSocket fSocket;
		
		public SendUDPThread(DatagramSocket aSocket, String aMessage, String aServerAddress, int aServerPort) {
			this.fSocket = aSocket;
			this.fMessage = aMessage;
			this.fServerAddress = aServerAddress;
			this.fServerPort = aServerPort;
		}
		
		public void run() {
			try {
				InetAddress lAddress = InetAddress.getByName(fServerAddress);
				// Both getBytes() calls convert the same string with the platform default charset,
				// so the length matches the array that is sent.
				int lMessageLength = fMessage.getBytes().length;
				byte[] lMessageBytes = fMessage.getBytes();
				DatagramPacket lPacket = new DatagramPacket(lMessageBytes, lMessageLength, lAddress, fServerPort);
				fSocket.send(lPacket);
				
			} catch(Exception e) {
				System.out.println(e.getMessage());
			}
		}
	}
	
	// Getters and setters
	public int getServerPort() {
		return mServerPort;
	}
	
	public void setServerPort(int mServerPort) {
		this.mServerPort = mServerPort;
	}
	
	public String getServerIp() {
		return mServerIp;
	}
	
	public void setServerIp(String mServerIp) {
		this.mServerIp = mServerIp;
	}
	
	public DatagramSocket getSocket() {
		return mSocket;
	}
	
	public void setSocket(DatagramSocket mSocket) {
		this.mSocket = mSocket;
	}
}
