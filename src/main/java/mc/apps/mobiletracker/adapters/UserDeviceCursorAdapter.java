/*
 * Fills each row of a device list from a cursor, showing the row's id and name, checking and
 * colouring the name when the ACTIVE column is true, and showing either the formatted position
 * date or a fixed placeholder when no coordinates are known. Rows are inflated from
 * device_list_row whatever layout the constructor received, and every column is read through the
 * adapter's own cursor reference.
 */
package mc.apps.mobiletracker.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Calendar;

import mc.apps.mobiletracker.R;
import mc.apps.mobiletracker.classes.UtilsClass;
import mc.apps.mobiletracker.databases.DeviceMetaData;

public class UserDeviceCursorAdapter extends SimpleCursorAdapter {
	private Context context;

	private String mCentralCode;
	private Cursor c;

	
	public UserDeviceCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.c=c;
		this.context = context;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	String dtStr = null;
    	if (convertView == null) 
    		convertView = View.inflate(context, R.layout.device_list_row, null);

    	View row = convertView;
    	// The shared cursor is moved to the row before any column is read, and columns 0 and 1
    	// below are read by index as id and name.
    	c.moveToPosition(position);
    	
    	TextView id = (TextView)convertView.findViewById(R.id.tableId);
    	CheckedTextView showName = (CheckedTextView)convertView.findViewById(R.id.checkedTextView);
    	TextView positionDate = (TextView)convertView.findViewById(R.id.txtPostionDateTime);
    	// Boolean.parseBoolean gives true only for the text "true" in any case, so a null or any
    	// other value shows the device as inactive.
    	boolean active = Boolean.parseBoolean(c.getString(c.getColumnIndex(DeviceMetaData.ACTIVE)));
    	Calendar dt = null;
		try {
			dt = UtilsClass.stringDateToCalendar(c.getString(c.getColumnIndex(DeviceMetaData.POSITION_DATE)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		double lat = 0.0, lon = 0.0;
		try {
			lat = Double.parseDouble(c.getString(c.getColumnIndex(DeviceMetaData.LATITUDE)));
			lon = Double.parseDouble(c.getString(c.getColumnIndex(DeviceMetaData.LONGITUDE)));
		} catch (NullPointerException e) {
			// a missing coordinate makes the whole position unavailable
			lat = 0.0;
		}
		
		// Both values must be exactly zero for the placeholder. For example, a present latitude
		// with a null longitude throws after lat is parsed, so lat is reset to 0.0 and lon stays
		// 0.0, and the placeholder shows.
		if (lat == 0.0 && lon == 0.0)
			dtStr = "NON DISPONIBILE";
		else
			dtStr = UtilsClass.calendarDateToString(dt);
		
    	
    	id.setText(c.getString(0));
    	showName.setText(c.getString(1));
    	showName.setChecked(active);
    	if (showName.isChecked())
    		showName.setTextColor(context.getResources().getColor(R.color.active));
    	else
    		showName.setTextColor(context.getResources().getColor(R.color.mc));
    	positionDate.setText(dtStr);

    	return row;
    }


	public String getCentralCode() {
		return mCentralCode;
	}
		public void setCentralCode(String mCentralCode) {
		this.mCentralCode = mCentralCode;
	}	
}
