/*
 * Hosts a WebView browser screen that opens a bundled asset page, a restored session or a default
 * URL from resources. Every link is routed through handleUrl, which decides whether the WebView,
 * another app or a toast handles it. UrlHandlingWebViewClient keeps lastUrl and loadingPage
 * current and drives the refresh spinner through refreshItem. It also replaces a failed page with
 * a blank page and a retry dialog. GeolocationChromeClient answers location prompts, parking the
 * WebView callback in geoCallback and geoOrigin until onRequestPermissionsResult answers it.
 * Lifecycle callbacks pause and resume the WebView and cookie syncing and set resumed, which gates
 * the retry dialog.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

/**
 * WebBrowser activity
 * Web viewer
 *
 */
public class Facebook38043 extends AndromoActivity {

    /* Instance values */
    /** The Web browser window */
    WebView webView;
    /** Tracks the last non-blank URL started in the WebView */
    private String lastUrl;
    /** True while the activity is resumed */
    private boolean resumed;
    int defaultIndex = -1;
    private int unusedIndex = -1;
    /** If true, initiate an intent for all links */
    private boolean useInternalHandler = false;
    /** True if the WebView loading a page and False otherwise */
    private boolean loadingPage = false;
    /** If true, browser will support geolocation */
    private boolean geolocationEnabled = false;
    /** If true, browser will support build-in zoom features */
    private boolean zoomEnabled = true;
    /** Refresh button */
    MenuItem refreshItem;
    /**
     * Holds the pending WebView location callback and its origin while a permission request or
     * rationale dialog is open; both are null when nothing is pending.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Static, so every instance of this activity shares one helper; isHelperEnabled asks it with
     * the key none.
     */
    private static ActivityHelper sharedHelper = new ActivityHelper();

    @Override
    protected final boolean isHelperEnabled() { return sharedHelper.isEnabled(this, "none"); }

    @Override
    public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected final String getActivityTitle() { return getString(R.string.Facebook38043_activity_title); }
    @Override
    protected final void setContentLayout() { setContentView(R.layout.webview_main); }

