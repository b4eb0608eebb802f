/*
 * Starts MainActivity through Robolectric as Android would and checks it from outside. The tests
 * cover what the main WebView loads, the banner flipper, the menu, the back key and intents that
 * carry links. start builds and resumes the activity for a given intent, runs the main looper's
 * pending tasks, and fetches the WebView and its grabMyBooksExt bridge. console hands a message to
 * a WebView's WebChromeClient as if the page had logged it, and GrabMyBooksExtTest uses it to send
 * page operations too. Results are read back mostly as the last URL a WebView was asked to load.
 */
package com.taltadex.grabMyBooksFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The screen, the banner, the menu, the back key and shared links, through MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Shared with GrabMyBooksExtTest, so both tests start the activity as the home screen does.
	 */
	static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

	ActivityController<MainActivity> controller;
	MainActivity activity;
	WebView webView;
	GrabMyBooksExt ext;

	void start(Intent intent){
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		// Idling the main looper runs tasks posted during setup, such as the ad view's load
		// callback, before the test looks at the banner.
		shadowOf(Looper.getMainLooper()).idle();
		webView = activity.findViewById(R.id.webview);
		ext = (GrabMyBooksExt) shadowOf(webView).getJavascriptInterface("grabMyBooksExt");
	}

	static void console(WebView view, String message){
		// The source and line are fixed values, and the LOG level matches an ordinary console.log.
		shadowOf(view).getWebChromeClient().onConsoleMessage(
				new ConsoleMessage(message, "file:///android_asset/page.html", 1, ConsoleMessage.MessageLevel.LOG));
	}

	String lastUrl(){
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void startLoadsPageBridgeSavedBookAndBanner(){
		// The book file is written before start, so start has to load it into the bridge.
		GrabMyBooksFile saved = GrabMyBooksFile.getHomeDir(RuntimeEnvironment.getApplication());
		saved.append("savedBookInfo");
		saved.write("{\"title\":\"Kept\"}");
		start(LAUNCHER);
		assertEquals("file:///android_asset/grabMyBooks.html", lastUrl());
		assertEquals("{\"title\":\"Kept\"}", ext.getLoadedBookContent());
		LinearLayout linearLayout = activity.findViewById(R.id.linearLayout);
		assertTrue(linearLayout.getChildAt(0) instanceof ViewFlipper);
		// The banner flipper comes first in the layout, with the page WebView below it.
		assertSame(webView, linearLayout.getChildAt(1));
	}

	@Test
	public void failedOnlineAdShowsOfflineBannerThatAsksAgainOnNextAd(){
		start(LAUNCHER);
		ViewFlipper flipper = (ViewFlipper) ((LinearLayout) activity.findViewById(R.id.linearLayout)).getChildAt(0);
		// The ad view reports a network error during start, so the flipper shows the offline
		// banner WebView.
		WebView banner = (WebView) flipper.getCurrentView();
		// loadNextAd waits for the banner page's onLoad.
		assertEquals("file:///android_asset/ads_banner.html", shadowOf(banner).getLastLoadedUrl());
		console(banner, "onLoad");
		assertEquals("javascript:loadNextAd();", shadowOf(banner).getLastLoadedUrl());
		// Loading a blank page clears the last URL, so the next check shows a fresh call.
		banner.loadUrl("about:blank");
		// nextAd starts a new ad request. Its failure keeps the same offline banner, which is
		// asked for its next ad once the looper idles.
		console(banner, "nextAd");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:loadNextAd();", shadowOf(banner).getLastLoadedUrl());
		assertSame(banner, flipper.getCurrentView());
	}

	@Test
	public void menuCallsThePageAndQuitFinishes(){
		start(LAUNCHER);
		int[] ids = {R.id.menu_book, R.id.menu_addurl, R.id.menu_options, R.id.menu_help};
		String[] calls = {"grabMyBooks.showBook(function(){});", "grabMyBooks.ext.addUrlFromUserInput();",
				"grabMyBooks.showOptions(function(){});", "grabMyBooks.ext.showQuickHelp();"};
		for(int i = 0; i < ids.length; i++){
			// Each page item is consumed and forwarded to the page as a javascript call.
			assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(ids[i])));
			assertEquals("javascript:" + calls[i], lastUrl());
		}
		assertFalse(activity.isFinishing());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_quit));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backGoesHomeOnWelcomeElseAsksThePage(){
		start(LAUNCHER);
		activity.onBackPressed();
		// On the welcome tab, where the page starts, back opens the home screen instead of
		// finishing.
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		// The page reports tab changes by title, and on any other tab back is handed to the page.
		ext.onTabSelection("GrabMyBooks - Book");
		activity.onBackPressed();
		assertEquals("javascript:grabMyBooks.ext.onBackPressed();", lastUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());
		ext.onTabSelection("GrabMyBooks - Welcome");
		activity.onBackPressed();
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void sharedLinkWaitsForThePageThenGoesStraightThrough(){
		// The shared text has spaces, an apostrophe and a backslash. They are trimmed and escaped
		// so the text fits inside the single-quoted javascript string.
		start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "  https://example.com/it's\\a  "));
		// Until the page reports it has loaded, the link is held back and only the page is loaded.
		assertEquals("file:///android_asset/grabMyBooks.html", lastUrl());
		ext.onGrabMyBooksLoaded();
		assertEquals("javascript:handleIntentUrl('https://example.com/it\\'s\\\\a');", lastUrl());
		// Once the page has loaded, a new intent goes straight through.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/view")));
		assertEquals("javascript:handleIntentUrl('http://example.com/view');", lastUrl());
	}

	@Test
	public void earlyIntentReplacesTheLaunchIntent(){
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/first")));
		// A second intent before the page loads replaces the first one, and the scheme check
		// ignores case.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("HTTP://example.com/second")));
		assertEquals("file:///android_asset/grabMyBooks.html", lastUrl());
		ext.onGrabMyBooksLoaded();
		assertEquals("javascript:handleIntentUrl('HTTP://example.com/second');", lastUrl());
	}

	@Test
	public void intentsWithoutHttpUrlFromHistoryOrHandledAreIgnored(){
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/once")));
		ext.onGrabMyBooksLoaded();
		// Clearing the last URL lets the final assertion show that nothing was sent after the
		// first load.
		webView.loadUrl("about:blank");
		// The page loads again: the launch intent was handled already.
		ext.onGrabMyBooksLoaded();
		// A link that is not http is ignored.
		controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "ftp://example.com"));
		// An intent relaunched from history carries this flag and is ignored.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/old"))
				.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
		assertEquals("about:blank", lastUrl());
	}

	@Test
	public void pageCommandsFinishOpenWebsiteOrAreLogged(){
		start(LAUNCHER);
		// A log message that starts with this command opens the URL after it in a viewing
		// activity.
		console(webView, "operation_open_website http://example.com/page");
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://example.com/page", opened.getDataString());
		// The command only counts at the start of the message; anywhere else the message is just a
		// log.
		console(webView, "just a log with operation_open_website inside");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
		// operation_code_finish closes the activity.
		console(webView, "operation_code_finish");
		assertTrue(activity.isFinishing());
	}
}
