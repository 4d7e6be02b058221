package mc.apps.mobiletracker;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test helper for the host: Android's own managed dialogs (showDialog creates the dialog, runs its
 * onCreate, then onPrepareDialog, then shows it), where Robolectric's skips the dialog's onCreate,
 * so that views of a dialog's layout are not found before it shows. Named in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

	@ForType(Activity.class)
	interface ActivityDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}

	private ActivityDialogs real() {
		return reflector(ActivityDialogs.class, realActivity);
	}

	@Implementation
	@Override
	protected void showDialog(int id) {
		real().showDialog(id, null);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return real().showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		real().dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		real().removeDialog(id);
	}
}
