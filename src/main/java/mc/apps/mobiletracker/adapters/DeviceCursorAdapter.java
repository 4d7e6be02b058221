/*
 * Renders each row of a device cursor into the device_list_detail2 layout, showing the device's
 * id, name, active flag and codes. getView replaces the column-to-view binding of
 * SimpleCursorAdapter, so the from and to arrays passed to the constructor do not fill these
 * views. The central code comes from the value set through setCentralCode, not from the cursor.
 */
package mc.apps.mobiletracker.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import mc.apps.mobiletracker.R;
import mc.apps.mobiletracker.databases.DeviceMetaData;

public class DeviceCursorAdapter extends SimpleCursorAdapter {

	private String mCentralCode;
	/**
	 * This is the cursor given at construction, and getView positions this one rather than
	 * whatever getCursor() returns later.
	 */
	private Cursor c;
	private Context context;
	
	public DeviceCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.c = c;
		this.context = context;
	}	
	
	// Chiamato ad ogni riga 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Initialize vars
		View row;
		
		// Crea la riga, converView = elenco delle periferiche attive (vedi layout device_list_detail2)
		if (convertView == null) {
			// A row is inflated only when the list has no recycled row to offer. Otherwise the old
			// row is reused, so every view below is reset on each call.
			convertView = View.inflate(context, R.layout.device_list_detail2, null);
		}
		
		row = convertView;
		
		// recupero la posizione nel cursore
		c.moveToPosition(position);
        
		/*
		 * c.getString(0) = id
		 * c.getString(1) = showname (nome periferica)
		 */
        TextView id = (TextView)convertView.findViewById(R.id.tableId);
        CheckedTextView showName = (CheckedTextView)convertView.findViewById(R.id.showName);
        TextView centralCode = (TextView)convertView.findViewById(R.id.centralCode);
        TextView deviceCode = (TextView)convertView.findViewById(R.id.deviceCode);
        TextView phoneNumber = (TextView)convertView.findViewById(R.id.phoneNumber);
        
        // Boolean.parseBoolean yields true only for the text "true" in any letter case. "1", other
        // text or a null value give false, and the row then shows as inactive.
        boolean active = Boolean.parseBoolean(c.getString(c.getColumnIndex(DeviceMetaData.ACTIVE)));

		// Imposta ID in formato numerico
		id.setText(c.getString(0));
		
        showName.setText(c.getString(1));
		showName.setChecked(active);
		
		if (showName.isChecked()) 
			showName.setTextColor(context.getResources().getColor(R.color.active));
		else
			showName.setTextColor(context.getResources().getColor(R.color.mc));		
		
		centralCode.setText(mCentralCode);
		deviceCode.setText(c.getString(c.getColumnIndex(DeviceMetaData.DEVICECODE)));
		phoneNumber.setText(c.getString(c.getColumnIndex(DeviceMetaData.PHONENUMBER)));

		return row;
    }
	
	
	//================================================================================================================
	//	Set & Get
	//================================================================================================================
	
	public String getCentralCode() {
		return mCentralCode;
	}

	public void setCentralCode(String mCentralCode) {
		this.mCentralCode = mCentralCode;
	}
	
}
