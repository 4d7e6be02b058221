/*
 * Shows a help list that pairs status and marker icons with their explanatory texts. On every
 * resume it rebuilds the window title from the activity label and the app's version name. It then
 * creates a fixed array of HelpClass entries and hands it to a HelpArrayAdapter, which draws each
 * row with the list_help layout. Title, data and adapter are all recreated on each resume, so
 * nothing carries over except the last title string.
 */
package mc.apps.mobiletracker.activities;

import android.app.ListActivity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.Menu;
import android.widget.ArrayAdapter;

import mc.apps.mobiletracker.R;
import mc.apps.mobiletracker.adapters.HelpArrayAdapter;
import mc.apps.mobiletracker.classes.HelpClass;

public class HelpActivity extends ListActivity {

	/**
	 * Assigned only when both package lookups succeed, so after a failure it keeps its previous
	 * value: null on the first resume, or the last good title later.
	 */
	private String mTempTitle = null;
	/**
	 * Each entry holds a first drawable id, a second drawable id and a text; the second id is 0 in
	 * the single-icon rows and a stop icon in the three marker rows.
	 */
	private HelpClass[] mHelp_data = null;
	private ArrayAdapter<HelpClass> mAdapter;


	@Override
	protected void onResume() {
		super.onResume();

		/*imposto il titolo della activity: etichetta della activity seguita dalla dicitura
		 * VERSIONE + <numero versione> dell'applicazione
		 */

		try {
			// The title is the activity label, a space, an opening parenthesis, the msgVersion
			// text, a space, the package versionName and a closing parenthesis.
			mTempTitle = getPackageManager().getActivityInfo(getComponentName(), 0).loadLabel(getPackageManager()) + " ("
					+ getResources().getString(R.string.msgVersion) + " "
					+ getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName
					+ ")";
		} catch (PackageManager.NameNotFoundException e) {
			// The exception is only logged, so setTitle below still runs with whatever mTempTitle
			// already held.
			e.printStackTrace();
		}

		setTitle(mTempTitle);
		//fine gestione testo in title

		mHelp_data = new HelpClass[]{
				new HelpClass(R.drawable.ic_stat_gnat_active, 0, getResources().getString(R.string.msgGNAT_Active)),
				new HelpClass(R.drawable.ic_stat_gnat_empty_list, 0, getResources().getString(R.string.msgGNAT_EmptyList)),
				new HelpClass(R.drawable.ic_stat_gnat_outoflimit, 0, getResources().getString(R.string.msgGNAT_LimitExceeded)),
				new HelpClass(R.drawable.ic_stat_gnat_noresponse, 0, getResources().getString(R.string.msgGNAT_NoResponse)),
				new HelpClass(R.drawable.ic_stat_gnat_wait, 0, getResources().getString(R.string.msgGNAT_Waiting)),
				new HelpClass(R.drawable.ic_stat_gnat_invalidcode, 0, getResources().getString(R.string.msgGNAT_Invalid)),
				new HelpClass(R.drawable.ic_stat_gnat, 0, getResources().getString(R.string.msgGNAT_NoConfigAvailable)),
				new HelpClass(R.drawable.ic_stat_gnat_notactive, 0, getResources().getString(R.string.msgGNAT_NotActive)),
				new HelpClass(R.drawable.ic_tab_locateme_on_selected, 0, getResources().getString(R.string.msgHELPlocateMeOn)),
				new HelpClass(R.drawable.ic_tab_locateme_off_selected, 0, getResources().getString(R.string.msgHELPlocateMeOff)),
				new HelpClass(R.drawable.ic_tab_frame_selected, 0, getResources().getString(R.string.msgHELPAutomaticFrame)),
				new HelpClass(R.drawable.ic_help_device_green, R.drawable.ic_help_stop_green, getResources().getString(R.string.msgHELPMarkerGreen)),
				new HelpClass(R.drawable.ic_help_device_orange, R.drawable.ic_help_stop_orange, getResources().getString(R.string.msgHELPMarkerOrange)),
				new HelpClass(R.drawable.ic_help_device_red, R.drawable.ic_help_stop_red, getResources().getString(R.string.msgHELPMarkerRed)) 
		};

		// The adapter is built anew on each resume, so the texts always come from the current
		// resources.
		mAdapter = new HelpArrayAdapter(this, R.layout.list_help, mHelp_data);
		this.setListAdapter(mAdapter);

		// The cache colour hint is the colour the list assumes behind its rows while scrolling.
		getListView().setCacheColorHint(Color.WHITE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so the menu is reported as shown but stays empty.
		return true;
	}


}
