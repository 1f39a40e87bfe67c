/*
 * Launches Main under Robolectric to check its start-up: reading device identity, asking for
 * permissions, warning when offline, comparing its version with the stub server's version.json,
 * and exiting. Host.reset drops the AppManager singleton between tests, so each test begins with
 * no identity, no location and no share APIs.
 */
package com.seldelia.mls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.seldelia.mls.ui.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Start screen, update check, exit. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * The grant arrays passed to onRequestPermissionsResult follow this order.
	 */
	static final String[] PERMISSIONS = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION };

	private Application app;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		app = RuntimeEnvironment.getApplication();
		// A fixed device id, read back as the IMEI.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
	}

	@Test
	public void grantedPermissionsReadIdentityKeepUuidAndStartLocation() {
		shadowOf(app).grantPermissions(PERMISSIONS);
		Robolectric.buildActivity(Main.class).setup();
		AppManager am = AppManager.getAppManager();
		assertEquals("860000000000001", am.getStrImei());
		// The generated UUID, zzsjAndroid- followed by 32 hex digits, is also stored as ICCID and
		// IMSI.
		assertTrue(am.strUUID.matches("zzsjAndroid-[0-9a-f]{32}"));
		assertEquals(am.strUUID, am.getStrIccid());
		assertEquals(am.strUUID, am.getStrImsi());
		assertTrue(am.location.bLocation);
		assertNotNull(am.api);
		assertNotNull(am.mTencent);

		// A second Main in the same test, with no reset in between, keeps the same UUID.
		String uuid = am.strUUID;
		Robolectric.buildActivity(Main.class).setup();
		assertEquals(uuid, AppManager.getAppManager().strUUID);
	}

	@Test
	public void refusedPermissionLeadsToTheAppSettings() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Nothing has been granted, so location has not been started.
		assertNull(AppManager.getAppManager().location);
		// Request code 10000 with the second permission denied brings up the quanxian1 dialog, and
		// its positive button opens this package's app details settings.
		main.onRequestPermissionsResult(10000, PERMISSIONS, new int[] { PackageManager.PERMISSION_GRANTED,
				PackageManager.PERMISSION_DENIED, 0, 0, 0 });
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.quanxian1), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.seldelia.mls", settings.getDataString());

		// Once all five come back granted, location starts.
		main.onRequestPermissionsResult(10000, PERMISSIONS, new int[] { 0, 0, 0, 0, 0 });
		assertTrue(AppManager.getAppManager().location.bLocation);
	}

	@Test
	public void startButtonOpensWelcomeOnlyWhenOnline() {
		shadowOf(app).grantPermissions(PERMISSIONS);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The online network info is kept so it can be restored after the offline part.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Being offline at start shows a toast, and the start button then opens nothing.
		assertEquals(app.getString(R.string.network_not_connected), ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.imageBtn).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());

		shadowOf(cm).setActiveNetworkInfo(online);
		main.findViewById(R.id.imageBtn).performClick();
		assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newerVersionOffersTheDownloadAndHandsItToTheInstaller() throws Exception {
		shadowOf(app).grantPermissions(PERMISSIONS);
		ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
		// The version check finishes later, so the test polls until Main shows its alert; the
		// version.json loaded by reset advertises 4.2.
		Host.waitFor(() -> Host.alertOf(c.get()) != null);
		AlertDialog notice = Host.alertOf(c.get());
		assertTrue(shadowOf(notice).getMessage().toString().contains("4.2"));
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming leads, some time later, to an install intent with the package-archive type
		// for a file ending in mls.apk.
		Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().getPath().endsWith("mls.apk"));
		c.destroy();
	}

	@Test
	public void sameVersionShowsNothingAndCancelCloses() throws Exception {
		Host.server().version = "{\"version\":\"4.1\",\"url\":\"http://jb.vendor.example:90/zzserver/mls.apk\"}";
		Main same = Robolectric.buildActivity(Main.class).setup().get();
		// The absence of a dialog can't be polled for, so a fixed sleep gives the check time;
		// version 4.1 shows no alert.
		Thread.sleep(1500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(Host.alertOf(same));

		// 4.1.1 counts as newer and brings up the notice; its negative button, labelled
		// soft_update_cancel, only closes it.
		Host.server().version = "{\"version\":\"4.1.1\",\"url\":\"http://jb.vendor.example:90/zzserver/mls.apk\"}";
		Main newer = Robolectric.buildActivity(Main.class).setup().get();
		Host.waitFor(() -> Host.alertOf(newer) != null);
		AlertDialog notice = Host.alertOf(newer);
		assertEquals(app.getString(R.string.soft_update_cancel), notice.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(notice.isShowing());
	}

	@Test
	public void exitFinishesEveryActivity() {
		shadowOf(app).grantPermissions(PERMISSIONS);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// AppExit finishes both open activities and stops location.
		AppManager.getAppManager().AppExit(app);
		assertTrue(main.isFinishing());
		assertTrue(welcome.isFinishing());
		assertFalse(AppManager.getAppManager().location.bLocation);
	}
}
