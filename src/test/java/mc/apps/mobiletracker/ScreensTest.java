/*
 * Robolectric tests of the secondary screens: password, settings dialogs, device list, insert,
 * edit, login, device tabs and help. Small helpers open an activity through its whole lifecycle,
 * type into fields, click and tap list rows. Each helper then runs idle, so asynchronous saves and
 * dialogs land before the next step. Settings dialogs are reached through the latest dialog's
 * decor view, and login talks to a local LoginService stub.
 */
package mc.apps.mobiletracker;

import static mc.apps.mobiletracker.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import mc.apps.mobiletracker.activities.DeviceEditActivity;
import mc.apps.mobiletracker.activities.DeviceInsertActivity;
import mc.apps.mobiletracker.activities.DeviceListActivity;
import mc.apps.mobiletracker.activities.HelpActivity;
import mc.apps.mobiletracker.activities.LoginActivity;
import mc.apps.mobiletracker.activities.PasswordActivity;
import mc.apps.mobiletracker.activities.SettingsActivity;
import mc.apps.mobiletracker.activities.UserDeviceListActivity;
import mc.apps.mobiletracker.activities.UserFollowListActivity;
import mc.apps.mobiletracker.activities.UserFrameListActivity;
import mc.apps.mobiletracker.activities.UserTabListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.LoginService;

