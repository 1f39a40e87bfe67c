/*
 * Drives ResultActivity from a decoded label to what the server answers. check() starts it with a
 * picture in AppManager and txtFile set to Base64 of "code;bits". The activity then asks a
 * MyDialog question, and the answer decides whether a result page is posted into webView1 or a
 * text is shown. Host.LoadingWebView records each POST and fetches it from the stub server, whose
 * uploads and activations lists the tests read back.
 */
package com.seldelia.mls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.seldelia.mls.ui.CaptureActivity;
import com.seldelia.mls.ui.MyDialog;
import com.seldelia.mls.ui.ResultActivity;
import com.seldelia.mls.ui.WebShowActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Base64;
import java.util.Map;

import stubserver.StubServer;

/** Check result, share, scan for a page. */
@RunWith(RobolectricTestRunner.class)
public class ResultTest {

	@Before
	public void setUp() throws Exception {
		// AppManager is filled by hand with the IMEI, coordinates, label data and the two share
		// APIs.
		Host.reset();
		AppManager am = AppManager.getAppManager();
		am.setStrImei("860000000000001");
		am.SetLat(22.54);
		am.SetLng(113.95);
		am.setStrLBData(Host.registeredBits("SDL-LABEL-0001"));
		am.api = com.tencent.mm.sdk.openapi.WXAPIFactory.createWXAPI(RuntimeEnvironment.getApplication(), am.getStrwxappid(), true);
		am.api.registerApp(am.getStrwxappid());
		am.mTencent = com.tencent.tauth.Tencent.createInstance(am.getQqappId(), RuntimeEnvironment.getApplication());
	}

