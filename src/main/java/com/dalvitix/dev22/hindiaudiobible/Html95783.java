/*
 * Shows one HTML page in a WebView, taken from bundled assets, restored state or a configured
 * start URL, and decides for each link whether the WebView loads it or another app opens it. Page
 * callbacks in PageClient keep the current and last-routed URLs, which the refresh menu, the error
 * dialog and the about:blank replay logic all read. Load errors for the current page blank the
 * view and offer a retry dialog. ChromeClient grows the database quota and turns page geolocation
 * prompts into runtime permission requests, which onRequestPermissionsResult completes through the
 * pending callback and origin fields.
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
import java.lang.reflect.Method;

/**
 * The hook overrides below give the base activity its helper flag, class list, title, layout and
 * type label; everything else drives the single WebView.
 */
public class Html95783 extends AndromoActivity {

    @Override
    protected final boolean isHelperEnabled() {
        // Asks the shared static helper whether the feature is on for this activity, passing the
        // fixed key "none".
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html95783_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // The layout must contain the webView1 and contentAdLayout views, because onCreate and
        // refreshAds look them up by id without a null check.
        setContentView(R.layout.webview_main);
    }

    int pageIndex = -1;
    private int savedIndex = -1;

    WebView webView;
    MenuItem refreshItem;
    private boolean resumed;