/** Jobs of the other screens: password, settings, device list, insert, edit, login, tabs, help. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Runs create, start and resume through setup, then idles so that work queued at start
	 * finishes before the test touches the screen.
	 */
	static <T extends Activity> T open(Class<T> screen) {
		T activity = Robolectric.buildActivity(screen).setup().get();
		idle();
		return activity;
	}

	static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/**
	 * Looked up on each call, so it always follows the dialog that opened last, not one a test saw
	 * earlier.
	 */
	static View dialog() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	static void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	/**
	 * Returns the field's error text, or null when no error is set; tests use it to see which
	 * mandatory check fired.
	 */
	static CharSequence error(View root, int id) {
		return ((EditText) root.findViewById(id)).getError();
	}

	/**
	 * Clicks the list row at the given position as a user tap would, then idles so the dialog or
	 * screen it opens is ready.
	 */
	static void tapRow(ListActivity activity, int position) {
		shadowOf(activity.getListView()).performItemClick(position);
		idle();
	}

	@Test
	public void thePasswordScreenNeedsTwoEqualFieldsAndSavesTheLockMode() {
		PasswordActivity activity = open(PasswordActivity.class);
		View root = activity.getWindow().getDecorView();
		TextView problem = activity.findViewById(R.id.TextView_PwdProblem);
		// Filling only the second field shows settings_pwd_not_set. Different values show
		// not_equal and keep the button disabled, and equal values show settings_pwd_equal.
		type(root, R.id.EditText_Pwd2, "abc");
		assertEquals(activity.getString(R.string.settings_pwd_not_set), problem.getText().toString());
		type(root, R.id.EditText_Pwd1, "abc");
		type(root, R.id.EditText_Pwd2, "abd");
		assertEquals(activity.getString(R.string.settings_pwd_not_equal), problem.getText().toString());
		assertFalse(activity.findViewById(R.id.btnSetPassword).isEnabled());
		type(root, R.id.EditText_Pwd2, "abc");
		assertEquals(activity.getString(R.string.settings_pwd_equal), problem.getText().toString());
		// Any later change that breaks equality must disable the button again.
		type(root, R.id.EditText_Pwd1, "abcd");
		assertFalse(activity.findViewById(R.id.btnSetPassword).isEnabled());
		type(root, R.id.EditText_Pwd1, "abc");
		// Saving stores the password, sets lockmode to 1 and closes the screen.
		click(root, R.id.btnSetPassword);
		assertEquals("abc", prefs().getString("password", null));
		assertEquals(1, prefs().getInt("lockmode", 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void settingsSaveEachValueAndOpenTheDeviceList() {
		SettingsActivity activity = open(SettingsActivity.class);
		// Rows 0, 1, 2, 4 and 7 open dialogs with fields. Row 5 needs two yes clicks and row 6
		// takes a choice from the interval list. Row 3 opens the device list instead of a dialog.
		tapRow(activity, 0);
		type(dialog(), R.id.edtGprsRouterIp, "127.0.0.1");
		type(dialog(), R.id.edtGprsRouterCentralPort, "7000");
		type(dialog(), R.id.edtGprsRouterDevicePort, "7001");
		click(dialog(), R.id.btnOk);
		tapRow(activity, 1);
		type(dialog(), R.id.edtImeiCode, "123456");
		click(dialog(), R.id.btnOk);
		tapRow(activity, 2);
		type(dialog(), R.id.edtTabletGroupCode, "T1");
		type(dialog(), R.id.edtTabletCode, "0001");
		click(dialog(), R.id.btnOk);
		tapRow(activity, 4);
		type(dialog(), R.id.edtLoginWebServiceAddress, "127.0.0.1:8080");
		((CheckBox) dialog().findViewById(R.id.checkBoxWebServiceAddressUseSSL)).setChecked(true);
		click(dialog(), R.id.btnOk);
		tapRow(activity, 5);
		click(dialog(), R.id.btnYes);
		click(dialog(), R.id.btnYes);
		tapRow(activity, 6);
		// Position 2 of the interval list must store "30" as send_my_position_interval.
		shadowOf((ListView) dialog().findViewById(R.id.intervalListView)).performItemClick(2);
		tapRow(activity, 7);
		type(dialog(), R.id.edtImeiCode, "351234567890123");
		click(dialog(), R.id.btnOk);
		// One joined string checks all eleven stored values at once, in the order the keys are
		// read below.
		assertEquals("127.0.0.1 7000 7001 123456 T1 0001 127.0.0.1:8080 true Attiva 30 351234567890123",
				String.join(" ", prefs().getString("gnatipaddress", ""), prefs().getString("gnatport", ""), prefs().getString("gnatdeviceport", ""),
						prefs().getString("central_code", ""), prefs().getString("tablet_group", ""), prefs().getString("tablet_code", ""),
						prefs().getString("login_webservice_address", ""), "" + prefs().getBoolean("webservice_address_use_ssl", false),
						prefs().getString("pocket_mode", ""), prefs().getString("send_my_position_interval", ""), prefs().getString("imei", "")));
		tapRow(activity, 3);
		assertEquals(DeviceListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsRefuseEmptyMandatoryFieldsAndATabletGroupWithoutACapital() {
		SettingsActivity activity = open(SettingsActivity.class);
		String mandatory = activity.getString(R.string.txtMandatoryField);
		// Each pair is a settings row and the field left empty; OK must set txtMandatoryField on
		// that field, and Cancel closes the dialog.
		int[][] dialogs = { { 0, R.id.edtGprsRouterIp }, { 1, R.id.edtImeiCode }, { 2, R.id.edtTabletGroupCode }, { 4, R.id.edtLoginWebServiceAddress },
				{ 7, R.id.edtImeiCode } };
		for (int[] d : dialogs) {
			tapRow(activity, d[0]);
			type(dialog(), d[1], "");
			click(dialog(), R.id.btnOk);
			assertEquals(mandatory, error(dialog(), d[1]).toString());
			click(dialog(), R.id.btnCancel);
		}
		tapRow(activity, 0);
		type(dialog(), R.id.edtGprsRouterIp, "127.0.0.1");
		click(dialog(), R.id.btnOk);
		// With only the IP filled in, the central port is the next mandatory field reported.
		assertEquals(mandatory, error(dialog(), R.id.edtGprsRouterCentralPort).toString());
		click(dialog(), R.id.btnCancel);
		tapRow(activity, 2);
		// A lowercase group code is refused with txtTabletGroupCodeError next to the empty tablet
		// code error, and preferences must stay empty.
		type(dialog(), R.id.edtTabletGroupCode, "t1");
		click(dialog(), R.id.btnOk);
		assertEquals(mandatory, error(dialog(), R.id.edtTabletCode).toString());
		assertEquals(activity.getString(R.string.txtTabletGroupCodeError), error(dialog(), R.id.edtTabletGroupCode).toString());
		assertTrue(prefs().getAll().isEmpty());
	}

	/**
	 * Makes a menu item whose menu info points at the given row and position, as a long press
	 * would, so onContextItemSelected can be called directly.
	 */
	static RoboMenuItem contextItem(int id, View row, int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, position, 0);
			}
		};
	}

	@Test
	public void theDeviceListModifiesDeletesAddsAndDeletesAll() {
		settings();
		int furgone = addDevice("Furgone", "A10001", false);
		addDevice("Auto", "A10002", true);
		ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class).setup();
		DeviceListActivity activity = list.get();
		// The first cursor must be closed once a pause and resume have refreshed the list.
		Cursor shown = ((CursorAdapter) activity.getListView().getAdapter()).getCursor();
		list.pause().resume();
		idle();
		assertTrue(shown.isClosed());
		View row = activity.getListView().getChildAt(0);
		// The row shows name, device code and central code, with the central code coming from
		// settings().
		assertEquals("Furgone A10001 123456", ((TextView) row.findViewById(R.id.showName)).getText() + " "
				+ ((TextView) row.findViewById(R.id.deviceCode)).getText() + " " + ((TextView) row.findViewById(R.id.centralCode)).getText());
		activity.onContextItemSelected(contextItem(R.id.modifyChild, row, 0));
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(DeviceEditActivity.class.getName(), edit.getComponent().getClassName());
		// The edit screen receives the device's database id as a string extra.
		assertEquals("" + furgone, edit.getStringExtra("DeviceIdSelected"));
		activity.onContextItemSelected(contextItem(R.id.deleteChild, row, 0));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The confirmation message is the dlgRemoveDeviceMessage template with XXX replaced by the
		// device name.
		assertEquals(activity.getString(R.string.dlgRemoveDeviceMessage).replace("XXX", "Furgone"), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(List.of("Auto A10002 true 0 0"), rows());
		shadowOf(activity).clickMenuItem(R.id.addGnatConfig);
		assertEquals(DeviceInsertActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.deleteAll);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(List.of(), rows());
	}

	@Test
	public void insertingADeviceNeedsNameAndCodeAndSavesItOnce() {
		DeviceInsertActivity activity = open(DeviceInsertActivity.class);
		View root = activity.getWindow().getDecorView();
		// Save checks the name first and then the code, setting an error on whichever is empty.
		click(root, R.id.btnSave);
		assertNotNull(error(root, R.id.edtSettingName));
		type(root, R.id.edtSettingName, "Furgone");
		click(root, R.id.btnSave);
		assertNotNull(error(root, R.id.edtDeviceCode));
		type(root, R.id.edtDeviceCode, "A10001");
		click(root, R.id.btnSave);
		assertEquals("salvataggio eseguito!", ShadowToast.getTextOfLatestToast());
		// After one save the button is disabled, so only one row is stored.
		assertFalse(root.findViewById(R.id.btnSave).isEnabled());
		assertEquals(List.of("Furgone A10001 null 0 0"), rows());
	}

	@Test
	public void editingADeviceShowsAndSavesItsFields() {
		settings();
		int id = addDevice("Furgone", "A10001", true);
		DeviceEditActivity activity = Robolectric
				.buildActivity(DeviceEditActivity.class, new Intent(app(), DeviceEditActivity.class).putExtra("DeviceIdSelected", "" + id)).setup().get();
		View root = activity.getWindow().getDecorView();
		assertEquals("Furgone", ((EditText) activity.findViewById(R.id.edtSettingName)).getText().toString());
		assertEquals("A10001", ((EditText) activity.findViewById(R.id.edtDeviceCode)).getText().toString());
		type(root, R.id.edtSettingName, "Furgone Nord");
		type(root, R.id.edtPhoneNumber, "3330000000");
		click(root, R.id.btnSave);
		// The save lands asynchronously, so the test waits for the renamed row; editing must leave
		// the stored latitude unset.
		idleUntil(() -> rows().get(0).startsWith("Furgone Nord A10001"));
		assertNull(LinkTest.savedLatitude(id));
	}

	/**
	 * Points the login address at the stub, fills both fields and taps login. It returns without
	 * waiting, so callers wait for their own outcome.
	 */
	static LoginActivity login(LoginService service, String user, String password) {
		settings("login_webservice_address", "127.0.0.1:" + service.port());
		LoginActivity activity = open(LoginActivity.class);
		View root = activity.getWindow().getDecorView();
		type(root, R.id.usernameText, user);
		type(root, R.id.passwordText, password);
		click(root, R.id.buttonLogin);
		return activity;
	}

	@Test
	public void aLoginImportsTheUsersDevicesButTheTabletAndSavesTheAccount() throws Exception {
		try (LoginService service = new LoginService(0, "stubs/login-data.txt")) {
			LoginActivity activity = login(service, "mario", "segreto");
			idleUntil(activity::isFinishing);
			// The stub's account yields two imported devices, the tablet excluded, and the
			// username is kept as the default account.
			assertEquals(List.of("Furgone A10001 null 0 true", "Auto Como A10002 null 0 true"), rows());
			assertEquals("mario", prefs().getString("default_account_username", null));
		}
	}

	@Test
	public void aRefusedLoginShowsTheFailureAndATransportErrorTheErrorDialog() throws Exception {
		try (LoginService service = new LoginService(0, "stubs/login-data.txt")) {
			LoginActivity activity = login(service, "mario", "sbagliata");
			idleUntil(() -> activity.findViewById(R.id.txtMsgLoginFailed).getVisibility() == View.VISIBLE);
			assertFalse(activity.isFinishing());
			assertEquals(List.of(), rows());
			// After close the same port refuses the connection, and a second login must show the
			// dialog titled "ERRORE".
			service.close();
			login(service, "mario", "segreto");
			idleUntil(() -> "ERRORE".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
		}
	}

	@Test
	public void theTabsOpenOnTheAskedTabAndToggleActiveFramedAndFollowed() {
		settings();
		int id = addDevice("Furgone", "A10001", false);
		launchMain();
		UserTabListActivity tabs = Robolectric
				.buildActivity(UserTabListActivity.class, new Intent(app(), UserTabListActivity.class).putExtra("ACTIVETAB", 2)).setup().get();
		// The ACTIVETAB extra selects the tab shown first.
		assertEquals(2, tabs.getTabHost().getCurrentTab());

		UserDeviceListActivity active = open(UserDeviceListActivity.class);
		// Tapping an inactive device activates it; tapping a followed active device deactivates it
		// and also clears the followed device.
		tapRow(active, 0);
		assertEquals(List.of("Furgone A10001 true 0 0"), rows());
		launchMain();
		app().setFollowed(app().getDeviceManager().deviceById(id));
		active = open(UserDeviceListActivity.class);
		tapRow(active, 0);
		assertEquals(List.of("Furgone A10001 false false 0"), rows());
		assertNull(app().getFollowed());

		app().getDatabase().activeADevice(id);
		launchMain();
		UserFrameListActivity frame = open(UserFrameListActivity.class);
		// In the frame list row 0 toggles framing of the own position and row 1 toggles framing of
		// the first device, in the database and in the device manager.
		tapRow(frame, 0);
		assertTrue(app().getFrameMe());
		tapRow(frame, 1);
		assertEquals(List.of("Furgone A10001 true true 0"), rows());
		assertTrue(app().getDeviceManager().deviceById(id).isFrame());

		UserFollowListActivity follow = open(UserFollowListActivity.class);
		tapRow(follow, 0);
		// Activating from the follow dialog sets the followed device and closes the list.
		click(dialog(), R.id.btnActivate);
		assertEquals(id, app().getFollowed().getId());
		assertTrue(follow.isFinishing());
	}

	@Test
	public void helpShowsTheIconLegendWithTheVersionInTheTitle() {
		HelpActivity activity = open(HelpActivity.class);
		// The title must end with the version suffix, and the legend list must hold 14 icon
		// entries.
		assertTrue(activity.getTitle().toString().endsWith("(versione 1.0)"));
		assertEquals(14, activity.getListAdapter().getCount());
	}
}
