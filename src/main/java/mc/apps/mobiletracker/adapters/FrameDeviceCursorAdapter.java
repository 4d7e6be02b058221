/*
 * Renders each device cursor row into the device_list_row layout as a checkable name whose check
 * mark and colour show the FRAMED column. On a click, UserFrameListActivity reads the row's
 * tableId and check state to decide which way to toggle, so these views must mirror the stored
 * value.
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

public class FrameDeviceCursorAdapter extends SimpleCursorAdapter {

	private Cursor c;
	private Context context;
	
	public FrameDeviceCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.c = c;
		this.context = context;
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Initialize vars
		View row;
		
		// Crea la riga, converView = elenco delle periferiche attive (vedi layout device_list_row)
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.device_list_row, null);
		}
		
		row = convertView;
		
		// recupero la posizione nel cursore
		c.moveToPosition(position);
        TextView id = (TextView)convertView.findViewById(R.id.tableId);
        CheckedTextView showName = (CheckedTextView)convertView.findViewById(R.id.checkedTextView);
        
        // Only the text "true", in any letter case, counts as framed. Any other value or a null
        // leaves the row unchecked.
        boolean framed = Boolean.parseBoolean(c.getString(c.getColumnIndex(DeviceMetaData.FRAMED)));

		// Imposta ID in formato numerico
		id.setText(c.getString(0));
        showName.setText(c.getString(1));
        
		showName.setChecked(framed);
		
		// The colour is set in both branches because rows are recycled and would otherwise keep
		// the previous row's colour.
		if (showName.isChecked()) 
			showName.setTextColor(context.getResources().getColor(R.color.active));
		else
			showName.setTextColor(context.getResources().getColor(R.color.mc));		

		return row;
    }	
}
