package mc.apps.mobiletracker.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import mc.apps.mobiletracker.classes.UDPClient;

/**
 * Holds one UDP socket, on a free local port, for the service's life: every datagram it receives is
 * broadcast as the "message" extra of an UDP_BROADCAST intent, and sendUDP sends from the same
 * socket, so that the GNAT's answers come back to it.
 */
public class UdpListenerService extends Service {

	public static final String UDP_BROADCAST = "mc.apps.mobiletracker.UDP_BROADCAST";

	private final IBinder mBinder = new UdpListenerBinder();
	private DatagramSocket mSocket;

	public class UdpListenerBinder extends Binder {
		public UdpListenerService getServerInstance() {
			return UdpListenerService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			mSocket = new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				listen();
			}
		}).start();
	}

	/**
	 * Ends when the socket is closed.
	 */
	private void listen() {
		byte[] lBuffer = new byte[4096];
		while (!mSocket.isClosed()) {
			DatagramPacket lPacket = new DatagramPacket(lBuffer, lBuffer.length);
			try {
				mSocket.receive(lPacket);
			} catch (IOException e) {
				return;
			}
			Intent lIntent = new Intent(UDP_BROADCAST);
			lIntent.putExtra("message", new String(lPacket.getData(), 0, lPacket.getLength()));
			sendBroadcast(lIntent);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		if (mSocket != null)
			mSocket.close();
		super.onDestroy();
	}

	public void sendUDP(String message, String ip, int port) {
		UDPClient lClient = new UDPClient();
		lClient.setSocket(mSocket);
		lClient.setServerIp(ip);
		lClient.setServerPort(port);
		lClient.sendUDP(message);
	}
}
