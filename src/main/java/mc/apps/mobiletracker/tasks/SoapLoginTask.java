/*
 * Logs a user in through a SOAP 1.1 web service. The constructor builds the request once, with
 * Username and Password properties. The background step sends it to the configured URL and action,
 * and onPostExecute reports on the UI thread. It passes the response body to onResultSuccess, or
 * the last exception message to onResultFailed. A listener must be set before execute, because
 * onPostExecute calls it directly.
 */
package mc.apps.mobiletracker.tasks;

import android.os.AsyncTask;

import java.io.IOException;
import java.text.ParseException;

import mc.apps.mobiletracker.interfaces.SoapLoginResultInterface;

import org.apache.http.client.HttpResponseException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class SoapLoginTask extends AsyncTask<String, Void, String> {
	private String fUserName;
	private String fPassword;
	private SoapLoginResultInterface fSoapLoginResult;
	private String fSoapURL;
	private String fSoapNameSpace;
	private String fSoapMethod;
	private String fSoapAction;
	private SoapObject fRequest;
	private SoapSerializationEnvelope fEnvelope;
	private PropertyInfo fUserNamePI;  
	private PropertyInfo fPasswordPI;  
	private SoapObject fResult;
	private String fResultMessage;
	
	/**
	 * Request and envelope are built here, so later changes to the fields do not alter what is
	 * sent.
	 */
	public SoapLoginTask(final String userName, final String password, String soapURL, String soapNameSpace, String soapMethod, String soapAction) {
		fUserName = userName;
		fPassword = password;
		fSoapURL = soapURL;
		fSoapNameSpace = soapNameSpace;
		fSoapMethod = soapMethod;
		fSoapAction = soapAction;
		
		fRequest = new SoapObject(fSoapNameSpace, fSoapMethod);  
  
	    fUserNamePI = new PropertyInfo();  
	    fUserNamePI.setName("Username");  
	    fUserNamePI.setValue(fUserName);  
	    fUserNamePI.setType(String.class);  
	    fRequest.addProperty(fUserNamePI);
	    
	    fPasswordPI = new PropertyInfo();  
	    fPasswordPI.setName("Password");  
	    fPasswordPI.setValue(fPassword);  
	    fPasswordPI.setType(String.class);  
	    fRequest.addProperty(fPasswordPI);  
  
	    fEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);  
	    fEnvelope.setOutputSoapObject(fRequest); 
	}
	
	public void setSoapLoginResultListener(SoapLoginResultInterface onSoapLoginResult) {
	    // A null argument is ignored, so any earlier listener is kept.
	    if (onSoapLoginResult != null) fSoapLoginResult =  onSoapLoginResult;
	}

	@Override
	protected String doInBackground(String... params) {
		   // The params and the returned value go unused; the outcome travels to onPostExecute
		   // through fResult and fResultMessage.
		   try {
		    	call();
			} catch (ParseException e) {
				e.printStackTrace();
			}
	    return null;
	}

	@Override
	protected void onPostExecute(String result) {
		// fResultMessage is null on failure when the call threw nothing but the body was not a
		// SoapObject.
		if (fResult == null) fSoapLoginResult.onResultFailed(fResultMessage);
		else
	    	fSoapLoginResult.onResultSuccess(fResult);
	}
	
	private void call() throws ParseException {
        HttpTransportSE lAndroidHttpTransport = new HttpTransportSE(fSoapURL);
        try {
            // Every catch branch records the exception's localized message and clears fResult, so
            // the last failure's text is what onResultFailed receives.
            lAndroidHttpTransport.call(fSoapAction, fEnvelope);  
		} catch (HttpResponseException e) {
			fResultMessage = e.getLocalizedMessage();
			fResult = null;
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			fResultMessage = e.getLocalizedMessage();
			fResult = null;
			e.printStackTrace();
		} catch (IOException e) {
			fResultMessage = e.getLocalizedMessage();
			fResult = null;
			e.printStackTrace();
		} catch (Exception e) {
			fResultMessage = e.getLocalizedMessage();
			fResult = null;
			e.printStackTrace();
		}
        // This also runs after a caught exception; a body that is not a SoapObject, such as a
        // SOAP fault, leaves the result null.
        fResult = fEnvelope.bodyIn instanceof SoapObject ? (SoapObject)fEnvelope.bodyIn : null;
	}

}
