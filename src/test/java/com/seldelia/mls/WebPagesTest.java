/*
 * Drives three WebView screens under Robolectric against the stub server: the page for a product
 * sold without a label, the general web page with the methods its page script calls, and the
 * advert page. Each test builds the activity with the intent extras it reads. It then checks,
 * through the shadowed WebView, what was loaded or posted and what the server recorded. Loads
 * finish on other threads, so tests wait on a Host.waitFor condition; fixed delays are used only
 * to show that something does not happen.
 */
package com.seldelia.mls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.seldelia.mls.ui.AdverActivity;
import com.seldelia.mls.ui.CaptureActivity;
import com.seldelia.mls.ui.Location;
import com.seldelia.mls.ui.NotTagActivity;
import com.seldelia.mls.ui.WebShowActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import stubserver.StubServer;

/** Not-tagged page, web page and its JS bridge, advert page. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	@Before
	public void setUp() throws Exception {
		Host.reset();
		// The advert test expects this IMEI back in the form the ad statistics page receives.
		AppManager.getAppManager().setStrImei("860000000000001");
		AppManager.getAppManager().setStrImsi("460000000000001");
	}

	private static NotTagActivity notTag(String url) {
		Intent i = new Intent().putExtra("url", url).putExtra("rand", "1234567890").putExtra("qrcode", "SDL-PLAIN-0001");
		return Robolectric.buildActivity(NotTagActivity.class, i).setup().get();
	}

	@Test
	public void notTaggedPagePostsTheSealedCodeOrShowsTheNotice() throws Exception {
		NotTagActivity a = notTag(StubServer.BASE + "nottag/tea.jsp?product=tea");
		Host.LoadingWebView web = Shadow.extract((WebView) a.findViewById(R.id.not_tag_webview));
		Host.waitFor(() -> web.postedUrl != null);
		// The query part of the intent's url is not kept in the URL. It moves into the posted
		// body: tea.jsp?product=tea posts to tea.jsp with a body starting product=tea, then the
		// qrcode extra, ver and an upd of letters, digits and percent escapes.
		assertEquals(StubServer.BASE + "nottag/tea.jsp", web.postedUrl);
		assertTrue(web.postedData.matches("product=tea&qrcode=SDL-PLAIN-0001&ver=4\\.1A&upd=[A-Za-z0-9%]+"));
		assertEquals(View.GONE, a.findViewById(R.id.not_tag_tv).getVisibility());

		// The stub server serves a nottag page only for a product listed unlabelled in codes.txt,
		// so none.jsp is expected to fail to load. The activity then shows its notice and hides
		// the web view.
		NotTagActivity missing = notTag(StubServer.BASE + "nottag/none.jsp?product=none");
		Host.waitFor(() -> missing.findViewById(R.id.not_tag_tv).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, missing.findViewById(R.id.not_tag_tv).getVisibility());
		assertEquals(View.GONE, missing.findViewById(R.id.not_tag_webview).getVisibility());

		// Gives AppManager a Location built on this activity before continueJb, which is expected
		// to finish the activity at once.
		AppManager.getAppManager().location = new Location(a);
		a.continueJb(null);
		assertTrue(a.isFinishing());
		// Leaving the screen needs the positive button of a confirm dialog. Idling the main looper
		// runs the work that click posts before isFinishing is checked.
		missing.exitJb(null);
		AlertDialog exit = Host.alertOf(missing);
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(missing.isFinishing());
	}

	@Test
	public void webPageLoadsAndItsBridgeKeepsPhoneData() throws Exception {
		WebShowActivity a = Robolectric.buildActivity(WebShowActivity.class,
				new Intent().putExtra("strUrl", StubServer.BASE + "erp/speapp.jsp")).setup().get();
		WebView view = a.findViewById(R.id.webshowView1);
		Host.LoadingWebView web = Shadow.extract(view);
		assertEquals(StubServer.BASE + "erp/speapp.jsp", web.getLastLoadedUrl());
		assertEquals(View.GONE, a.findViewById(R.id.webpb).getVisibility());

		assertEquals("", a.getPhoneNum());
		a.setPhoneData("97", "13800000000");
		// A null cpcode does not replace the stored number, so 13800000000 from cpcode 97 stays.
		a.setPhoneData(null, "13900000000");
		assertEquals("13800000000", a.getPhoneNum());
		assertEquals("13800000000", a.getPhoneNumByCPCode("97"));
		assertEquals("", a.getPhoneNumByCPCode("98"));
		assertEquals("DemoAppTest", a.getTestData());
		// Off the vendor page, getPhoneNum gives empty and the number set for 98 is not kept.
		// After reloading speapp.jsp, the 97 number is back and 98 is still empty.
		view.loadUrl("http://www.share-cdn.example/other.jsp");
		a.setPhoneData("98", "13700000000");
		assertEquals("", a.getPhoneNum());
		view.loadUrl(StubServer.BASE + "erp/speapp.jsp");
		assertEquals("13800000000", a.getPhoneNum());
		assertEquals("", a.getPhoneNumByCPCode("98"));

		a.getCodeByScan("scan");
		assertEquals(CaptureActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// A tel: link is taken over by returning true and turns into a dial intent, not a page
		// load.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "tel:4000000000"));
		assertEquals(Intent.ACTION_DIAL, shadowOf(a).getNextStartedActivity().getAction());
		web.getDownloadListener().onDownloadStart(StubServer.BASE + "mls.apk", "", "", "", 0);
		assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());

		// When the web view can go back, the back key steps back once and does not finish the
		// activity.
		web.setCanGoBack(true);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, web.getGoBackInvocations());
		a.findViewById(R.id.exitbtn).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void advertPagePostsItsStatisticsOnce() throws Exception {
		StubServer server = Host.server();
		// adPosts keeps every post the server has had, so the count starts from its size now.
		int before = server.adPosts.size();
		AdverActivity a = Robolectric.buildActivity(AdverActivity.class,
				new Intent().putExtra("url", StubServer.BASE + "ad/1.jsp")).setup().get();
		WebView view = a.findViewById(R.id.adver_wv);
		Host.waitFor(() -> server.adPosts.size() == before + 1);
		assertEquals("860000000000001", server.adPosts.get(before).get("imei"));
		assertEquals(View.GONE, a.findViewById(R.id.adver_pb).getVisibility());

		Host.LoadingWebView web = Shadow.extract(view);
		// A link inside the advert loads in the same view. The 300 ms pause gives a second
		// statistics post time to arrive, and the count staying at before + 1 shows the page posts
		// only once.
		web.getWebViewClient().shouldOverrideUrlLoading(view, StubServer.BASE + "ad/2.jsp");
		assertEquals(StubServer.BASE + "ad/2.jsp", web.getLastLoadedUrl());
		Thread.sleep(300);
		assertEquals(before + 1, server.adPosts.size());
		a.findViewById(R.id.adver_iv).performClick();
		assertTrue(a.isFinishing());
	}
}