	private ResultActivity check(String code, String bits) {
		// For example, SDL-LABEL-0001 with its registered bits becomes txtFile = Base64 of
		// "SDL-LABEL-0001;" followed by those bits.
		AppManager.getAppManager().setBitmap(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
		String txt = Base64.getEncoder().encodeToString((code + ";" + bits).getBytes());
		return Robolectric.buildActivity(ResultActivity.class, new Intent().putExtra("txtFile", txt)).setup().get();
	}

	private static MyDialog question() throws InterruptedException {
		// The question does not appear at once, so this polls until the latest dialog is a
		// MyDialog.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MyDialog);
		return (MyDialog) ShadowDialog.getLatestDialog();
	}

	private static Host.LoadingWebView web(Activity a, int id) {
		// The cast holds only while Host.LoadingWebView is the WebView shadow in effect.
		return Shadow.extract((WebView) a.findViewById(id));
	}

	private static void installWeChatAndQq(Activity a) {
		for (String pkg : new String[] { "com.tencent.mm", "com.tencent.mobileqq" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			// Registering these packages makes WeChat and QQ count as installed for the share
			// code.
			shadowOf(a.getPackageManager()).installPackage(info);
		}
	}

	private static Intent shared() throws InterruptedException {
		// The share intent is started on the application and may come after the click returns, so
		// this polls for it.
		Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void aMatchingLabelAnsweredYesOpensTheSealedResultPage() throws Exception {
		ResultActivity a = check("SDL-LABEL-0001", Host.registeredBits("SDL-LABEL-0001"));
		question().findViewById(R.id.Dialogbuttonyes).performClick();
		Host.LoadingWebView web = web(a, R.id.webView1);
		// Answering yes to a matching label posts the code, version 4.1A and an upd field to
		// result/wine.jsp, and the server records an upload carrying the setUp coordinates as
		// text.
		assertEquals(StubServer.BASE + "result/wine.jsp", web.postedUrl);
		assertTrue(web.postedData.matches("code=SDL-LABEL-0001&ver=4\\.1A&upd=[A-Za-z0-9%]+"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.webView1).getVisibility());
		Map<String, String> upload = Host.server().uploads.get(Host.server().uploads.size() - 1);
		assertEquals("113.95", upload.get("longitude"));
		assertEquals("22.54", upload.get("latitude"));

		WebView view = a.findViewById(R.id.webView1);
		// Two page starts followed by one finish leave no progress dialog showing.
		web.getWebViewClient().onPageStarted(view, web.postedUrl, null);
		web.getWebViewClient().onPageStarted(view, web.postedUrl, null);
		web.getWebViewClient().onPageFinished(view, web.postedUrl);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertTrue(!(d instanceof ProgressDialog) || !d.isShowing());
		}

		View tip = a.findViewById(R.id.result_tishill);
		assertEquals(View.VISIBLE, tip.getVisibility());
		// The tip hides itself after a while, and a click on the last child of its parent brings
		// it back.
		Host.waitFor(() -> tip.getVisibility() == View.GONE);
		ViewGroup root = (ViewGroup) tip.getParent();
		View drag = root.getChildAt(root.getChildCount() - 1);
		drag.performClick();
		assertEquals(View.VISIBLE, tip.getVisibility());

		// A tel: link opens the dialer, and the company page opens in WebShowActivity instead of
		// this view.
		web.getWebViewClient().shouldOverrideUrlLoading(null, "tel:4000000000");
		assertEquals(Intent.ACTION_DIAL, shadowOf(a).getNextStartedActivity().getAction());
		web.getWebViewClient().shouldOverrideUrlLoading(null, StubServer.BASE + "erp/speapp.jsp");
		assertEquals(WebShowActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aMismatchIsShownAsTextAndNoShowsTheTip() throws Exception {
		// Eighty zeros don't match the registered bits, so the result shows as the 再次鉴别 text and
		// textView1 stays hidden.
		ResultActivity a = check("SDL-LABEL-0001", "0".repeat(80));
		TextView text = a.findViewById(R.id.resultText);
		Host.waitFor(() -> text.getText().toString().contains("再次鉴别"));
		assertEquals(View.GONE, a.findViewById(R.id.textView1).getVisibility());

		ResultActivity b = check("SDL-LABEL-0002", Host.registeredBits("SDL-LABEL-0002"));
		// Answering no for a matching label shows imageView1 and a 提示 text instead of a page.
		question().findViewById(R.id.Dialogbuttonno).performClick();
		assertEquals(View.VISIBLE, b.findViewById(R.id.imageView1).getVisibility());
		assertTrue(((TextView) b.findViewById(R.id.resultText)).getText().toString().contains("提示"));

		// With a Location in AppManager and the player set to fail the test on any call in a wrong
		// state, back finishes a, and exit finishes b only after its alert is confirmed.
		AppManager.getAppManager().location = new com.seldelia.mls.ui.Location(a);
		ShadowMediaPlayer player = shadowOf((MediaPlayer) ReflectionHelpers.getField(a, "mp"));
		player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		a.findViewById(R.id.btn_back).performClick();
		assertTrue(a.isFinishing());
		b.findViewById(R.id.btn_exit).performClick();
		Host.alertOf(b).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(b.isFinishing());
	}

	@Test
	public void theCompanyCodeOpensTheCompanyPage() throws Exception {
		ResultActivity a = check("SDL-LABEL-0002", Host.registeredBits("SDL-LABEL-0002"));
		question().findViewById(R.id.Dialogbuttonyes).performClick();
		// The company code posts to the erp page; the expected URL ends in a space, and the share
		// text carries it unchanged.
		assertEquals(StubServer.BASE + "erp/speapp.jsp ", web(a, R.id.webView1).postedUrl);
		installWeChatAndQq(a);
		a.findViewById(R.id.imageView21).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.imageViewWX2).performClick();
		assertEquals(StubServer.BASE + "erp/speapp.jsp ", shared().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void sharesReachWeChatAndQqOrSayTheyAreMissing() throws Exception {
		ResultActivity a = check("SDL-LABEL-0001", Host.registeredBits("SDL-LABEL-0001"));
		question().findViewById(R.id.Dialogbuttonyes).performClick();
		a.findViewById(R.id.imageView21).performClick();
		View share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Without the apps, the WeChat share only shows a toast, and the QQ share ends in a 分享失败
		// toast once its callback arrives.
		share.findViewById(R.id.imageViewWX1).performClick();
		assertEquals("请安装微信后再进行分享!", ShadowToast.getTextOfLatestToast());
		share.findViewById(R.id.imageViewQQ1).performClick();
		Host.waitFor(() -> "分享失败".equals(ShadowToast.getTextOfLatestToast()));

		installWeChatAndQq(a);
		share.findViewById(R.id.imageViewWX2).performClick();
		// After install, the WeChat share goes to com.tencent.mm with wine_fx.jsp as its text, and
		// QQ reports 分享成功 and starts com.tencent.mobileqq.
		Intent wx = shared();
		assertEquals("com.tencent.mm", wx.getPackage());
		assertEquals(StubServer.BASE + "result/wine_fx.jsp", wx.getStringExtra(Intent.EXTRA_TEXT));
		share.findViewById(R.id.imageViewQQ2).performClick();
		Host.waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("com.tencent.mobileqq", shadowOf(a).getNextStartedActivity().getPackage());

		WebShowActivity w = Robolectric.buildActivity(WebShowActivity.class,
				new Intent().putExtra("strUrl", StubServer.BASE + "erp/speapp.jsp")).setup().get();
		// After setShareData and an idle, WebShowActivity's popup shares to com.tencent.mm as
		// well.
		w.setShareData(StubServer.BASE + "erp/speapp.jsp", StubServer.BASE + "css/img/none.jpg", "示例");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.imageViewWX1).performClick();
		assertEquals("com.tencent.mm", shared().getPackage());
	}

	@Test
	public void aScanForAPagePostsTheCodeToItsActivation() throws Exception {
		ResultActivity a = check("SDL-LABEL-0001", Host.registeredBits("SDL-LABEL-0001"));
		question().findViewById(R.id.Dialogbuttonyes).performClick();
		// When the base differs from the stub server's, the scanned code changes nothing and
		// webView1 still holds the result page.
		a.getCodeByScan("BOX-7", "http://stats.example:90/zzserver/");
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("result", "BOX-0041"));
		assertEquals(StubServer.BASE + "result/wine.jsp", web(a, R.id.webView1).postedUrl);
		a.getCodeByScan("BOX-7", StubServer.BASE);
		// With the stub server's base, CaptureActivity is started and the returned code is posted
		// to apppage/jihuo.jsp; the server's latest activation holds it under imei.
		Intent scan = shadowOf(a).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "BOX-0042"));
		assertEquals(StubServer.BASE + "apppage/jihuo.jsp", web(a, R.id.webView1).postedUrl);
		assertEquals("BOX-0042", Host.server().activations.get(Host.server().activations.size() - 1).get("imei"));
	}
}
