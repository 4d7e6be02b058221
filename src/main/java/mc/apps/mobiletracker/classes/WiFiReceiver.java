/*
 * Broadcast receiver that, on each received intent, looks up the active network and notifies
 * registered listeners with its type. Registration, removal and dispatch are all synchronized on
 * the receiver.
 */
package mc.apps.mobiletracker.classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mc.apps.mobiletracker.events.WiFiEvent;
import mc.apps.mobiletracker.listeners.WiFiListener;

public class WiFiReceiver extends BroadcastReceiver
{
	private List<WiFiListener> _wifiListener;

	public WiFiReceiver()
	{
		_wifiListener = new ArrayList<WiFiListener>();
	}

	public synchronized void addWifiChangeEventListener(final WiFiListener listener)
	{
		_wifiListener.add(listener);
	}

	public synchronized void removeWifiChangeEventListener(final WiFiListener listener)
	{
		_wifiListener.remove(listener);
	}

	private synchronized void fireWifiChangeEvent(int netInfoTypeId)
	{
		final WiFiEvent event = new WiFiEvent(this);
		event.setNetInfoTypeId(netInfoTypeId);
		Iterator<WiFiListener> iterator = _wifiListener.iterator();
		while (iterator.hasNext())
		{
			// Listeners run synchronously on the thread calling onReceive, while the receiver's
			// lock is held.
			iterator.next().changed(event);
		}
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		// With no active network nothing is fired; otherwise the type is passed along whatever
		// kind of network it is.
		if (netInfo != null)
		{
			fireWifiChangeEvent(netInfo.getType());
		}
	}
}
