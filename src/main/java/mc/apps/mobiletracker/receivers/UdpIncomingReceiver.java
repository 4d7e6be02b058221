/*
 * Handles incoming broadcasts that carry a "message" extra. It first checks whether the message is
 * a Gnat acknowledgement and, if so, passes its id and status to the registered ack listeners. It
 * then hands the same message to each non-null device in the application's active device list, and
 * finally notifies the UDP-in listeners. Both listener lists are changed and walked only inside
 * methods synchronized on this receiver.
 */
package mc.apps.mobiletracker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import mc.apps.mobiletracker.applications.MobileTrackerApplication;
import mc.apps.mobiletracker.classes.DeviceClass;
import mc.apps.mobiletracker.classes.DeviceManagerClass;
import mc.apps.mobiletracker.classes.GnatProtocolClass;
import mc.apps.mobiletracker.events.GnatAckEvent;
import mc.apps.mobiletracker.events.UdpInEvent;
import mc.apps.mobiletracker.listeners.GnatAckListener;
import mc.apps.mobiletracker.listeners.UdpInListener;

import org.xml.sax.SAXException;

public class UdpIncomingReceiver extends BroadcastReceiver {
	
	private List<UdpInListener> _udpInListener = new ArrayList<UdpInListener>();
	private List<GnatAckListener> _gnatAckListeners = new ArrayList<GnatAckListener>();
	
	public UdpIncomingReceiver() {
		super();
	}

	public synchronized void addUdpInListener(UdpInListener listener)  {
		_udpInListener.add(listener);
	}
	
	public synchronized void removeUdpInListener(UdpInListener listener)   {
		_udpInListener.remove(listener);
	}
	
	/**
	 * Any existing equal entry is removed first, so registering a listener twice leaves one copy,
	 * moved to the end of the list; addUdpInListener keeps duplicates.
	 */
	public synchronized void addGnatAckEventListener(GnatAckListener listener)   {
		if (_gnatAckListeners.indexOf(listener) > -1)
			_gnatAckListeners.remove(listener);
		_gnatAckListeners.add(listener);
	}
	
    /**
     * The event carries only this receiver as its source, so listeners must fetch data elsewhere;
     * they are called in registration order.
     */
    public synchronized void fireUdpInEvent() {
		UdpInEvent event = new UdpInEvent(this);
		Iterator<UdpInListener> i = _udpInListener.iterator();
		while(i.hasNext())  {
			i.next().income(event);            
		}
	}
    
    public synchronized void fireGnatEvent(Intent intent) {
    	try {
			// Parser and IO exceptions are printed and swallowed, so onReceive still goes on to
			// the device updates.
			if (GnatProtocolClass.isAGnatAck(intent.getStringExtra("message")))	{
				GnatAckEvent event = new GnatAckEvent(this);
				// Id and status come from static getters called right after the ack check.
				event.setId(GnatProtocolClass.getGnatAckID());
				event.setStatus(GnatProtocolClass.getGnatAckStatus());
				Iterator<GnatAckListener> i = _gnatAckListeners.iterator();
				while(i.hasNext())  {
					i.next().received(event);     
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// First of all, if GnatAck ...
		fireGnatEvent(intent);
		
		// The cast requires the application context to be a MobileTrackerApplication.
		DeviceManagerClass lDeviceManager = ((MobileTrackerApplication)context.getApplicationContext()).getDeviceManager();
        Iterator<DeviceClass> activeDeviceIterator = lDeviceManager.activeList().iterator();
		while(activeDeviceIterator.hasNext()) {
			DeviceClass _device = activeDeviceIterator.next();
			// Null entries in the active list are skipped.
			if (_device != null)
				_device.NewPosition(intent.getStringExtra("message"));
		}
        // Runs only after every active device has received the message.
        fireUdpInEvent();
	}
}
