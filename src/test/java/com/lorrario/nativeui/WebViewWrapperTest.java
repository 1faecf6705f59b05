/*
 * Exercises WebViewWrapper's handle-based web views in the game activity. Create and show run on a
 * background thread while the main looper is idled, as engine calls would; the other calls run on
 * the test thread. The cases check placement, full-screen mode, link handling, the engine's
 * webViewLoading, webViewLoaded and webViewFailed entries, and a handle's life from create to
 * release.
 */
package com.lorrario.nativeui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.beldetix.hero.Engine;
import com.beldetix.hero.MainActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebViewWrapperTest {
	private ActivityController<MainActivity> app;
	private final WebViewWrapper web = new WebViewWrapper();

	@Before
	public void start() {
		app = Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void stop() {
		app.pause().stop().destroy();
	}

	private int create() throws Exception {
		// Runs webViewCreate off the main thread and idles the main looper until it returns the
		// new handle.
		return OffUiThread.await(OffUiThread.call(web::webViewCreate));
	}

	private boolean show(int handle, int x, int y, int w, int h) throws Exception {
		return OffUiThread.await(OffUiThread.call(() -> web.webViewShow(handle, x, y, w, h)));
	}

	private WebView shown() {
		return find(app.get().getWindow().getDecorView());
	}

	private static WebView find(View view) {
		// Depth-first search from the given view; it returns the first WebView found, or null when
		// none is attached.
		if (view instanceof WebView) return (WebView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void createdViewShowsAtRectangleAndEngineHearsPageLoaded() throws Exception {
		int handle = create();
		assertTrue(show(handle, 5, 6, 200, 100));
		assertTrue(web.webViewIsVisible(handle));
		WebView view = shown();
		RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) view.getLayoutParams();
		assertEquals(Arrays.asList(5, 6, 200, 100), Arrays.asList(at.leftMargin, at.topMargin, at.width, at.height));
		// Firing Robolectric's page-start and page-finish client callbacks makes the engine record
		// exactly one webViewLoaded for this handle.
		shadowOf(view).performSuccessfulPageLoadClientCallbacks();
		assertTrue(web.webViewNavigate(handle, "<p>menu</p>"));
		// The navigation reaches the view only after the main looper runs; the HTML string is
		// loaded as data with a base URL.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("<p>menu</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
		assertEquals(1, Engine.calls("WebViewWrapper.webViewLoaded handle=" + handle).size());
	}

	@Test
	public void fullScreenForZeroSizeHttpLinksOpenOutsideAppLinksStay() throws Exception {
		int handle = create();
		// A 0 by 0 rectangle means full screen: the view sits directly in the content view with
		// MATCH_PARENT width.
		assertTrue(show(handle, 0, 0, 0, 0));
		WebView view = shown();
		assertSame(app.get().findViewById(android.R.id.content), view.getParent());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
		WebViewClient page = shadowOf(view).getWebViewClient();
		// Both links are taken over (true), but only the http one opens in an outside ACTION_VIEW
		// activity; each is reported as webViewLoading, in order, before the failure.
		assertTrue(page.shouldOverrideUrlLoading(view, "http://news.test/"));
		Intent viewer = shadowOf(app.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("http://news.test/", viewer.getDataString());
		assertTrue(page.shouldOverrideUrlLoading(view, "app://shop"));
		assertNull(shadowOf(app.get()).getNextStartedActivity());
		page.onReceivedError(view, -2, "offline", "file:///missing.html");
		assertEquals(Arrays.asList("WebViewWrapper.webViewLoading handle=" + handle + " url=http://news.test/",
				"WebViewWrapper.webViewLoading handle=" + handle + " url=app://shop",
				"WebViewWrapper.webViewFailed handle=" + handle + " url=file:///missing.html"),
				Engine.calls("WebViewWrapper.webView"));
	}

	@Test
	public void hiddenViewShowsAgainAndReleasedHandleIsDead() throws Exception {
		int handle = create();
		assertTrue(show(handle, 1, 2, 30, 40));
		assertFalse(show(handle, 1, 2, 30, 40));
		assertTrue(web.webViewHide(handle));
		assertFalse(web.webViewIsVisible(handle));
		assertTrue(show(handle, 1, 2, 30, 40));
		assertTrue(web.webViewRelease(handle));
		assertNull(shown());
		// Every call on a released handle must return false; with ||, any true fails the assertion
		// and stops evaluation, so show runs only if all the others gave false.
		assertFalse(web.webViewIsVisible(handle) || web.webViewHide(handle) || web.webViewNavigate(handle, "<p/>")
				|| web.webViewRelease(handle) || show(handle, 1, 2, 30, 40));
		// The next create returns handle + 1 rather than reusing the released handle.
		assertEquals(handle + 1, create());
	}
}
