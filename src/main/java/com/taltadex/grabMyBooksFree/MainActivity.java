/*
 * Hosts a bundled HTML application in a WebView and bridges it to Android in two directions. Java
 * calls into the page with "javascript:" URLs, and the page calls back through an exposed
 * GrabMyBooksExt object and through console messages that are scanned for keywords. URLs shared to
 * or opened with the app are forwarded to the page, but only once the page reports that it has
 * loaded; earlier intents are held until then. A ViewFlipper above the content toggles between an
 * online ad view and an offline ad page, depending on whether the online ad loads.
 */
package com.taltadex.grabMyBooksFree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.taltadex.grabMyBooksFree.tools.GeFunction;
import com.taltadex.grabMyBooksFree.tools.GeFunctionParam1;

public class MainActivity extends Activity
{
  private static final String WEB_APP_URL =  "file:///android_asset/grabMyBooks.html";
  private WebView grabMyBooksWebView;
  private String selectedTabLabel = null;
  
    
  private LinearLayout linearLayout;  
  
  /**
   * One static request is reused both when the online view is created and each time the offline
   * page asks for a retry.
   */
  private static AdRequest adBannerRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
  private AdView adBannerView;
  
  private WebView adOfflineBannerView;
  /**
   * Becomes true only when the offline page logs "onLoad"; until then, calls to the page are
   * queued instead of run.
   */
  private Boolean adOfflineBannerViewLoaded = false;
  /**
   * Holds at most one pending function name; a second call made before the page loads overwrites
   * the first.
   */
  private String[] adOfflineBannerViewOnLoadCallHolder = new String[1];
  /**
   * Runs a no-argument JavaScript function in the offline ad page, or stores its name so the
   * "onLoad" handler can run it later.
   */
  private GeFunctionParam1<String> adOfflineBannerViewCallFunction =
    new GeFunctionParam1<String>()
  {
    public void execute(String functionName) 
    {
      if (!adOfflineBannerViewLoaded)
      {
        adOfflineBannerViewOnLoadCallHolder[0] = functionName;
      }
      else
      {
        adOfflineBannerView.loadUrl("javascript:" + functionName + "();");
      }
    };
  };
  
  
  private ViewFlipper adBannerViewFlipper;
    
  /**
   * With two children, showNext toggles between them, so the current-view check avoids flipping
   * away from the offline view when it is already shown. The page is then asked to rotate to its
   * next ad.
   */
  private GeFunction showAdBannerOffline = 
    new GeFunction ()
  {
    public void execute()
    {
      if (adBannerViewFlipper.getCurrentView() != adOfflineBannerView)
      {
        adBannerViewFlipper.showNext();
      }
      adOfflineBannerViewCallFunction.execute("loadNextAd");
    }
  };

  private GeFunction showAdBannerOnline = 
    new GeFunction ()
  {
    public void execute()
    {
      if (adBannerViewFlipper.getCurrentView() != adBannerView)
      {
        adBannerViewFlipper.showNext();
      }
    }  
  };
  
  
  /**
   * Created before the offline view, so it is child 0 and the one ViewFlipper shows first.
   */
  private void createOnlineAdView()
  {
    adBannerView = new AdView(this);
    adBannerView.setAdSize(AdSize.BANNER);
    adBannerView.setAdUnitId("YOUR_AD_UNIT_ID");
    
    // A load failure switches to the offline banner and a later successful load switches back, so
    // the banner follows the latest ad result.
    adBannerView.setAdListener(new AdListener() {
    public void onAdFailedToLoad(int errorCode) 
    {
      MainActivity.this.showAdBannerOffline.execute();
    }
        
    @Override
    public void onAdLoaded()
    {
      MainActivity.this.showAdBannerOnline.execute();
    }
  });
        
    adBannerViewFlipper.addView(adBannerView);
        
    adBannerView.loadAd(adBannerRequest);    
  }
  
  private void createOfflineAdWebView()
  {
    adOfflineBannerView = new WebView(this);
    adOfflineBannerViewLoaded = false;
    
    adOfflineBannerView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    ViewGroup.LayoutParams adOfflineBannerViewParams =  
        new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 
            ViewGroup.LayoutParams.MATCH_PARENT);
    adOfflineBannerView.setLayoutParams(adOfflineBannerViewParams);
    
    adOfflineBannerView.getSettings ().setCacheMode(WebSettings.LOAD_NO_CACHE);
    adOfflineBannerView.getSettings ().setAppCacheEnabled(false);