    /**
     * Picks one of the two routing branches at the end of handleUrl, and also decides whether sms
     * and smsto links get their own handling.
     */
    private boolean useExternalHandlers = true;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
     * load can still show the progress view.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * The callback and origin wait here between the geolocation prompt and the permission result;
     * both must be non-null for onRequestPermissionsResult to act on request code 1.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Requested together under request code 1, the same code that onRequestPermissionsResult
     * checks for.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html95783_activity_title);

        // The instance must exist before the CookieSyncManager.getInstance calls in onPause,
        // onResume and onPageFinished, which fail without it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are kept under the app's private data directory, built from the
        // package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, https pages may load some http content, and third-party cookies are
        // allowed for this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // All the zoom-related settings follow zoomEnabled, and the on-screen zoom buttons stay
        // hidden, so pinch zoom is the only zoom control.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to whatever app views the URL with its MIME type; if no activity matches,
        // IntentUtils.openUrl gets the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // The start page is chosen in this order: the navigation extra, then saved WebView state,
        // then the default URL resource.
        String pageUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageUrl = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.NAVIGATION_PAGE");
        }

        if (pageUrl != null && !pageUrl.equals("")) {
            String url = "file:///android_asset/Html95783" + pageUrl;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html95783_webview_content));
        }
        // The banner goes into the layout's ad container; refreshAds reloads it the same way.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Holds the last URL that started loading other than about:blank; refresh, error detection and
     * retry all use it.
     */
    private String currentUrl;

    /**
     * Saves the WebView history so that onCreate can restore it when no navigation extra is given.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) { webView.saveState(outState); }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code, or a result that arrives with no pending geolocation prompt,
        // goes to the base class unchanged.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // The grant needs at least one result and every result granted; an empty array, as from a
        // cancelled request, denies. For example, [GRANTED, DENIED] gives false.
        boolean permitted = grantResults.length > 0;
        if (grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    permitted = false;
                    break;
                }
            }
        }
        // The final false asks WebView not to remember the decision, so a later visit prompts
        // again; clearing the pending fields stops a stale callback from being used twice.
        pendingGeoCallback.invoke(pendingGeoOrigin, permitted, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    /**
     * Replaces the refresh button with the progress layout; onPageFinished restores it by setting
     * the action view back to null.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
        }
    }

    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the WebView history first and leaves the activity only when there is
        // no page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // If a page started loading before the menu existed, the progress view appears as soon as
        // the menu is built.
        if (pageLoading) {
            this.updateRefreshItem();
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loading currentUrl, not calling reload, recovers from an error page: the
                    // view then shows about:blank, which currentUrl never holds, so reload would
                    // only reload the blank page.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView's own activity such as timers and media; onResume reverses this.
        invokeWebViewMethod("onPause");
        // resumed gates the error dialog in PageClient, so no dialog is shown while the activity
        // is in the background.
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
        invokeWebViewMethod("onResume");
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
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // Calls a no-argument WebView method by name through reflection.
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Class<?> classWebView = WebView.class;
                // getMethod sees only public methods; if the name is missing, the exception is
                // swallowed and the call does nothing.
                Method method = classWebView.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException ignore) {
            } catch (IllegalAccessException ignore) {
            } catch (InvocationTargetException ignore) {
            }
        }

    }

    private final class PageClient extends WebViewClient {
        /**
         * Records the last URL that handleUrl routed or let load; it starts empty. The about:blank
         * branch uses it to replay that navigation.
         */
        String lastUrl = "";

        private void handleErrorPage(final WebView view, String url) {
            // Only a failure of the URL currently shown triggers the error page, so failed
            // subresources of a loaded page leave it in place.
            if (currentUrl != null && currentUrl.equals(url)) {
                // Blanking the view leads onPageFinished to clear the history, so Back cannot
                // return to the failed page.
                view.loadUrl("about:blank");
                // The dialog is shown only while the activity is resumed and not finishing, since
                // showing it over a paused or closing activity can fail.
                if (resumed) {
                    if (!Html95783.this.isFinishing()) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95783.this);
                        builder.setTitle("No Internet connection");
                        builder.setMessage("Please check your connection and try again.");
                        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                if (currentUrl != null) {
                                    view.loadUrl(currentUrl);
                                }
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                }
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap bmp) {
            // about:blank is skipped so that currentUrl keeps the real page for refresh and retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (Html95783.this.refreshItem != null) {
                Html95783.this.refreshItem.setActionView(null);
            }
            // Writes cookies to storage after each page so they survive a process restart.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // On newer platforms this overload gives a request object; both overloads reduce the
            // error to the failing URL string.
            handleErrorPage(view, request.getUrl().toString());
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleErrorPage(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed with true, so the WebView loads nothing; lastUrl
            // takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Returns true if the activity starts; if any exception occurs, shows errorMessage unless
         * it is 0 and returns false. lastUrl is set before the attempt either way.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessage) {
            lastUrl = uri.toString();
            try {
                startActivity(new Intent(action, uri));
                return true;
            } catch (Exception ignored) {
            }
            if (errorMessage != 0) {
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Like launchIntent, but builds the intent with IntentUtils.createIntent and always shows
         * the generic no-app message when it fails.
         */
        private boolean launchUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                startActivity(IntentUtils.createIntent(uri, scheme));
                return true;
            } catch (Exception ignored) {
            }
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
        }

        /**
         * Returns true when the link is consumed here and false to let the WebView load it. The
         * checks run in a fixed order: internal links, then tel, sms and smsto, mailto, geo,
         * market and vnd.youtube, then the external-handler branch.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // An internal link is always consumed, even when opening it fails; the failure only
            // shows a toast with the display URL.
            if (UrlUtils.isInternalLink(uri)) {
                boolean launched = IntentUtils.openUri(Html95783.this, uri);
                if (!launched) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Phone links open the dialer pre-filled rather than placing a call, and are consumed
            // whether or not a dialer exists.
            if ("tel".equals(scheme)) {
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // With external handlers on, sms links skip this branch and are resolved by the
            // generic branch below instead.
            if (!useExternalHandlers && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // URLs that UrlUtils marks for the WebView load in place; any other URL is rewritten
            // by IntentFactory.resolve and handed to another app.
            if (useExternalHandlers) {
                String appUrl = null;
                Uri intentUri = null;
                try {
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    intentUri = IntentFactory.resolve(uri);
                    appUrl = intentUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), appUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = appUrl;
                    return true;
                } catch (Exception ignore) {
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri))),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = url;     //restore original URI for lastUrl
                    } else if (intentUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(intentUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = appUrl;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                    return true;
                }
            } else {          //external handlers not used
                // The WebView's internal webkit asset page always loads in place.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }

                // When about:blank arrives, the last routed URL is replayed. For example, a
                // lastUrl of "geo:0,0" has a listed scheme, so handleUrl routes it again; an http
                // lastUrl is loaded into the view.
                if ("about:blank".equalsIgnoreCase(url)) {
                    Uri uriLast = Uri.parse(lastUrl);
                    boolean launch = false;
                    if (uriLast != null) {
                        String schemeLast = uriLast.getScheme();
                        launch = ("andromo".equals(schemeLast)
                                || "tel".equals(schemeLast)
                                || "mailto".equals(schemeLast)
                                || "geo".equals(schemeLast)
                                || "market".equals(schemeLast)
                                || "vnd.youtube".equals(schemeLast)
                                || "sms".equals(schemeLast)
                                || "smsto".equals(schemeLast)
                        );
                    }
                    if (launch) {
                        handleUrl(view, uriLast);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
            }
            // Any URL that reaches here loads in the WebView and becomes lastUrl.
            lastUrl = url;
            return false;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
                                                  long estimatedDatabaseSize,
                                                  long totalQuota,
                                                  WebStorage.QuotaUpdater quotaUpdater) {

            // The current quota and totalQuota are ignored; for example, an estimated size of
            // 5,000,000 bytes yields a quota of 10,000,000.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);      //double the estimated database size
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin,
                                                             final GeolocationPermissions.Callback callback) {
            // With geolocation off, every page request is denied at once and nothing is saved.
            if (geolocationEnabled) {
                int finePermission = android.support.v4.content.ContextCompat.checkSelfPermission(Html95783.this, Manifest.permission.ACCESS_FINE_LOCATION);
                int coarsePermission = android.support.v4.content.ContextCompat.checkSelfPermission(Html95783.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                // Access is granted at once only when both fine and coarse location are already
                // held; otherwise the prompt waits on the pending fields.
                if (finePermission == PackageManager.PERMISSION_GRANTED && coarsePermission == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // If the system says a rationale should be shown, the explanation dialog comes
                    // first: OK requests the permissions under code 1, while Cancel or dismissing
                    // the dialog denies the pending callback.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95783.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html95783.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String message = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener showPromptResponseListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html95783.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html95783.this).setMessage(message).setPositiveButton(android.R.string.ok, showPromptResponseListener).setNegativeButton(android.R.string.cancel, showPromptResponseListener).setOnCancelListener(cancelListener).create().show();

                    } else {
                        // With no rationale needed, the permission request goes out directly, and
                        // onRequestPermissionsResult completes the callback.
                        ActivityCompat.requestPermissions(Html95783.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    protected final String getActivityType() {
        // A fixed type label returned to the base activity.
        return "HTML Archive";
    }
}
