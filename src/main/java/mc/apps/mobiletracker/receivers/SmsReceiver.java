package mc.apps.mobiletracker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.Iterator;

import mc.apps.mobiletracker.applications.MobileTrackerApplication;
import mc.apps.mobiletracker.classes.DeviceClass;

/**
 * Hands the text of every received SMS to each active device, as UdpIncomingReceiver does for a
 * datagram.
 */
public class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		for (SmsMessage lMessage : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
			Iterator<DeviceClass> activeDeviceIterator = ((MobileTrackerApplication) context.getApplicationContext())
					.getDeviceManager().activeList().iterator();
			try {
				while (activeDeviceIterator.hasNext()) {
					activeDeviceIterator.next().NewPosition(lMessage.getMessageBody());
				}
			} catch (NumberFormatException e) {
				// Not a position packet: any other SMS of the phone is left alone.
			}
		}
	}
}