    adOfflineBannerView.getSettings ().setJavaScriptEnabled(true);
    adOfflineBannerView.loadUrl("file:///android_asset/ads_banner.html");     
    // The offline page talks back only through console output: "nextAd" retries the online ad, and
    // "onLoad" marks the page ready and runs any queued call exactly once.
    adOfflineBannerView.setWebChromeClient(new WebChromeClient() 
    {
      public void onConsoleMessage(
          String message, 
          int lineNumber, 
          String sourceID)
      {        
        // "nextAd" is tested first, so a message containing both keywords is treated as a retry
        // request.
        if (message.indexOf("nextAd") != -1)
        {
          MainActivity.this.adBannerView.loadAd(MainActivity.adBannerRequest);
        }
        else if (message.indexOf("onLoad") != -1)
        {
          adOfflineBannerViewLoaded = true;
          if (adOfflineBannerViewOnLoadCallHolder[0] != null)
          {
            adOfflineBannerViewCallFunction.execute(
              adOfflineBannerViewOnLoadCallHolder[0]);
            adOfflineBannerViewOnLoadCallHolder[0] = null;
          }
        }
      } 
    });
        
    // Inserted at index 1, after the online view, which keeps the online view as the initial
    // display.
    adBannerViewFlipper.addView(adOfflineBannerView, 1);      
  }
  
  
  /**
   * The flipper must exist before either create method runs, because both add their views to it.
   */
  private void createAdBannerViewFlipper()                  
  {   
    adBannerViewFlipper = new ViewFlipper(this);
        
    createOnlineAdView();
    createOfflineAdWebView();
  }
  
  // onCreate
  ////////////////////////////////////////////////////////////////////////////
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Android requires window features to be requested before setContentView.
    requestWindowFeature (Window.FEATURE_NO_TITLE);
    setContentView(R.layout.main);
    
    grabMyBooksWebView = findViewById(R.id.webview);
    grabMyBooksWebView.getSettings().setJavaScriptEnabled(true);
    grabMyBooksWebView.getSettings ().setCacheMode(WebSettings.LOAD_NO_CACHE);
    grabMyBooksWebView.getSettings ().setAppCacheEnabled(false);
    
    // The page invokes this object; asynchronous results are announced back by calling
    // asynchOperationResultReady with the operation id.
    final GrabMyBooksExt grabMyBooksExt = new GrabMyBooksExt ()
    {
      public Context getAndroidContext() 
      {
        return MainActivity.this;
      }
      
      protected void notifyAsynchResultReady(String asynchOperationId)
      {
        grabMyBooksWebView.loadUrl(
          "javascript:grabMyBooks.ext.asynchOperationResultReady('" +
            asynchOperationId + "');");
      }
      
      public void onGrabMyBooksLoaded()
      {
        Log.d("GrabMyBooks", "onGrabMyBooksLoaded intent");
        // Processes either the launch intent or an intent held by onNewIntent, now that the page
        // can receive handleIntentUrl.
        handleIntent();
        // From here on, onNewIntent forwards intents directly instead of storing them.
        loaded = true;
      }

      public void onTabSelection(String label)
      {
        selectedTabLabel = label;
      }  
    };  
    grabMyBooksExt.loadBookContent ();
   
    grabMyBooksWebView.setWebChromeClient(new WebChromeClient() 
    {
      public void onConsoleMessage(
          String message, 
          int lineNumber, 
          String sourceID) 
      {
        // Checks run in order and the first match wins, so a message containing both
        // "asynchOperationId" and a save keyword goes to handleAsynchOperation.
        if (message.indexOf("asynchOperationId") != -1)
        {
          grabMyBooksExt.handleAsynchOperation(message);
        }
        else if (message.indexOf("operation_code_saveBook") != -1)
        {
          grabMyBooksExt.saveBookContent (message);
        }
        else if (message.indexOf("operation_code_finish") != -1)
        {
          MainActivity.this.finish ();
        }
        else if (message.indexOf("operation_open_website") == 0)
        {
          // Skip the prefix and the separator character that follows it
          String url = message.substring("operation_open_website".length() + 1);
          
          Intent openWebSiteIntent = new Intent(Intent.ACTION_VIEW);  
          openWebSiteIntent.setData(Uri.parse(url));  
          startActivity(openWebSiteIntent); 
        }
        else
        {
          // Any other console output is ordinary page logging.
          Log.d("GrabMyBooks", message + " -- From line " + lineNumber + " of " + sourceID);
        }        
      }
    });      
    
    // Make sure url clicked are not open in default browser but same webview 
    grabMyBooksWebView.setWebViewClient(new WebViewClient() 
    {
      @Override
      public void onPageFinished(WebView webView, String url)
      {
      }
    });
    
    // The interface is exposed to page scripts as window.grabMyBooksExt and is registered before
    // loadUrl so that it exists when the page starts.
    grabMyBooksWebView.addJavascriptInterface(
        grabMyBooksExt, "grabMyBooksExt");
    
    grabMyBooksWebView.loadUrl(WEB_APP_URL);

    this.linearLayout = findViewById(R.id.linearLayout);
    this.createAdBannerViewFlipper();
    // Index 0 places the ad banner above the layout's other children.
    this.linearLayout.addView(adBannerViewFlipper, 0);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
    boolean result = true;
    
    // Each menu action except quit is delegated to the page's JavaScript, and handled items return
    // true.
    if (item.getItemId() == R.id.menu_book)
    {
      grabMyBooksWebView.loadUrl("javascript:grabMyBooks.showBook(function(){});"); 
    }     
    else if (item.getItemId() == R.id.menu_addurl)
    {
      grabMyBooksWebView.loadUrl("javascript:grabMyBooks.ext.addUrlFromUserInput();"); 
    } 
    else if (item.getItemId() == R.id.menu_options)
    {
      grabMyBooksWebView.loadUrl("javascript:grabMyBooks.showOptions(function(){});"); 
    } 
    else if (item.getItemId() == R.id.menu_help)
    {
      grabMyBooksWebView.loadUrl("javascript:grabMyBooks.ext.showQuickHelp();"); 
    } 
    else if (item.getItemId() == R.id.menu_quit)
    {
      this.finish();
    } 
    
    else
    {
      result = super.onOptionsItemSelected(item);
    }
    
    return result;
  } 
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) 
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu, menu);
    return true;
  }
  
  @Override
  public void onBackPressed() 
  {
    // With no tab reported yet, or on the welcome tab, Back sends the user to the home screen,
    // leaving this activity alive; on any other tab the page decides what Back does.
    if (this.selectedTabLabel == null ||
        this.selectedTabLabel.equals("GrabMyBooks - Welcome"))
    {
      Intent homeIntent = new Intent(Intent.ACTION_MAIN);
      homeIntent.addCategory(Intent.CATEGORY_HOME);
      homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(homeIntent);
    }   
    else
    {
      MainActivity.this.grabMyBooksWebView.loadUrl(
          "javascript:grabMyBooks.ext.onBackPressed();"); 
    }
  } 
  
  /**
   * Before the page has loaded, only the newest intent is kept; onGrabMyBooksLoaded later picks it
   * up through handleIntent().
   */
  protected void onNewIntent(Intent intent) 
  {
    if (!loaded)
    {
      Log.d("GrabMyBooks", "onNewIntent not ready");
      earlyIntent = intent;
    }
    else
    {
      Log.d("GrabMyBooks", "onNewIntent");
      this.handleIntent(intent);
    }
  }
  
  private boolean loaded = false;
  private Intent earlyIntent = null;
  
  /**
   * A held intent takes precedence over the launch intent and is cleared so that it is handled
   * only once.
   */
  private void handleIntent()
  {
    Intent intent = getIntent ();
    if (earlyIntent != null)
    {
      intent = earlyIntent;
      earlyIntent = null;
    }
    this.handleIntent(intent);
  }
  
  private void handleIntent(Intent intent)
  {
    // Relaunching from recents redelivers the original intent with this flag set, so it is ignored
    // rather than re-adding an old shared URL.
    if ((intent.getFlags () & 
        Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)
    {
      Log.d("GrabMyBooks", "intent from history");
    }
    else
    {
      String action = intent.getAction ();
      String url = null;
      // A SEND intent carries the URL as its text extra, while a VIEW intent carries it as the
      // data URI.
      if (action.equals(Intent.ACTION_SEND))
      {
        url = intent.getStringExtra(Intent.EXTRA_TEXT);
      }
      else if (action.equals(Intent.ACTION_VIEW))
      {
        url = intent.getDataString();
      }
      
      if (url == null)
      {
        Log.d("GrabMyBooks", "intent no url");
      }
      else
      {
        // Blanking the action makes a later getIntent() return an intent that matches neither SEND
        // nor VIEW, so the same URL is not forwarded twice.
        intent.setAction ( "" );
        
        url = url.trim();
        String urlTest = url.toLowerCase();
        if (urlTest.indexOf("http://") == 0 ||
            urlTest.indexOf("https://") == 0)
        {        
          // Escape backslashes and single quotes for the JavaScript string literal
          String escapedUrl = url.replace("\\", "\\\\").replace("'", "\\'");
          // For input such as it's, the escaping produces it\'s, which keeps the single-quoted
          // argument intact.
          String jsMethodToCall = "handleIntentUrl('" + escapedUrl + "');";
          grabMyBooksWebView.loadUrl("javascript:"+jsMethodToCall);
        }
      }
    }
  }
}
