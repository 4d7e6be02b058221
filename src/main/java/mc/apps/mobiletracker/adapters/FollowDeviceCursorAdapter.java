/*
 * Renders each device cursor row into the follow_list layout with its id, its name and an icon
 * that tells whether it is the followed device. The device manager and the followed device are set
 * from outside after construction. UserFollowListActivity passes the application's current
 * followed device in onCreate, so the icons reflect whichever reference was last set here.
 */
package mc.apps.mobiletracker.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import mc.apps.mobiletracker.R;
import mc.apps.mobiletracker.classes.DeviceClass;
import mc.apps.mobiletracker.classes.DeviceManagerClass;

public class FollowDeviceCursorAdapter extends SimpleCursorAdapter {

	private Cursor c;
	private Context context;
	
	// Classe che mi gestisce l'elenco delle periferiche
	private DeviceManagerClass mDeviceManager;

	public DeviceManagerClass getDeviceManager() {
		return mDeviceManager;
	}
	
	public void setDeviceManager(DeviceManagerClass deviceManager) {
		this.mDeviceManager = deviceManager;
	}	
	
	/**
	 * Null means no device is followed, and every row then gets the off icon.
	 */
	private DeviceClass followed;
	
	public DeviceClass getFollowed() {
		return followed;
	}
	
	public void setFollowed(DeviceClass followed) {
		this.followed = followed;
	}	
	
	
	//=====================================================================================
	//	Events
	//=====================================================================================
	
	public FollowDeviceCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.c = c;
		this.context = context;
	}	
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Initialize vars
		View row;
		
		// Crea la riga, converView = elenco delle periferiche attive (vedi layout follow_list)
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.follow_list, null);
		}
		
		row = convertView;
		
		// recupero la posizione nel cursore
		c.moveToPosition(position);
        TextView id = (TextView)convertView.findViewById(R.id.tableId);
        TextView showName = (TextView)convertView.findViewById(R.id.txtShowName);
        // Column 0 is compared to the followed device's id. For example, a row with id 7 shows
        // ic_follow_on only when followed.getId() is 7. Integer.valueOf throws if that column is
        // not numeric text.
        ImageView imgFollow = (ImageView)convertView.findViewById(R.id.imgFollow);

		// Imposta ID in formato numerico
		id.setText(c.getString(0));
        showName.setText(c.getString(1));
		
		// Set image
		if ((followed != null) && followed.getId() == Integer.valueOf(c.getString(0))) 
			imgFollow.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_follow_on));
		else imgFollow.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_follow_off));

		return row;
    }	
}
