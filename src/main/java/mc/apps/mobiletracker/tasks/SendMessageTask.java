/*
 * An AsyncTask over strings whose background step just returns null.
 */
package mc.apps.mobiletracker.tasks;

import android.os.AsyncTask;

public class SendMessageTask extends AsyncTask<String, Void, String> {

	private String mMessage; 
	
	@Override
	protected String doInBackground(String... params) {
		return null;
	}

}
