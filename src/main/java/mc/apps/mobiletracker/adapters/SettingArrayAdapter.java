/*
 * Lists settings as rows of label, current value and an icon picked by matching the label against
 * the app's setting-name strings. Labels and values are parallel arrays. The row count comes from
 * labels, which is passed to the superclass, and values is read at the same index, so values must
 * be at least as long as labels.
 */
package mc.apps.mobiletracker.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mc.apps.mobiletracker.R;

public class SettingArrayAdapter extends ArrayAdapter<String> {

	private final Context context;
	private final String[] labels;
	private final String[] values;

	public SettingArrayAdapter(Context context, String[] labels, String[] values) {
		super(context, R.layout.list_setting, labels);
		this.context = context;
		this.labels = labels;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each call inflates a fresh row and ignores convertView.
		View rowView = inflater.inflate(R.layout.list_setting, parent, false);
		TextView labelView = (TextView) rowView.findViewById(R.id.label);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.logo);
		labelView.setText(labels[position]);
		
		TextView valueView = (TextView) rowView.findViewById(R.id.value);
		
		valueView.setText(values[position]);
		
		String s = labels[position];
		// The label text is compared to localized string resources, so the mapping holds in any
		// language those resources cover. This first test is case-sensitive and the rest ignore
		// case. The first match wins, and a label that matches none leaves the icon as the layout
		// defines it.
		if (s.equals(context.getResources().getString(R.string.settings_gprs_router))) {
			imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_setting_gnat));
		}
		else if (s.equalsIgnoreCase(context.getResources().getString(R.string.settings_central_code))) {
			imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_setting_centralcode));
		}
		else if (s.equalsIgnoreCase(context.getResources().getString(R.string.settings_device_list))) {
			imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_setting_devicelist));
		}
		else if (s.equalsIgnoreCase(context.getResources().getString(R.string.settings_tablet_code))) {
			// The tablet code row shares the central code icon.
			imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_setting_centralcode));
		}
		else if (s.equalsIgnoreCase(context.getResources().getString(R.string.settings_login_webservice_address))) {
			imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_setting_login_server));
		}
		else if (s.equalsIgnoreCase(context.getResources().getString(R.string.settings_show_date_time))) {
			imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_setting_datetime));
		}
		else if (s.equalsIgnoreCase(context.getResources().getString(R.string.settings_pocket_mode))) {
			// For example, a label equal to the pocket mode string fails the six tests above it
			// and gets the pocket mode icon here.
			imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_setting_pocket_mode));
		}
		else if (s.equalsIgnoreCase(context.getResources().getString(R.string.settings_send_my_position_interval))) {
			imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_setting_interval));
		}
		
		else if (s.equalsIgnoreCase(context.getResources().getString(R.string.settings_imei_code))) {
			imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_setting_imei));
		}

		return rowView;
	}
	
}
