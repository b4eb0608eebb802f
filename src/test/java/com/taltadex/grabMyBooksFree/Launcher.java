package com.taltadex.grabMyBooksFree;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): Robolectric stands in for Android and launches MainActivity as the
 * launcher does. Not named like a test, so the test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start(){
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		WebView webView = activity.findViewById(R.id.webview);
		ViewFlipper banner = (ViewFlipper) ((LinearLayout) activity.findViewById(R.id.linearLayout)).getChildAt(0);
		System.out.println("GrabMyBooks page: " + shadowOf(webView).getLastLoadedUrl());
		System.out.println("grabMyBooksExt registered: " + (shadowOf(webView).getJavascriptInterface("grabMyBooksExt") != null));
		System.out.println("banner showing: " + (banner.getCurrentView() instanceof WebView ?
				"offline banner " + shadowOf((WebView) banner.getCurrentView()).getLastLoadedUrl() : "online ad"));
	}
}
