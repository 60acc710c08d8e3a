/*
 * Shows an HTML page in a WebView and loads it from one of three sources: a packaged asset page
 * named by an intent extra, the saved WebView state, or a default URL from resources. The inner
 * WebViewClient tracks the current and last URL and shows a progress view on the refresh item
 * while a page loads. When the main page fails, it swaps that page for about:blank and offers a
 * retry dialog; it also sends tel, sms, mailto, geo, market, vnd.youtube and internal links to
 * other activities. The inner chrome client doubles database quotas and handles geolocation
 * prompts, keeping the WebView callback in fields until onRequestPermissionsResult answers it. The
 * pause and resume hooks forward to the WebView by reflection and stop or start cookie syncing.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html95781 extends AndromoActivity {
  @Override
  protected final boolean isHelperEnabled() {
    // Returns whatever the shared static helper reports for this activity under the fixed key
    // "none".
    return andromoHelper.isEnabled(this, "none");
  }
  
  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Html95781_activity_title);
  }
  
  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.webview_main);
  }
  
  
  WebView webView;
  int lastIndex = -1;
  /**
   * True between onResume and onPause; the load-error dialog is shown only while this is true.
   */
  private boolean resumed;
  /**
   * Stays null until onCreateOptionsMenu runs, so every use of it checks for null first.
   */
  MenuItem refreshItem;
  /**
   * Holds the last URL passed to onPageStarted other than about:blank. Refresh and Retry reload
   * it, and handleLoadError compares it with the failing URL to tell main-page errors apart.
   */
  private String currentUrl;
  
  private int pendingFlag = -1;
  /**
   * When true, handleUrl opens ordinary links outside the WebView unless UrlUtils says to load
   * them inside, and sms links take that same path. When false, sms links are handled on their own
   * and other URLs load in the WebView.
   */
  private boolean externalLinks = false;
  /**
   * Left false here, so onCreate never turns geolocation on and the chrome client denies every
   * prompt at once.
   */
  private boolean geolocationEnabled = false;
  /**
   * One flag drives the four zoom and viewport settings set in onCreate.
   */
  private boolean zoomEnabled = true;

  /**
   * These two fields hold the WebView's geolocation request while a runtime permission request is
   * open; onRequestPermissionsResult answers it and clears both.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;
  /**
   * Both permissions are requested together under request code 1, which is the code
   * onRequestPermissionsResult checks for.
   */
  private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setActivityTitle(R.string.Html95781_activity_title);

    // The CookieSyncManager instance must exist before onResume, onPause and onPageFinished call
    // getInstance.
    CookieSyncManager.createInstance(this);

    webView = (WebView) findViewById(R.id.webView1);
    // Both clients are attached before any loadUrl below, so the first page's callbacks reach
    // them.
    webView.setWebChromeClient(new ArchiveChromeClient());
    if(geolocationEnabled){
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new ArchiveWebViewClient());
    
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // Mixed-content mode and third-party cookie acceptance are only set on API 21 and later.
    if (Build.VERSION.SDK_INT >= 21) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
    }
    if (Build.VERSION.SDK_INT > 7) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // A download is handed to any app that handles its URL and MIME type; if none exists,
    // IntentUtils.openUrl is tried with the URL alone.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          IntentUtils.openUrl(webView.getContext(), url);
        }
      }
    });

    String navigationPage = "";
    Intent intent = getIntent();
    if (intent != null) {
      navigationPage = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.NAVIGATION_PAGE");
    }

    // A null or empty extra falls through to the saved state and then to the default page.
    if (navigationPage != null && !navigationPage.equals("")) {
      String navigationPageUrl = "file:///android_asset/Html95781" + navigationPage;
      webView.loadUrl(navigationPageUrl);
    } else if (savedInstanceState != null) {
      // restore state
      webView.restoreState(savedInstanceState);
    } else {
      webView.loadUrl(getString(R.string.Html95781_webview_content));
    }

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Saves the WebView history so that onCreate can restore it when no navigation extra is given.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // save state
    webView.saveState(outState);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Only request code 1 with a parked geolocation callback is handled here; every other result
    // goes to the superclass.
    if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    // Location counts as granted only if every result is granted. An empty result array, as after
    // an interrupted request, counts as denied.
    boolean granted = true;
    if (grantResults.length > 0) {
      for (int grantResult : grantResults) {
        if (grantResult != PackageManager.PERMISSION_GRANTED) {
          granted = false;
          break;
        }
      }
    } else {
      granted = false;
    }

    // Passing false for retain means the WebView does not remember this decision for the origin.
    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
    // Clearing both fields sends any later result for code 1 to the superclass.
    pendingGeoCallback = null;
    pendingGeoOrigin = null;
  }

  /**
   * True from onPageStarted to onPageFinished, so a menu created mid-load can show progress at
   * once.
   */
  private boolean loading = false;

  /**
   * Replaces the refresh item's view with a progress layout; onPageFinished restores it by setting
   * a null action view.
   */
  protected final void showLoading() {
    if (refreshItem != null) {
      refreshItem.setActionView(R.layout.refresh_progress);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key steps back through WebView history first.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
      // Back is consumed only when WebView history exists; otherwise the activity handles it.
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  @Override
  protected void onStart() {
    super.onStart();
  }
  
  @Override
  protected void onStop() {
    super.onStop();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    // The item is kept so the page callbacks can swap its action view.
    refreshItem = menu.findItem(R.id.refresh);
    if (loading) {
      showLoading();
    }
    return super.createOptionsMenu(getMenuInflater(), menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Refresh loads currentUrl rather than calling reload(). After an error the WebView shows
    // about:blank, and reload() would only reload that blank page. It falls back to reload() when
    // no page has started yet.
    if (item.getItemId() != R.id.refresh) {
      return super.onOptionsItemSelected(item);
    }
    else if (webView != null) {
      if (currentUrl != null) {
        webView.loadUrl(currentUrl);
      } else{
        webView.reload();
      }
    }
    return true;
  }
  
  private final class ArchiveWebViewClient extends WebViewClient {
    /**
     * Last URL that handleUrl dealt with, including ones sent to other apps. A later about:blank
     * navigation uses it to dispatch or reload again. It starts empty.
     */
    String lastUrl = "";


    private ArchiveWebViewClient() {}

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // about:blank is skipped so currentUrl keeps the failed page for Retry and refresh.
      if (!(url.equals("about:blank"))) {
        currentUrl = url;
      }
      loading = true;
      showLoading();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      loading = false;
      if (refreshItem != null) {
        refreshItem.setActionView(null);
      }
      // Flushes cookies to storage after each page finishes.
      CookieSyncManager.getInstance().sync();

      // handleLoadError loads about:blank as the error page. Clearing history when it finishes
      // drops every earlier entry, so back cannot lead to the failed page.
      if (url.equals("about:blank")) {
        // Clear history when loading this URL.
        view.clearHistory();
      }
    }
    
    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @TargetApi(24)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      // Reduces this overload to a code and a URL so both error overloads share handleLoadError.
      int errorCode = error.getErrorCode();
      String url = request.getUrl().toString();
      handleLoadError(view, errorCode, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      handleLoadError(view, errorCode, failingUrl);
    }

    /**
     * Only an error whose URL matches currentUrl, the main page, gets a response; failed
     * subresources are ignored. The dialog is built only while resumed and not finishing. Retry
     * reloads currentUrl, which still names the failed page because onPageStarted skips
     * about:blank.
     */
    private void handleLoadError(final WebView view, int errorCode, String url) {
      if (currentUrl != null && currentUrl.equals(url)) {
        view.loadUrl("about:blank");
        // error
        if (resumed && !isFinishing()) {
          android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95781.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");

          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              if (currentUrl != null) {
                view.loadUrl(currentUrl);
              }
            }
          });
          builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          android.support.v7.app.AlertDialog dialog = builder.create();
          dialog.show();
        }
      }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @TargetApi(24)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return handleUrl(view, request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is consumed, returning true, so the WebView loads nothing; lastUrl
      // records it.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }
      Uri uri = Uri.parse(url);
      return handleUrl(view, uri);
    }

    /**
     * Returns true if an activity started. On any exception it shows the given message, unless the
     * id is 0, and returns false. The callers in handleUrl return true either way.
     */
    private boolean startExternalActivity(String action, Uri uri, int errorMsgId) {
      lastUrl = uri.toString();

      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
      } catch (Exception ex) {
        if (errorMsgId != 0) {
          Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }

      return true;
    }

    /**
     * Builds the intent through IntentUtils.createIntent with the scheme; on failure it shows a
     * generic message and returns false.
     */
    private boolean startIntentForUrl(Uri uri, String scheme) {
      lastUrl = uri.toString();

      try {
        Intent intent = IntentUtils.createIntent(uri, scheme);
        startActivity(intent);
      } catch (Exception ex) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }

      return true;
    }

    /**
     * Returns true when the URL is consumed and the WebView must not load it, and false to let the
     * WebView load it. Checks run in order: internal links, tel, sms (only when externalLinks is
     * false), mailto, geo, market, vnd.youtube, then the externalLinks branch, then the webkit
     * asset and about:blank cases, and finally a plain WebView load.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String url = uri.toString();

      // An internal link is opened through IntentUtils.openUri and is always consumed, with a
      // message if opening fails.
      if (UrlUtils.isInternalLink(uri)) {
        // intent URL
        if (!IntentUtils.openUri(Html95781.this, uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      }

      if ("tel".equals(scheme)) {
        // The tel URI is normalized, then prepared; ACTION_DIAL opens the dialer with the number
        // filled in and does not place the call.
        startExternalActivity(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
        return true;
      }

      if (!externalLinks) {
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
          startIntentForUrl(IntentFactory.prepareUri(uri, 5432), scheme);
          return true;
        }
      }

      if ("mailto".equals(scheme)) {
        startExternalActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
        return true;
      }

      if ("geo".equals(scheme)) {
        startExternalActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }

      if ("market".equals(scheme)) {
        startExternalActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }

      if ("vnd.youtube".equals(scheme)) {
        startExternalActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }

      // A URL that UrlUtils accepts for the WebView returns false and loads in place. Any other
      // URL is resolved and opened outside the app, and is consumed. If anything in the try
      // throws, the fallbacks below show a failure message for the most specific URL they have,
      // and each returns true.
      if (externalLinks) {
        Uri resolvedUri = null;
        try {
          // let the WebView load this one itself
          if (UrlUtils.shouldLoadInWebView(uri)) {
            lastUrl = url;
            return false;
          }

          resolvedUri = IntentFactory.resolve(uri);
          url = resolvedUri.toString();

          try {
            // open the URL outside the WebView
            IntentUtils.openUrl(view.getContext(), url);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }

          lastUrl = url;
          return true;
        } catch (Exception ex) {
          /* NOP */
        }

        // Reached only when something inside the try threw.
        if (UrlUtils.shouldLoadInWebView(uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
          lastUrl = url;
          return true;
        }

        if (resolvedUri != null) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(resolvedUri)), Toast.LENGTH_SHORT).show();
          lastUrl = resolvedUri.toString();
          return true;
        }

        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
        lastUrl = url;
        return true;
      }

      // This asset URL is always left for the WebView to load.
      if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }
      // When about:blank is requested, a lastUrl with one of the schemes listed is dispatched
      // again through handleUrl; for example, a lastUrl of "tel:123" opens the dialer again. Any
      // other lastUrl is reloaded in the WebView.
      if ("about:blank".equalsIgnoreCase(url)) {
        final Uri lastUri = Uri.parse(lastUrl);
        if (lastUri != null) {
          String lastScheme = lastUri.getScheme();
          boolean isExternal = ("andromo".equals(lastScheme)) ||
              ("tel".equals(lastScheme)) ||
              ("mailto".equals(lastScheme)) ||
              ("geo".equals(lastScheme)) ||
              ("market".equals(lastScheme)) ||
              ("vnd.youtube".equals(lastScheme)) ||
              ("sms".equals(lastScheme) || ("smsto".equals(lastScheme)));

          if (isExternal) {
            handleUrl(view, lastUri);
            return true;
          }
        }

        // Otherwise reload the last URL in the WebView.
        view.loadUrl(lastUrl);
        return true;
      }

      // Any other URL is recorded and loaded by the WebView itself.
      lastUrl = url;
      return false;
    }
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    // WebView.onPause is called by reflection, and a missing method is silently ignored; onResume
    // mirrors this.
    callWebViewMethod("onPause");
    // Cookie syncing stops while paused, and onResume starts it again.
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    callWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }


  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();

    // Reloads the banner into the same layout slot that onCreate fills.
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  private final class ArchiveChromeClient extends WebChromeClient {

    private ArchiveChromeClient() {
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the estimated size; for example, an estimate of 5,000,000 bytes yields a
      // quota of 10,000,000.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
      // With geolocation off, every origin is denied without asking the user.
      if (geolocationEnabled) {
        // The request is allowed at once only when both fine and coarse location are already
        // granted.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95781.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            android.support.v4.content.ContextCompat.checkSelfPermission(Html95781.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          callback.invoke(origin, true, false);
        } else {
          // The callback and origin are parked so the permission result can answer them later.
          pendingGeoCallback = callback;
          pendingGeoOrigin = origin;

          // When the system says an explanation is needed, a dialog appears first: OK requests the
          // permissions, while Cancel or dismissing the dialog denies the request.
          if (ActivityCompat.shouldShowRequestPermissionRationale(Html95781.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
              ActivityCompat.shouldShowRequestPermissionRationale(Html95781.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

            String message = getString(R.string.location_permission_request);

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Html95781.this, locationPermissions, 1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    break;
                }
              }
            };

            final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(Html95781.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                  }
                }).create();
            dialog.show();
          } else {
            // Otherwise the permissions are requested directly, and the answer arrives in
            // onRequestPermissionsResult with code 1.
            ActivityCompat.requestPermissions(Html95781.this, locationPermissions, 1);
          }
        }
      } else {
        callback.invoke(origin, false, false);
      }
    }
  }

  /**
   * Looks up a public no-argument WebView method by name and calls it on webView. It does nothing
   * while webView is null, and lookup or call exceptions are swallowed.
   */
  private void callWebViewMethod(String name) {
    if (webView != null) {
      try {
        Method method = WebView.class.getMethod(name);
        method.invoke(webView);
      } catch (NoSuchMethodException e) {
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) {
      }
    }
  }

  /**
   * One helper is shared by every instance; isHelperEnabled queries it.
   */
  private static AndromoActivity.ActivityHelper andromoHelper = new AndromoActivity.ActivityHelper();

  @Override
  protected final String getActivityType() {
    // A fixed type label returned to the base activity.
    return "HTML Archive";
  }

}
