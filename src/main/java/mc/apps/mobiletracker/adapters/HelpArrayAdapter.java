/*
 * Shows a fixed array of help entries in rows that cannot be selected or clicked. Each entry has a
 * description, a main icon and an optional second icon.
 */
package mc.apps.mobiletracker.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mc.apps.mobiletracker.R;
import mc.apps.mobiletracker.classes.HelpClass;

public class HelpArrayAdapter extends ArrayAdapter<HelpClass> {

	private int layoutResourceId;
	private final Context context;
	private final HelpClass[] data;

	public HelpArrayAdapter(Context context, int layoutResourceId, HelpClass[] values) {
		super(context, layoutResourceId, values);
		
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = values;
	}
	
	/**
	 * Disableroll di tutte le righe
	 */
	@Override
	public boolean isEnabled(int position) {
		// Returning false for every position makes all rows inert, so the list delivers no item
		// clicks for them.
		return false; //per disabilitare la riga
	}	
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is ignored, so the second icon never
		// carries over from another entry's row.
		View rowView = inflater.inflate(R.layout.list_help, parent, false);
		TextView labelView = (TextView) rowView.findViewById(R.id.label);
		ImageView imageView1 = (ImageView) rowView.findViewById(R.id.logo1);
		ImageView imageView2 = (ImageView) rowView.findViewById(R.id.logo2);
		RelativeLayout l2 = (RelativeLayout) rowView.findViewById(R.id.RelativeLayout1);
		labelView.setText(data[position].getDescription());
		
		imageView1.setImageDrawable(context.getResources().getDrawable(data[position].getMainIcon()));
		// A supplementary icon of 0 means none. A nonzero value is used as a drawable resource id
		// and makes the second image and its container visible.
		if (data[position].getSuppIcon() != 0) {
			imageView2.setVisibility(View.VISIBLE);
			l2.setVisibility(View.VISIBLE);
			imageView2.setImageDrawable(context.getResources().getDrawable(data[position].getSuppIcon()));
		}

		return rowView;
	}

}
