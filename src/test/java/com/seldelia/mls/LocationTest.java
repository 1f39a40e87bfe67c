/*
 * Checks that ui.Location passes a fix and its geocoded address on to AppManager.
 * LocationManager's shadow supplies the fix, and the Geocoder shadow below returns whatever list
 * the test last stored. Idling the main looper after startlocate lets the result arrive before the
 * asserts run.
 */
package com.seldelia.mls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.seldelia.mls.ui.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Location. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.DeviceGeocoder.class)
public class LocationTest {

	/** The device's geocoder: it knows the one address a test gives it. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Static, so it would outlive a test; setUp puts it back to empty.
		 */
		static List<Address> addresses = Collections.emptyList();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			return addresses;
		}
	}

	private Activity activity;
	private LocationManager lm;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		DeviceGeocoder.addresses = Collections.emptyList();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	private static void geocode(String city) {
		Address a = new Address(Locale.CHINA);
		// The full address joins admin area, locality, sub-locality, thoroughfare and feature name
		// in this order, as the assert on GetFullAddress shows.
		a.setAdminArea("广东省");
		a.setLocality(city);
		a.setSubLocality("南山区");
		a.setThoroughfare("科技路");
		a.setFeatureName("1号");
		DeviceGeocoder.addresses = Collections.singletonList(a);
	}

	private static android.location.Location fix(String provider) {
		android.location.Location fix = new android.location.Location(provider);
		fix.setLatitude(22.54);
		fix.setLongitude(113.95);
		fix.setTime(1_700_000_000_000L);
		return fix;
	}

	@Test
	public void aFixWithItsAddressReachesAppManager() {
		shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER));
		geocode("深圳市");
		Location location = new Location(activity);
		// startlocate returns true once started; stoplocate returns true the first time and false
		// when already stopped.
		assertTrue(location.startlocate());
		shadowOf(Looper.getMainLooper()).idle();
		AppManager am = AppManager.getAppManager();
		assertEquals(22.54, am.GetLat(), 1e-9);
		assertEquals(113.95, am.GetLng(), 1e-9);
		assertEquals("深圳市", am.GetCity());
		assertEquals("广东省深圳市南山区科技路1号", am.GetFullAddress());
		assertTrue(location.bLocationOK);
		assertTrue(location.stoplocate());
		assertFalse(location.stoplocate());
	}

	@Test
	public void aResultWithoutCityIsIgnoredAndFailure62SetsMinusTwo() {
		shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER));
		Location location = new Location(activity);
		location.startlocate();
		shadowOf(Looper.getMainLooper()).idle();
		// No address means an empty geocoder list, so the latitude keeps the -1 of a fresh
		// AppManager.
		assertEquals(-1, AppManager.getAppManager().GetLat(), 0);

		// A blank BDLocation handed straight to the listener counts as a failure: the latitude
		// becomes -2 and bLocationOK turns false.
		location.myListener.onReceiveLocation(new BDLocation());
		assertEquals(-2, AppManager.getAppManager().GetLat(), 0);
		assertFalse(location.bLocationOK);
	}
}
