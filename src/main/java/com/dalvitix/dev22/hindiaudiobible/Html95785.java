/*
 * Shows HTML content in a WebView that onCreate sets up. The first page is, in order of
 * preference, an asset page named by an intent extra, saved WebView state, or a URL from a string
 * resource. ChromeClient answers storage quota and geolocation prompts; a location permission
 * request is finished in onRequestPermissionsResult through the shared geoCallback and geoOrigin
 * fields. PageClient records currentUrl and the loading flag, shows a retry dialog when the main
 * page fails, and in handleUrl decides whether a link opens in another app or stays in the
 * WebView. Lifecycle callbacks pause and resume the WebView and cookie syncing, and set the
 * resumed flag that gates the error dialog.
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

public class Html95785 extends AndromoActivity {

    @Override
    protected final boolean isHelperEnabled() { return activityHelper.isEnabled(this, "none"); }

    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected final String getActivityTitle() { return getString(R.string.Html95785_activity_title);}

    /**
     * The layout must provide the webView1 and contentAdLayout ids that onCreate looks up.
     */
    @Override
    protected final void setContentLayout() { setContentView(R.layout.webview_main); }

    /**
     * The last URL, other than about:blank, whose load started. handleError uses it to tell a
     * failure of the main page from a failure of a sub-resource, and Retry and the refresh item
     * reload it.
     */
    private String currentUrl;

    int initialIndex = -1;
    private int savedIndex = -1;

    /**
     * While true, sms and smsto links skip startExternal, and every link that no earlier scheme
     * check matches goes through the default branch of handleUrl.
     */
    private boolean useDefaultHandling = true;
    WebView webView;
    MenuItem refreshItem;
    /**
     * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it so that a
     * menu created during a load still shows the spinner.
     */
    private boolean loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setActivityTitle(R.string.Html95785_activity_title);

        // Must run before the CookieSyncManager.getInstance() calls in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());
        // Field initialisers run before onCreate, so this reads the value declared with the field.
        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, giving "/data/data/<package>/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Both calls need API level 21 or later. They allow mixed content in compatibility mode
        // and third-party cookies for this WebView.
        if(Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if(Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // All zoom settings follow zoomEnabled. The on-screen zoom buttons stay hidden, so zooming
        // is by gesture only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads never run in the WebView. A viewer is looked up for the URL and MIME type, and
        // if none exists the URL goes to IntentUtils.openUrl.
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

        String pageToRestoreTo = "";
        Intent intent = getIntent();
        if(intent != null) {
            pageToRestoreTo = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.NAVIGATION_PAGE");
        }
        if((pageToRestoreTo != null) && (!pageToRestoreTo.equals(""))) {
            String navUrl = "file:///android_asset/Html95785" + pageToRestoreTo;

            webView.loadUrl(navUrl);
        } else if(savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html95785_webview_content));
        }

        // If we have an ad then show it
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the WebView history that restoreState in onCreate reads back after the activity
        // is recreated.
        webView.saveState(outState);
    }

    /**
     * Browser chrome events for the WebView: storage quota requests and geolocation prompts.
     */
    private final class ChromeClient extends WebChromeClient{
        /**
         * Handle database quota exceeded notification.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB gets a quota of 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Location is allowed at once only when both fine and coarse permissions are already
            // granted.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95785.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html95785.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Kept so that the dialog or onRequestPermissionsResult can answer later. A second
            // prompt that arrives before the answer replaces them.
            geoCallback = callback;
            geoOrigin = origin;

            // When the platform asks for a rationale, a dialog is shown first. OK requests the
            // permissions; Cancel or dismissing the dialog denies location.
            if(ActivityCompat.shouldShowRequestPermissionRationale(Html95785.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html95785.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request code 1 must match the check in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Html95785.this, LOCATION_PERMISSIONS, 1);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };

                (new android.support.v7.app.AlertDialog.Builder(Html95785.this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();

            } else {
                ActivityCompat.requestPermissions(Html95785.this, LOCATION_PERMISSIONS, 1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only request code 1 while a prompt is pending. Clearing the fields afterwards
        // means a later result with code 1 goes to super instead of invoking a used callback.
        if(requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean permitted = true;
            // Every result must be granted. [GRANTED, DENIED] gives false, and an empty array, as
            // after an interrupted request, also counts as denied.
            if(grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permitted = false;
                        break;
                    }
                }
            } else {
                permitted = false;
            }
            geoCallback.invoke(geoOrigin, permitted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * While false, geolocation is never turned on in the WebView settings, and every prompt is
     * denied before any permission check.
     */
    private boolean geolocationEnabled = false;
    private static String[] LOCATION_PERMISSIONS =
            new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;


    /**
     * Drives the five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;


    /**
     * Tracks page loads and errors and routes link clicks between the WebView and other apps.
     */
    private final class PageClient extends WebViewClient {
        /**
         * Last URL handled by this client.
         */
        String lastUrl = "";

        /**
         * Acts only when the failing URL is the current page, so failed images or scripts are
         * ignored. Loading about:blank hides the error page, and onPageFinished then clears the
         * history.
         */
        private void handleError(final WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");

                // Only show retry if we are resumed
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95785.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // currentUrl still holds the failed URL, because onPageStarted does
                            // not record about:blank.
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
                    builder.create().show();
                }
            }
        }

        /**
         * Both error overloads do the same work; the request form passes its URL as a string.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            String failingUrl = request.getUrl().toString();
            handleError(view, failingUrl);
        }

        /**
         * Intentionally does nothing.
         */
        @Override
        public void onLoadResource(WebView view, String url) {
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps currentUrl on the real page, so Retry and refresh have
            // something to reload.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            // Does nothing until the menu exists; the loading flag lets onCreateOptionsMenu catch
            // up.
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                // Removes the spinner that startRefreshAnimation installed.
                refreshItem.setActionView(null);
            }
            // Save any cookies possibly set
            // This only is done when page has finished loading to minimize overhead
            CookieSyncManager.getInstance().sync();

            // Clear history once the blank page has loaded
            if (url.equals("about:blank")) {
                // Drops the blank page and everything before it, so canGoBack becomes false and
                // the back key in onKeyDown leaves the activity.
                view.clearHistory();
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String urlString) {
            if (!(urlString == null || urlString.equals(""))) {
                return handleUrl(view, Uri.parse(urlString));
            } else {
                lastUrl = urlString;
                return true;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // This form has no empty-URL check; the request's Uri goes straight to handleUrl.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Records lastUrl before trying, so a following about:blank can find it. Returns false on
         * any exception and shows the toast only when toastMessageId is non-zero. Callers here
         * ignore the result.
         */
        private boolean startIntent(String action, Uri uri, int toastMessageId) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (toastMessageId != 0) {
                    Toast.makeText(getApplicationContext(), toastMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Like startIntent, but IntentUtils builds the intent from the URI and scheme, and a
         * failure always shows the generic no-app toast.
         */
        private boolean startExternal(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the link is consumed here, so the WebView does not load it. Checks run
         * in order: internal links, then specific schemes, then the default branch. For example, a
         * "tel:" link is normalised and opened with ACTION_DIAL.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            // Returns true if the URL was handled here
            // Return false if we want Android to handle it

            String scheme = uri.getScheme();
            final String url = uri.toString();
            boolean closed = false;

            // Internal links are opened through IntentUtils.openUri and always consumed; a failure
            // only shows a toast with the display form of the URI.
            if (UrlUtils.isInternalLink(uri)) {
                if (!IntentUtils.openUri(Html95785.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                closed = true;
                lastUrl = uri.toString();
                return closed;
            } else if ("tel".equals(scheme)) {
                Uri tel = IntentFactory.prepareUri(UrlUtils.normalizeTelUri(uri), 5432);
                startIntent(Intent.ACTION_DIAL, tel, R.string.dialer_not_available);
                closed = true;
            } else if (!useDefaultHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri sms = IntentFactory.prepareUri(uri, 5432);
                startExternal(sms, scheme);
                closed = true;
            } else if ("mailto".equals(scheme)) {
                Uri email = IntentFactory.prepareUri(uri, 5418);
                startIntent(Intent.ACTION_VIEW, email, R.string.no_email_clients_configured);
                closed = true;
            } else if ("geo".equals(scheme)) {
                Uri map = IntentFactory.prepareUri(uri, 5418);
                startIntent(Intent.ACTION_VIEW, map, R.string.no_app_found_to_open_map_location);
                closed = true;
            } else if ("market".equals(scheme)) {
                Uri mkt = IntentFactory.prepareUri(uri, 5432);
                startIntent(Intent.ACTION_VIEW, mkt, R.string.no_app_found_to_open_market_link);
                closed = true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri yt = IntentFactory.prepareUri(uri, 5383);
                startIntent(Intent.ACTION_VIEW, yt, R.string.no_app_found_to_open_url);
                closed = true;
            } else if (useDefaultHandling) {
                // Hand the URL to an external app unless the WebView should load it itself
                Uri ext = null;
                String extUrl = null;
                try {
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    ext = IntentFactory.resolve(uri);
                    extUrl = ext.toString();

                    try {
                        IntentUtils.openUrl(view.getContext(), extUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = extUrl;
                    return true;
                } catch (Exception e) {
                    // Reported below
                }

                // Reached only when something in the try threw. The checks pick which URL the
                // toast names and which becomes lastUrl: first the original when it belongs in the
                // WebView, then the resolved URI if resolution succeeded, otherwise the original.
                // In every case the link is consumed.
                if (UrlUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else if (ext != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(ext)), Toast.LENGTH_SHORT).show();
                    lastUrl = extUrl;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }
                closed = true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // Do nothing - let webkit handle it
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // If the last URL used a scheme handled here, handle it again; otherwise reload it
                Uri previousUri = Uri.parse(lastUrl);

                boolean hasHandler = false;
                if (previousUri != null) {
                    String previousScheme = previousUri.getScheme();
                    boolean handled = false;
                    if ("andromo".equals(previousScheme)) {
                        handled = true;
                    }
                    if ("tel".equals(previousScheme)) {
                        handled = true;
                    }
                    if ("mailto".equals(previousScheme)) {
                        handled = true;
                    }
                    if ("geo".equals(previousScheme)) {
                        handled = true;
                    }
                    if ("market".equals(previousScheme)) {
                        handled = true;
                    }
                    if ("vnd.youtube".equals(previousScheme)) {
                        handled = true;
                    }
                    if ("sms".equals(previousScheme)) {
                        handled = true;
                    }
                    if ("smsto".equals(previousScheme)) {
                        handled = true;
                    }
                    hasHandler = handled;
                }

                if (hasHandler) {
                    handleUrl(view, previousUri);
                } else {
                    view.loadUrl(lastUrl);
                }

                // Consumed in both cases, so about:blank itself is not loaded here.
                closed = true;
            } else {
                // Any other URL loads in the WebView and becomes lastUrl.
                lastUrl = url;
                closed = false;
            }

            return closed;
        }
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. Lookup, access and
     * invocation failures are swallowed, so a missing method does nothing. Used with "onPause" and
     * "onResume".
     */
    private void invokeWebViewMethod(String methName) {
        if (webView != null) {
            java.lang.reflect.Method m;
            try {
                m = WebView.class.getMethod(methName);
                m.invoke(webView);
            } catch (NoSuchMethodException nsme) {
            } catch (IllegalAccessException iae) {
            } catch (InvocationTargetException ite) {
            }
        }
    }

    /**
     * Replaces the refresh item's view with a progress layout until onPageFinished clears it.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first, and only an empty history passes the key to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * True between onResume and onPause; handleError shows the retry dialog only while it is set.
     */
    private boolean resumed;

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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);

        // refreshItem is first set here. Page events that come earlier only set loading, so the
        // spinner is applied now if a load is still running.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshAnimation();
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (webView != null) {
            // currentUrl is used rather than reload() because after an error the WebView shows
            // about:blank, which reload would load again. reload() is used only before any page
            // has started.
            if (currentUrl != null) {
                webView.loadUrl(currentUrl);
            } else {
                webView.reload();
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Pauses the WebView and stops cookie syncing. Clearing resumed stops error dialogs from
        // appearing while the activity is in the background.
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Reverses onPause: resumes the WebView and cookie syncing, and lets error dialogs show
        // again.
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows the content ad again.
     */
    @Override
    public final void refreshAds() {
        // After the superclass work, reloads the banner into the same ad layout that onCreate
        // filled.
        super.refreshAds();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final String getActivityType() { return "HTML Archive"; }

}
