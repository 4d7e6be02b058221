package mc.apps.mobiletracker.activities;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import mc.apps.mobiletracker.R;
import mc.apps.mobiletracker.adapters.FrameDeviceCursorAdapter;
import mc.apps.mobiletracker.applications.MobileTrackerApplication;
import mc.apps.mobiletracker.classes.DeviceClass;
import mc.apps.mobiletracker.databases.DeviceMetaData;
import mc.apps.mobiletracker.databases.MobileTrackerDB;

/**
 * Toggles the "framed" state of each active device. The header row toggles the application's
 * frame-me flag instead. The "all" entry sets every device. Each change goes to both the in-memory
 * device manager and the database.
 */
@SuppressLint("UseSparseArrays")
public class UserFrameListActivity extends ListActivity {
	
	private MobileTrackerDB mtDb;  // Database
	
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

	private FrameDeviceCursorAdapter cursorAdapter = null;
	private View header;

	//--------------------------------------------------------
	//	Events
	//--------------------------------------------------------
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getSharedPreferences("mobile_tracker_preferences", Context.MODE_PRIVATE);
		
		mtDb = ((MobileTrackerApplication) this.getApplication()).getDatabase();
		cursorAdapter = new FrameDeviceCursorAdapter(
				this,  // Il mio contest
				R.layout.device_list_row,  // Riferimento al layout che dovrò dare ad ogni riga di elenco
				mtDb.fetchActiveDevices(),  // Il cursore
				// Elenco dei campi da cui tirar fuori i dati da popolare con il seguente 'childviewids'
				DeviceMetaData.COLUMNS,
				// Campi del layout su cui verranno messi i dati che arriveranno da 'projection'
				CHILD_VIEW_IDS
		);
		
		// HEADER (SELEZIONA TUTTI)
		// Visualizza l'elenco delle periferiche attive dentro un elenco di CheckTextView
		header = this.getLayoutInflater().inflate(R.layout.device_list_header_row, null);
		// The header must be added before setAdapter on older Android releases. The click handler
		// spots the header by an id of 0 read from its tableId view, not by position.
		this.getListView().addHeaderView(header);
        
		// Setta la lista di periferiche
		this.getListView().setAdapter(cursorAdapter);
		// Imposta in bianco il colore della selezione
		this.getListView().setCacheColorHint(Color.WHITE);
		this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				UserFrameListActivity.this.frameADevice(v);
			}
		});
    }   
    
	@Override
	protected void onResume() {
		super.onResume();
		cursorAdapter.getCursor().requery();
		// The header's check state comes from the application flag, not the cursor, so it is
		// refreshed separately.
		refreshHeaderView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	
	//--------------------------------------------------------
	//	Private methods
	//--------------------------------------------------------	

	private void refreshHeaderView() {
		CheckedTextView showName = (CheckedTextView) this.header.findViewById(R.id.checkedTextView);
		// Checked rows use the active color; unchecked rows use the mc color, the same as device
		// rows.
		showName.setChecked(((MobileTrackerApplication) this.getApplication()).getFrameMe());
		
		if (showName.isChecked()) 
			showName.setTextColor(this.getResources().getColor(R.color.active));
		else
			showName.setTextColor(this.getResources().getColor(R.color.mc));		
	}
	
	/**
	 * The new state is always the opposite of the check mark shown in the tapped row. After 1000
	 * ms the list and header are reloaded and the progress dialog is dismissed.
	 */
	private void frameADevice(View v) {
		final Timer t = new Timer();
		// This Handler is created on the UI thread, so work posted to it runs there. The TimerTask
		// below runs on the Timer's own thread.
		final Handler handler = new Handler();
        final ProgressDialog progressDlg = ProgressDialog.show(this, "", this.getResources().getString(R.string.dlgPerformingSave));
		TimerTask dismissTimerTask = new TimerTask() {        
			@Override         
			public void run() {
				// Requery, header refresh and dismiss all touch views, so they are posted back to
				// the UI thread.
				handler.post(new Runnable() {
					public void run() {
						// il risultato sarà in un thread separato, ma se voglio fare delle
						// modifiche grafiche devo creare un runnable!
						UserFrameListActivity.this.cursorAdapter.getCursor().requery();
						UserFrameListActivity.this.refreshHeaderView();
						progressDlg.dismiss();
					} 
				}); 
				t.cancel();
			}
		};	
		
		// ID della periferica
		TextView txtId = (TextView)v.findViewById(R.id.tableId);
		CharSequence txtIdData = txtId.getText();
		// Per the branches below: 0 is the header, 9999 is the "<All>" entry, and any other value
		// is a device row id.
		int intIdData = Integer.parseInt(txtIdData.toString());
		
		// Verifica se è stato fatto il check
		CheckedTextView showName = (CheckedTextView)v.findViewById(R.id.checkedTextView);
		
		// Se ho selezionato la header view (prima blank)
		if (intIdData == 0) {
			// A checked header means frame-me is currently on, so it is turned off, and the
			// reverse.
			if(showName.isChecked()) {
				((MobileTrackerApplication) this.getApplication()).setFrameMe(false);
			}
			else {
				((MobileTrackerApplication) this.getApplication()).setFrameMe(true);
			}
		}
		// Selezionato l'elenco di tutte le periferiche (tutte, <All>)
		else if (intIdData == 9999) {
			((MobileTrackerApplication) UserFrameListActivity.this.getApplication()).getDeviceManager().frameAll(!showName.isChecked());
			// The in-memory devices and the database both get the negation of the current "all"
			// check state.
			if (showName.isChecked())
				mtDb.unframeAll();
			else mtDb.frameAll();
		}
		// Se ho selezionato periferica
		else {
			// The same negated value goes to the DeviceClass and to the database row with this id.
			DeviceClass _device = ((MobileTrackerApplication) this.getApplication()).getDeviceManager().deviceById(Integer.parseInt(txtIdData.toString()));
			// Inverto il valore, in pratica cambio di stato
			_device.setFrame(showName.isChecked() ? false : true);
			
			if (showName.isChecked())
				mtDb.unframeADevice(Integer.parseInt(txtIdData.toString()));
			else mtDb.frameADevice(Integer.parseInt(txtIdData.toString()));
		}
		
		// The refresh is delayed 1000 ms and runs once.
		t.schedule(dismissTimerTask, 1000);
	}	

}
