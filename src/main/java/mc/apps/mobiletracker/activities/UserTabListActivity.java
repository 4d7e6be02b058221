/*
 * Hosts three tabs, Show, Frame and Follow, each running one of the device list activities inside
 * a TabHost. onCreate builds the tabs in a fixed order and onResume picks one by index, so an
 * integer extra on the launching Intent maps to that order: 0 is Show, 1 is Frame and 2 is Follow.
 */
package mc.apps.mobiletracker.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TabHost;

import mc.apps.mobiletracker.R;

public class UserTabListActivity extends TabActivity {

	private TabHost tabHost;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.user_tab_list_activity);
		
        tabHost = this.getTabHost();
		
		// Tab for Show
		TabHost.TabSpec showSpec = tabHost.newTabSpec(this.getResources().getString(R.string.msgShow));
		// The tab tag and its indicator label come from the same string resource, so tags change
		// with the device language.
		showSpec.setIndicator(this.getResources().getString(R.string.msgShow), this.getResources().getDrawable(R.drawable.ic_tab_map_unselected));
		// Each tab's content is a whole activity started from this Intent, not a view built here.
		Intent showIntent = new Intent(this, UserDeviceListActivity.class);
		showSpec.setContent(showIntent);
		
		// Tab for Frame
		TabHost.TabSpec frameSpec = tabHost.newTabSpec(this.getResources().getString(R.string.msgFrame));
		frameSpec.setIndicator(this.getResources().getString(R.string.msgFrame), this.getResources().getDrawable(R.drawable.ic_tab_frame_unselected));
		Intent frameIntent = new Intent(this, UserFrameListActivity.class);
		frameSpec.setContent(frameIntent);

		// Tab for Follow
		TabHost.TabSpec followSpec = tabHost.newTabSpec(this.getResources().getString(R.string.msgFollow));
		followSpec.setIndicator(this.getResources().getString(R.string.msgFollow), this.getResources().getDrawable(R.drawable.ic_tab_follow_unselected));
		Intent followIntent = new Intent(this, UserFollowListActivity.class);
		followSpec.setContent(followIntent);
		
		// Add views in tabHost
		tabHost.addTab(showSpec);
        tabHost.addTab(frameSpec);
        tabHost.addTab(followSpec);
    }    
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// This is read on every resume, not only at creation, so returning to this screen
		// reselects the tab named by the launching Intent. A missing extra gives 0, which is the
		// Show tab.
		int activetab = this.getIntent().getIntExtra("ACTIVETAB", 0);
		tabHost.setCurrentTab(activetab);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
   
	
}
