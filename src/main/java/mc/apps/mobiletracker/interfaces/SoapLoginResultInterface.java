/*
 * Callback receiving the SOAP response object of a login, or an error message.
 */
package mc.apps.mobiletracker.interfaces;

import org.ksoap2.serialization.SoapObject;

public interface SoapLoginResultInterface {
	void onResultSuccess(SoapObject value);
	void onResultFailed(String error);
}