    /**
     * Initializes the activity
     * @param savedInstanceState Bundle containing activity's previous state (if applicable)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Facebook38043_activity_title);

        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        // The chrome client answers location prompts and database quota requests; geolocation is
        // only switched on in the settings when geolocationEnabled is true.
        webView.setWebChromeClient(new GeolocationChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // All link navigation goes through this client's handleUrl, which picks the WebView, an
        // external app or a toast.
        webView.setWebViewClient(new UrlHandlingWebViewClient());
        webView.getSettings().setJavaScriptEnabled( true );
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically( true );
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, giving /data/data/<package>/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, mixed content and third-party cookies are blocked by default, so both
        // are relaxed here for this WebView.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if ( android.os.Build.VERSION.SDK_INT > 7 ) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Zoom gestures, overview mode and wide viewport all follow zoomEnabled, while the
        // on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is first offered to an app that views its MIME type; if no such app exists,
        // the URL goes to IntentUtils.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String pageId = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageId = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.NAVIGATION_PAGE");
        }
        if (pageId != null && !pageId.equals("")) {
            String url = "file:///android_asset/" + "Facebook38043" + pageId;
            webView.loadUrl(url);

        } else if ( savedInstanceState != null ){
            webView.restoreState(savedInstanceState);

        } else {
            webView.loadUrl(getString(R.string.Facebook38043_webview_content));
        }

        // The banner goes into contentAdLayout, the same layout that refreshAds reloads.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /* Saves the WebView state */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the WebView history so onCreate can restore it when no navigation page extra is
        // present.
        webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code 1 matches the code used by both requestPermissions calls; any other code,
        // or a missing pending callback, is passed to the superclass.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Location is allowed only when the results are non-empty and every entry is granted. For
        // example, [GRANTED, DENIED] gives false, and an empty array from an interrupted request
        // also gives false.
        boolean allow = false;
        if (grantResults.length > 0) {
            allow = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allow = false;
                    break;
                }
            }
        }

        // Answers the WebView without retaining the choice, then clears the pending pair so a
        // later result cannot reuse it.
        geoCallback.invoke(geoOrigin, allow, false);
        geoCallback = null;
        geoOrigin = null;
    }

    /**
     * Swaps the refresh item for a progress view; the item stays null until the options menu has
     * been created.
     */
    protected final void setRefreshLoading() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and leaves the activity only when that history
        // is empty.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // The item is kept so page callbacks can show or clear the progress view; if a page is
        // already loading when the menu appears, the spinner is applied at once.
        refreshItem = menu.findItem(R.id.refresh);

        if (loadingPage) {
            setRefreshLoading();
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loads lastUrl instead of calling reload, because after a load error the view
                    // shows about:blank, which onPageStarted never stores in lastUrl. A plain
                    // reload would only reload the blank page.
                    if (lastUrl != null) {
                        webView.loadUrl(lastUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pauses the WebView by name and stops cookie syncing; resumed is set to false so
        // showRetryDialog shows no dialog while paused.
        callWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Mirrors onPause; setting resumed to true lets showRetryDialog display its dialog again.
        callWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * reload ads by placement
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /* Invokes a no-argument WebView method by name, ignoring failures */
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                // The method is looked up by name, so if the WebView lacks it or the call fails,
                // the step is skipped without an error reaching the lifecycle callback.
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    private final class GeolocationChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the size the page asked for: an estimatedSize of 5 MB gives a 10 MB
            // quota, which leaves headroom before the next request.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, every origin is denied at once and the choice is not retained.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            boolean fineLocation = (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook38043.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            boolean coarseLocation = (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook38043.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

            // Location is allowed straight away only if both fine and coarse permission are
            // already granted; otherwise the callback is parked for onRequestPermissionsResult.
            if (fineLocation && coarseLocation) {
                callback.invoke(origin, true, false);
                return;
            }

            geoCallback = callback;
            geoOrigin = origin;

            // If a rationale should be shown for either permission, a dialog explains the need
            // first. OK starts the request with code 1, while Cancel or dismissing the dialog
            // denies the origin through the parked callback.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook38043.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                ActivityCompat.shouldShowRequestPermissionRationale(Facebook38043.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                String msg = getString(R.string.location_permission_request);

                DialogInterface.OnClickListener onClickListener = new Dialog.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Facebook38043.this, locationPermissions, 1);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new Dialog.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook38043.this);
                builder.setMessage(msg).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
                builder.create().show();

            } else {
                // No rationale is needed, so the permission request starts directly with code 1.
                ActivityCompat.requestPermissions(Facebook38043.this, locationPermissions, 1);
            }
        }
    }

    /**
     * Fine and coarse location are requested together, matching the check that both must be
     * granted.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Tracks page loads for the refresh spinner and lastUrl, turns load errors into a retry
     * dialog, and routes link clicks through handleUrl. handledUrl records the last URL routed, so
     * a later about:blank navigation can repeat it.
     */
    private final class UrlHandlingWebViewClient extends WebViewClient {

        /** Last URL handled by this client */
        String handledUrl = "";

        private void showRetryDialog(WebView view, String failingUrl) {
            // Acts only when the failing URL is the last page started, so errors for other URLs
            // leave the page as it is; otherwise the view is replaced with about:blank.
            if (lastUrl != null && lastUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");

                // The dialog is built only while the activity is resumed and not finishing, so
                // none appears over a paused or closing screen. Retry reloads lastUrl, which still
                // holds the failing URL.
                if(resumed && !Facebook38043.this.isFinishing()){

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook38043.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new Dialog.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            if (lastUrl != null) {
                                view.loadUrl(lastUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new Dialog.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not stored, so lastUrl keeps the real page after an error blanks the
            // view.
            if (!url.equals("about:blank")) {
                lastUrl = url;
            }
            loadingPage = true;
            setRefreshLoading();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loadingPage = false;
            if (refreshItem != null) {
                refreshItem.setActionView(null);
            }

            // Cookies are flushed after each load, and the back/forward list is cleared when the
            // blank error page finishes.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks, this string form and the request form below, pass the failing
            // URL to showRetryDialog.
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A non-empty URL goes through handleUrl; a null or empty one is recorded in
            // handledUrl, and the load is blocked by returning true.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            } else {
                handledUrl = url;
            }

            return true;
        }

        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Applies the same routing to the request-based callback: true means the URL was
            // handled here, and false lets the WebView load it.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        private boolean startExternalIntent(String action, Uri url, int errorMessage) {
            // handledUrl is set before the attempt so an about:blank navigation can replay this
            // URL. On failure, a toast shows errorMessage unless it is 0.
            handledUrl = url.toString();

            try {
                Intent i = new Intent(action, url);
                startActivity(i);
                return true;

            } catch (Exception e) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        private boolean startIntentForScheme(Uri url, String scheme) {
            // The intent comes from IntentUtils.createIntent with the URL and scheme; any failure
            // shows the generic no-app toast and returns false.
            handledUrl = url.toString();

            try {
                Intent i = IntentUtils.createIntent(url, scheme);
                startActivity(i);
                return true;

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /* Determine if another activity should handle the URL and take appropriate action. */
        private boolean handleUrl(WebView view, Uri uri) {

            // Checks run in order and the first match wins: internal links, tel, sms or smsto
            // (only when useInternalHandler is false), mailto, geo, market and vnd.youtube. After
            // those come the internal handler, the webkit asset page, about:blank and finally
            // plain WebView loading. Each scheme case returns true, so the WebView stays on its
            // current page.
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UrlUtils.isInternalLink(uri)) {
                // Internal links open through IntentUtils.openUri; a false result shows the
                // failed-to-open toast with the display form of the URL.
                if(!IntentUtils.openUri(Facebook38043.this, uri)){
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                handledUrl = uri.toString();
                return true;

            } else if ("tel".equals(scheme)) {
                // A tel URI is normalized before it is prepared and handed to the dialer.
                startExternalIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
                return true;

            } else if (!useInternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startIntentForScheme(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;

            } else if ("mailto".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;

            } else if ("geo".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;

            } else if ("market".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;

            } else if ("vnd.youtube".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;

            } else if (useInternalHandler) {
                // When useInternalHandler is true, a URL that shouldLoadInWebView accepts stays in
                // the WebView; any other URL is resolved by IntentFactory and opened outside it.
                // finalUri and finalUrl are declared outside the try so the catch can tell how far
                // resolution got.
                String finalUrl = null;
                Uri finalUri = null;

                try {
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        handledUrl = url;
                        return false;
                    }

                    finalUri = IntentFactory.resolve(uri);
                    finalUrl = finalUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), finalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    handledUrl = finalUrl;
                    return true;
                } catch (Exception e) {
                    // The toast names the original URL if it belongs in the WebView, the resolved
                    // URL if resolution succeeded, and the original URL otherwise; every case
                    // still returns true.
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        handledUrl = url;

                    } else if (finalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(finalUri)), Toast.LENGTH_SHORT).show();
                        handledUrl = finalUrl;

                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        handledUrl = url;
                    }
                    return true;
                }

            } else if ("file:///android_asset/webkit/".equals(url)) {
                // The webkit asset page is left to the WebView, and handledUrl is not changed.
                return false;

            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Handle the last URL again if it needs an intent, otherwise reload it
                Uri lastUri = Uri.parse(handledUrl);
                // This branch never updates handledUrl, so it still names the URL routed before
                // the blank page; the scheme list repeats the scheme cases above and adds andromo.
                boolean isIntent = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    isIntent = "andromo".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme);
                }

                if (isIntent) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(handledUrl);
                }
                return true;

            } else {
                // Any other URL is recorded and then loaded by the WebView itself.
                handledUrl = url;
                return false;
            }
        }


    }

    @Override
    protected final String getActivityType() { return "Website"; }
}
