/*
 * Robolectric tests that drive the label-reading flow from the welcome screen through capture and
 * decoding to the next screen. Before each test, setUp resets the Host helper, grants the camera
 * permission and preloads the code table. A test opens CaptureActivity and feeds it pictures built
 * by Host.label through the shadow camera. show imitates one focus cycle so the frame reaches the
 * decode thread. The tests then wait through Host.waitFor for the toast, popup, started activity
 * or finish that the outcome produces, because decoding answers from its own thread.
 */
package com.seldelia.mls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.seldelia.mls.camera.CameraManager;
import com.seldelia.mls.imageutils.ImageUtils;
import com.seldelia.mls.ui.CaptureActivity;
import com.seldelia.mls.ui.NotTagActivity;
import com.seldelia.mls.ui.ResultActivity;
import com.seldelia.mls.ui.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;

/** Welcome, capture screen, reading a label, QR query, scan for a result. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

	private ActivityController<CaptureActivity> controller;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// With the table held, decoding analyses labels instead of refetching the table first.
		AppManager.getAppManager().SetUSBCodeData(Host.readData("codedata.txt"));
	}

	@After
	public void tearDown() {
		if (controller != null) {
			// Pauses the activity a test left open; tests that destroy their activity themselves
			// set controller to null.
			controller.pause();
		}
	}

	private CaptureActivity open() {
		controller = Robolectric.buildActivity(CaptureActivity.class).setup();
		CaptureActivity a = controller.get();
		// The test calls surfaceCreated itself with the preview view's holder; show then reaches
		// the camera through CameraManager.get().
		a.surfaceCreated(((SurfaceView) a.findViewById(R.id.preview_view)).getHolder());
		return a;
	}

	/** The camera focuses and hands the picture to the reader as a preview frame. */
	private void show(Bitmap picture) throws InterruptedException {
		Camera camera = CameraManager.get().getCamera();
		// Waits for the focus request, then completes focus. CameraManager's callback registers a
		// one-shot frame callback only while reading is enabled, and the next line delivers the
		// picture to it as a 640x480 YUV420sp frame.
		Host.waitFor(() -> shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		shadowOf(camera).invokePreviewCallback(ImageUtils.getYUV420sp(640, 480, picture));
	}

	private static Intent started(Activity a) throws InterruptedException {
		Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		// getNextStartedActivity removes the intent, so each call sees the next start.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void welcomeOpensCaptureWithTheTableHeldOrFetched() throws Exception {
		WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		AppManager.getAppManager().location = new com.seldelia.mls.ui.Location(w);
		// First case: the table is already held, so the tap goes straight to capture.
		w.findViewById(R.id.imageKnow).performClick();
		assertEquals(CaptureActivity.class.getName(), started(w).getComponent().getClassName());

		AppManager.getAppManager().SetUSBCodeData(null);
		// Second case: there is no table, so the tap fetches it from the server before capture
		// starts.
		w.findViewById(R.id.imageKnow).performClick();
		assertEquals(CaptureActivity.class.getName(), started(w).getComponent().getClassName());
		assertEquals(Host.readData("codedata.txt"), AppManager.getAppManager().GetUSBCodeData());

		AppManager.getAppManager().SetUSBCodeData(null);
		// Third case: the server is stopped, so the fetch fails, the table stays null and no
		// activity starts. The finally block restarts the server for the rest of the test.
		Host.server().stop();
		try {
			w.findViewById(R.id.imageKnow).performClick();
			Host.waitFor(() -> w.getString(R.string.network_not_connected).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Host.server().start(90, 80);
		}
		assertNull(AppManager.getAppManager().GetUSBCodeData());
		assertNull(shadowOf(w).getNextStartedActivity());

		// Fourth case: location reported as off gives the location_close toast.
		AppManager.getAppManager().location.bLocationOK = false;
		w.findViewById(R.id.imageKnow).performClick();
		assertEquals(w.getString(R.string.location_close), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void captureTurnsTheTorchOnAndSwitchesAndSavesTheMode() throws Exception {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Activity.SENSOR_SERVICE);
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		// The light sensor is added before the activity opens so the activity can find it.
		shadowOf(sm).addSensor(light);
		CaptureActivity a = open();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, CameraManager.get().getCamera().getParameters().getFlashMode());
		// Running pending main-thread work lets the posted light toast appear.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("光线"));
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light)
				.setValues(new float[] { 12f }).setTimestamp(1).build());
		// A sensor event with value 12 ends up as AppManager's current light reading.
		assertEquals(12f, AppManager.getAppManager().getCurLightData(), 0f);

		Button mode = a.findViewById(R.id.btnms1);
		assertEquals(a.getString(R.string.capturemode1), mode.getText());
		// Clicking switches the mode label from capturemode1 to capturemode2.
		mode.performClick();
		assertEquals(a.getString(R.string.capturemode2), mode.getText());

		// Menu item 2 followed by a blank frame brings the label back to capturemode1. The
		// activity is then destroyed and reopened to check that the label comes back as
		// capturemode1.
		a.onContextItemSelected(new RoboMenuItem(2));
		show(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
		Host.waitFor(() -> a.getString(R.string.capturemode1).equals(mode.getText().toString()));
		controller.pause().destroy();
		controller = null;
		assertEquals(a.getString(R.string.capturemode1), ((Button) open().findViewById(R.id.btnms1)).getText());
	}

	/** A camera without a flash: it refuses the torch mode. */
	@Implements(Camera.class)
	public static class CameraWithoutFlash extends ShadowCamera {
		@Implementation
		protected void setParameters(Camera.Parameters p) {
			if (Camera.Parameters.FLASH_MODE_TORCH.equals(p.getFlashMode())) {
				// The flash mode is removed before throwing, so the parameters no longer ask for
				// the torch.
				p.remove("flash-mode");
				throw new RuntimeException("setParameters failed");
			}
			super.setParameters(p);
		}
	}

	@Test
	@Config(shadows = CameraWithoutFlash.class)
	public void aCameraWithoutFlashOpensAndSaysSo() {
		open();
		// Opening still succeeds: the failure is shown as a toast and the camera stays open.
		assertEquals("开启闪关灯失败,请查看手机是否电量过低或故障", ShadowToast.getTextOfLatestToast());
		assertNotNull(CameraManager.get().getCamera());
	}

	@Test
	public void aLabelFrameOpensTheResultWithItsData() throws Exception {
		CaptureActivity a = open();
		String bits = Host.registeredBits("SDL-LABEL-0001");
		show(Host.label("SDL-LABEL-0001", bits));
		Intent result = started(a);
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		// The txtFile extra is the Base64 form of the string DecodeThread builds: the QR text, a
		// semicolon, then the label data.
		assertEquals("SDL-LABEL-0001;" + bits, new String(Base64.getDecoder().decode(result.getStringExtra("txtFile"))));
		assertNotNull(AppManager.getAppManager().getBitmap());
		assertEquals(bits, AppManager.getAppManager().getStrLBData());
	}

	@Test
	public void aQrCodeAloneIsQueriedAndThePopupResumesReading() throws Exception {
		CaptureActivity a = open();
		// Without label data only the QR code is present. The tishi popup appears, and its button
		// is clicked before the next frame.
		show(Host.label("SDL-LABEL-0001", null));
		Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertEquals(a.getString(R.string.tishi), ((TextView) popup.getContentView().findViewById(R.id.type_text)).getText());
		popup.getContentView().findViewById(R.id.button).performClick();

		// An unregistered code gives the texttishi toast.
		show(Host.label("SDL-NOT-REGISTERED", null));
		Host.waitFor(() -> a.getString(R.string.texttishi).equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();

		// A third code opens NotTagActivity carrying the code, a URL with a query part and a rand
		// value of at least 8 characters.
		show(Host.label("SDL-PLAIN-0001", null));
		Intent notTag = started(a);
		assertEquals(NotTagActivity.class.getName(), notTag.getComponent().getClassName());
		assertEquals("SDL-PLAIN-0001", notTag.getStringExtra("qrcode"));
		assertTrue(notTag.getStringExtra("url").contains("?"));
		assertTrue(notTag.getStringExtra("rand").length() >= 8);
	}

	private void expectToast(Bitmap picture, String text) throws Exception {
		show(picture);
		Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void eachHintIsShownOnTheConditionItNames() throws Exception {
		CaptureActivity a = open();
		String bits = Host.registeredBits("SDL-LABEL-0001");
		// Each picture is built with different extra arguments and must produce the hint toast
		// given beside it.
		expectToast(Host.label("SDL-LABEL-0001", bits, 60, 100, 2, 0), "请将手机靠近标签！");
		expectToast(Host.label("SDL-LABEL-0001", bits, 400, 100, 6, 0), "请将二维码和方框特征区同时置于扫描区域！");
		expectToast(Host.label("SDL-LABEL-0001", bits, 6, 100, 6, 0), "请将标签置于扫描区域的中间！");
		expectToast(Host.label("SDL-LABEL-0001", bits, 200, 160, 6, 30), "请保持标签平整，扫描图像不要倾斜，标签不要反光！");
		// A blank QR text trims to empty in DecodeThread and gives the emptytishi toast.
		expectToast(Host.label(" ", null), a.getString(R.string.emptytishi));

		// An empty but non-null table leads to a refetch: the refetch toast appears and the table
		// read from the server is stored again.
		AppManager.getAppManager().SetUSBCodeData("");
		expectToast(Host.label("SDL-LABEL-0001", bits), "再次读取USBDecodeData完成！");
		assertEquals(Host.readData("codedata.txt"), AppManager.getAppManager().GetUSBCodeData());

		Camera camera = CameraManager.get().getCamera();
		Camera.Parameters p = camera.getParameters();
		// With the maximum raised to 2, the next two frames can step exposure up to 1 and back to
		// 0, matching CameraManager's one-step changes.
		p.set("max-exposure-compensation", 2);
		camera.setParameters(p);
		show(Host.label("SDL-LABEL-0001", "1".repeat(80)));
		Host.waitFor(() -> camera.getParameters().getExposureCompensation() == 1);
		show(Host.label("SDL-LABEL-0001", "g".repeat(80)));
		Host.waitFor(() -> camera.getParameters().getExposureCompensation() == 0);
	}

	@Test
	public void aScanForAResultReturnsTheCode() throws Exception {
		controller = Robolectric.buildActivity(CaptureActivity.class);
		// The calling activity is set before setup so getCallingActivity is non-null during
		// decoding. That makes DecodeThread return the text as the result and finish the activity.
		shadowOf(controller.get()).setCallingActivity(new ComponentName(RuntimeEnvironment.getApplication(), ResultActivity.class));
		controller.setup();
		CaptureActivity a = controller.get();
		a.surfaceCreated(((SurfaceView) a.findViewById(R.id.preview_view)).getHolder());
		show(Host.label("BOX-0042", null));
		Host.waitFor(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("BOX-0042", shadowOf(a).getResultIntent().getStringExtra("result"));
	}
}
