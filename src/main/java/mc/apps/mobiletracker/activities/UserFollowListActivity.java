package mc.apps.mobiletracker.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import mc.apps.mobiletracker.R;
import mc.apps.mobiletracker.adapters.FollowDeviceCursorAdapter;
import mc.apps.mobiletracker.applications.MobileTrackerApplication;
import mc.apps.mobiletracker.classes.DeviceClass;
import mc.apps.mobiletracker.databases.DeviceMetaData;
import mc.apps.mobiletracker.databases.MobileTrackerDB;

/**
 * List of active devices for choosing which one to follow. Tapping a row opens a dialog to start
 * or stop following it. The followed device is held by the application object, so at most one is
 * followed at a time.
 */
@SuppressLint("UseSparseArrays")
public class UserFollowListActivity extends ListActivity {

	/*
	 * E' un array di interi (identificativi delle view, R.id... id) che tiene
	 * il riferimento tra la colonna del cursore e la relativa vista sullo
	 * schermo. Cioè dentro di esso sono contenuti gli id delle view in cui
	 * verranno inserite (tramite il cursore) le informazioni. Quindi ad
	 * esempio, se di una periferica ho _id, showName, ect. avrò qualcosa
	 * come: int[] childViewIds = new int[]{R.id.tableId, R.id.showName, ect.}
	 * Tutto ciò non è richiesto se i campi nel DB si chiamo uguali agli id
	 * delle viste
	 */
	private static final int[] CHILD_VIEW_IDS = new int[] {
		R.id.tableId,
		R.id.showName,
		R.id.gnatIpAddress,
		R.id.gnatPort,
		R.id.centralCode,
		R.id.deviceCode,
		R.id.phoneNumber
	};
	
	private MobileTrackerDB mtDb;  // Database
	private FollowDeviceCursorAdapter cursorAdapter = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// The cursor comes from the application's shared database and holds only active devices.
		mtDb = ((MobileTrackerApplication) this.getApplication()).getDatabase();
		cursorAdapter = new FollowDeviceCursorAdapter(
				this,  // Il mio contest
				R.layout.follow_list,  // Riferimento al layout che dovrò dare ad ogni riga di elenco
				mtDb.fetchActiveDevices(),  // Il cursore
				// Elenco dei campi da cui tirar fuori i dati da popolare con il seguente 'childviewids'
				DeviceMetaData.COLUMNS,
				// Campi del layout su cui verranno messi i dati che arriveranno da 'projection'
				CHILD_VIEW_IDS
		);
		
		// Assegna il dm all'adapter
		cursorAdapter.setDeviceManager(((MobileTrackerApplication) this.getApplication()).getDeviceManager());
		// The adapter gets the followed device only once, here. Both dialog actions that change it
		// also finish this activity, so the row icons never show a stale value.
		cursorAdapter.setFollowed(((MobileTrackerApplication) this.getApplication()).getFollowed());
        
		// Setta la lista di éperiferiche
		this.getListView().setAdapter(cursorAdapter);
		// Imposta in bianco il colore della selezione
		this.getListView().setCacheColorHint(Color.WHITE);
		// The device is found from the tableId text in the tapped row view, not from the position
		// or id arguments.
		this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				UserFollowListActivity.this.followADevice(v);
			}
		});
    }   
    
	@Override
	protected void onResume() {
		super.onResume();
		// Requery on each resume so the rows show device changes made while this screen was in the
		// background.
		cursorAdapter.getCursor().requery();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items added keeps the options menu empty.
		return true;
	}

	/**
	 * Visualizzazione del dettaglio (MessageBox) di una periferica
	 * @param v
	 */
	private void followADevice(View v) {
		// ID della periferica
		TextView txtId = (TextView)v.findViewById(R.id.tableId);
		// The adapter writes the cursor's first column here. It must be an integer string, or
		// parseInt throws NumberFormatException.
		CharSequence txtIdData = txtId.getText();
	
		// recupero la periferica
		DeviceClass _selDevice = ((MobileTrackerApplication) this.getApplication()).getDeviceManager().deviceById(Integer.parseInt(txtIdData.toString()));		

		// Display dialog
		LayoutInflater lInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Setto il tipo di layout custom (MessageBox personalizzata)
		View lLayout = lInflater.inflate(R.layout.follow_activation_dialog, (ViewGroup)findViewById(R.id.root));
		
		// Button di fipo
		Button btnActivate = (Button) lLayout.findViewById(R.id.btnActivate);
		Button btnDeactivate = (Button) lLayout.findViewById(R.id.btnDeactivate);
		Button btnCancel = (Button) lLayout.findViewById(R.id.btnCancel);
		TextView dlgMessage = (TextView) lLayout.findViewById(R.id.txtDlgFollowMessage);
		// Example: the start-follow string, a single space, then the device's show name.
		dlgMessage.setText(new StringBuilder(this.getResources().getString(R.string.mnuStartFollow)).append(" ").append(_selDevice.getShowName()).toString());
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.dlgAlertTitle);		
		// The comparison below uses device ids, not object references, so a different DeviceClass
		// instance with the same id counts as followed.
		dialogBuilder.setView(lLayout);
		
		// Disabilito btnActivate se seguo la periferica
		if(((MobileTrackerApplication) this.getApplication()).getFollowed() != null && ((MobileTrackerApplication) this.getApplication()).getFollowed().getId() == _selDevice.getId()) {
			btnActivate.setEnabled(false);
			btnDeactivate.setEnabled(true);
		}
		// Disabilito btnDeactivate se non seguo nessuna periferica oppure seguo una periferica differente da quella selezionata
		else {
			btnActivate.setEnabled(true);
			btnDeactivate.setEnabled(false);
		}
		
		// The dialog is created before the listeners are attached, so each listener can capture it
		// and dismiss it.
		final AlertDialog dialog = dialogBuilder.create();
		
		// Azioni sui buttons
		btnActivate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((MobileTrackerApplication) UserFollowListActivity.this.getApplication()).setFollowed(_selDevice);
				dialog.dismiss();
				// After following changes, the activity closes and returns to the screen that
				// opened it.
				UserFollowListActivity.this.finish();
			}
		});
		
		btnDeactivate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((MobileTrackerApplication) UserFollowListActivity.this.getApplication()).setFollowed(null);
				dialog.dismiss();
				UserFollowListActivity.this.finish();
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel leaves the followed device unchanged and keeps this list open.
				dialog.dismiss();

			}
		});
		dialog.show();
	}
	
}
