package com.dalvitix.dev22.hindiaudiobible;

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

/**
 * Shows bundled HTML pages in a WebView. Links with other schemes go to other apps, the page's
 * location requests are routed through runtime permissions, and failed page loads get a retry
 * dialog.
 */
public class Html95490 extends AndromoActivity
{
    /**
     * Requested together under request code 1. The result handler grants location only if every
     * entry in the result is granted.
     */
    private static String[] LOCATION_PERMISSIONS = new String[] {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION };

	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    WebView webView;
    MenuItem refreshItem;

    /**
     * Holds the last page started in the WebView, never about:blank. Refresh reloads it, and
     * handleLoadError compares failing URLs against it.
     */
    private String lastUrl;
    /**
     * True between onResume and onPause. The error dialog is shown only while this is set.
     */
    private boolean resumed;
    int pendingIndex = -1;
    private int savedIndex = -1;
    /**
     * While false, sms and smsto links go to launchSchemeIntent and the whole directSchemeOpen
     * branch of handleUrl is skipped.
     */
    private boolean directSchemeOpen = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished. It lets onCreateOptionsMenu restore the
     * loading indicator when the menu is built after a load has already begun.
     */
    private boolean loading = false;

    /**
     * While false, the WebView geolocation setting stays off and every site prompt is answered
     * with a denial.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Pending site prompt, kept between requesting the OS permissions and
     * onRequestPermissionsResult. Both fields are cleared once the callback is answered there.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;

    @Override
    protected final boolean isHelperEnabled() 
    {
		return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() 
    {
		return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
		return getString(R.string.Html95490_activity_title);
	}

    @Override
    protected final void setContentLayout() 
    {
		setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle bundle) 
    {
        super.onCreate(bundle);
		setActivityTitle(R.string.Html95490_activity_title);

        // Must run before the CookieSyncManager.getInstance() calls in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new PermissionChromeClient());
		if (this.geolocationEnabled)
		{
	        // Turn on location access
			webView.getSettings().setGeolocationEnabled(true);
		}
        webView.setWebViewClient(new NavigationWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are stored under the app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
        	// Lets https pages still load some http subresources instead of blocking them all.
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			// setPluginState exists only on API levels above ECLAIR_MR1.
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

        // Set the zoom behavior
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Set the download listener
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition,
                    					String mimetype, long contentLength)
            {
                // A download is handed to any app registered for its MIME type. If none exists,
                // the raw URL is opened instead.
                Intent handlerIntent = new Intent(Intent.ACTION_VIEW);
                handlerIntent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(handlerIntent);
                }
                catch (ActivityNotFoundException e)
                {
                    // No app handles the download directly, so open the URL instead
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // Check for a starting page
        String startPage = "";
        Intent intent = getIntent();
        if (intent != null)
        {
            startPage = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.NAVIGATION_PAGE");
        }
        if (startPage != null && ! startPage.equals(""))
        {
            // Start the requested page
            String startUrl = "file:///android_asset/Html95490" + startPage;
            webView.loadUrl(startUrl);
        }
        else
        {
	        // Check for a saved state
	        if (bundle != null)
	        {
	            // Saved WebView history is used only when no start page was requested, so an
	            // explicit start page wins over saved state.
	            webView.restoreState(bundle);
	        }
	        else
	        {
				// Start the default page			
	            webView.loadUrl(getString(R.string.Html95490_webview_content));
	        }
        }
        
        // Set up the content ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stores the WebView history that onCreate restores when no start page is given.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // Save state
        webView.saveState(bundle);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Matches the request code passed to requestPermissions by the chrome client.
            case 1:
                // If the user was asked for permission to use location, then notify the WebView
                if (geolocationCallback != null && geolocationOrigin != null)
                {
                    // If the permission request was cancelled, the grantResults array will be empty
                    boolean granted = false;
                    if (grantResults.length > 0)
                    {
                        // Check that all permissions were granted
                        granted = true;
                        for (int grantResult : grantResults)
                        {
                            if (grantResult != PackageManager.PERMISSION_GRANTED)
                            {
                                granted = false;
                                break;
                            }
                        }
                    }
                    // The last argument is false, so the WebView does not retain the decision and
                    // the site is asked again next time.
                    geolocationCallback.invoke(geolocationOrigin, granted, false);
                    // Cleared so that a later result with code 1 and no pending prompt falls
                    // through to the base class.
                    geolocationCallback = null;
                    geolocationOrigin = null;
                }
                else
                {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

	protected final void startRefreshIndicator()
    {
        // If the refresh item is valid, mark it as loading
        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.refresh_progress);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back steps through WebView history first. Only when there is none does the default
        // handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Show the options menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Stays null until the menu exists. Every use of it is null-checked because page callbacks
        // can run earlier.
        refreshItem = menu.findItem(R.id.refresh);

        // If there is an in-progress load, show it on the refresh item
        if (loading)
        {
            startRefreshIndicator();
        }

        return super.createOptionsMenu(inflater, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Selected a new option
        int id = item.getItemId();
        switch (id)
        {
        case R.id.refresh:
            // If the webView can be found, refresh the current page.
            if (webView != null)
            {
                // Loading the URL rather than calling reload avoids resending form data. reload is
                // used only before any page has started.
                if (lastUrl != null)
                {
                    // Use the url so we don't resend any form values
                    webView.loadUrl(lastUrl);
                }
                else
                {
					webView.reload();
                }
            }
            return true;
        default:
        	return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Called by name through reflection. Any failure is ignored so that pausing always
        // continues.
        invokeWebViewMethod("onPause");

        // Stop syncing cookies from the WebView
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

        invokeWebViewMethod("onResume");

        // Pick up cookies for the WebView
        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public final void refreshAds() 
    {
		super.refreshAds();
        // Sets the content ad up again after the base refresh.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Invokes a no-argument method of the WebView by name, ignoring any failure.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only public methods. A missing method or one that throws is
                // silently skipped.
                WebView.class.getMethod(methodName).invoke(webView);
            }
			catch (NoSuchMethodException e)
			{
            }
			catch (InvocationTargetException e)
			{
            }
			catch (IllegalAccessException e)
			{
            }
        }
    }

    @Override
    protected final String getActivityType()
    {
		return "HTML Archive";
    }

	private final class PermissionChromeClient extends WebChromeClient
	{
        /**
         * The quota is raised to twice the estimate. An estimate of 5 MB gives a 10 MB quota,
         * whatever the current quota or total usage.
         */
        @Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                          long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grant twice the estimated size
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

        /**
         * The site is allowed only if both fine and coarse location are granted. Otherwise the
         * prompt is kept and OS permission is requested, and the answer is given in
         * onRequestPermissionsResult. Every path passes false for retain.
         */
        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            // Only continue if geolocation is enabled
            if (geolocationEnabled)
            {
                // Check for location permissions
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95490.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html95490.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    // Location permissions have already been granted		
                    callback.invoke(origin, true, false);
                }
                else
                {
                    // Need location permissions
                    // Save the geolocation origin and callback for later
                    geolocationCallback = callback;
                    geolocationOrigin = origin;

                    // Should we show a rationale for requesting location permissions?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95490.this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html95490.this,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        // Show a dialog telling the user why the permission is needed and ask for the permission to be granted
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogClickHandler = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the permissions
                                    ActivityCompat.requestPermissions(Html95490.this, LOCATION_PERMISSIONS, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Immediately reject the site
                                    geolocationCallback.invoke(geolocationOrigin, false, false);
                                    break;
                                }
                            }
                        };

                        // Show a dialog asking for the permission
                        new android.support.v7.app.AlertDialog.Builder(Html95490.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogClickHandler)
                                .setNegativeButton(android.R.string.cancel, dialogClickHandler)
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public final void onCancel(DialogInterface dialog)
                                    {
                                        // Immediately reject the site
                                        geolocationCallback.invoke(geolocationOrigin, false, false);
                                    }
                                })
                                .create()
                                .show();
                    }
                    else
                    {
                        // Simply request the permissions
                        ActivityCompat.requestPermissions(Html95490.this, LOCATION_PERMISSIONS, 1);
                    }
                }
            }
            else
            {
                // Tell the webview not to allow geolocation access, even if the user has enabled location permissions
                callback.invoke(origin, false, false);
            }
        }
	}

	/**
	 * Routes navigation. lastLoadedUrl records every routed target, including those sent to other
	 * apps, while lastUrl tracks only pages actually started in the WebView.
	 */
	private final class NavigationWebViewClient extends WebViewClient
    {
        /**
         * The about:blank handling in handleUrl returns to this URL.
         */
        String lastLoadedUrl = "";

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onLoadResource(WebView view, String url)
        {
        }

        /**
         * Acts only when the failing URL is the current page, so failed images or scripts are
         * ignored. Loading about:blank replaces the WebView error page. Because onPageStarted
         * never stores about:blank, lastUrl still points at the failed page for Retry.
         */
        private void handleLoadError(final WebView view, String url)
        {
            // Only react when the failing URL is the current page
            if (lastUrl != null && lastUrl.equals(url))
            {
                view.loadUrl("about:blank");

                // Display an error dialog
                if (resumed && ! isFinishing())
                {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95490.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                if (lastUrl != null)
                                {
                                    // lastUrl still holds the page that failed, because
                                    // about:blank is never recorded.
                                    view.loadUrl(lastUrl);
                                }
                            }
                        });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                    builder.create().show();
                }
            }
        }

        /**
         * Both error callbacks go through handleLoadError, and its URL check filters out
         * subresource failures.
         */
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Only save the url if it was a valid URL that was loaded, otherwise we'd return back to a bogus url
            if (! url.equals("about:blank"))
            {
                lastUrl = url;
            }

            // Indicate we're loading a URL
            loading = true;
            // A no-op while refreshItem is still null. onCreateOptionsMenu catches up using the
            // loading flag.
            startRefreshIndicator();
        }

        @Override
        public final void onPageFinished(WebView view, String url)
        {
            // Indicate we've finished loading a URL
            loading = false;

            // Reset the refresh item
            if (refreshItem != null)
            {
                refreshItem.setActionView(null);
            }

            // Sync up cookies in the WebView
            CookieSyncManager.getInstance().sync();

            // Clear the history if we're at the blank page
            if (url.equals("about:blank"))
            {
                // Drops history at the blank page, so Back does not return to the page that
                // failed.
                view.clearHistory();
            }
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is consumed, so the WebView loads nothing.
            if (url == null || url.equals(""))
            {
                // Invalid URL
                lastLoadedUrl = url;
                // Consume the event
                return true;
            }

            // Handle the URL
            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Unlike the string variant, this one has no null or empty check before handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // Handle the URL
            return handleUrl(view, request.getUrl());
        }

        /**
         * Records the URL before launching, so a later about:blank can retry it. It returns false
         * when startActivity throws, and an errorMessage of 0 suppresses the toast. handleUrl
         * consumes the event whatever this returns.
         */
        private boolean launchIntent(String action, Uri intentUri, int errorMessage)
        {
            // Launch the given intent
            lastLoadedUrl = intentUri.toString();
            try
            {
                Intent intent = new Intent(action, intentUri);
                startActivity(intent);
            }
            catch (Exception e)
            {
                // Indicate no app found
                if (errorMessage != 0)
                {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }

            return true;
        }

        /**
         * Same as launchIntent, but the intent is built from the scheme, and a failure always
         * shows the generic toast.
         */
        private boolean launchSchemeIntent(Uri intentUri, String scheme)
        {
            // Launch the given intent
            lastLoadedUrl = intentUri.toString();
            try
            {
                Intent intent = IntentUtils.createIntent(intentUri, scheme);
                startActivity(intent);
            }
            catch (Exception e)
            {
                // Indicate no app found
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }

        /**
         * Returns true when the navigation was consumed, and false to let the WebView load it.
         * Order matters: the external check, then the fixed schemes, then the directSchemeOpen
         * branch. Only after those are the asset page and about:blank special cases reached.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // See if we have a URL that we should open in another application
            if (UrlUtils.isInternalLink(uri))
            {
                if (! IntentUtils.openUri(Html95490.this, uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastLoadedUrl = uri.toString();

                // Consume the event
                return true;
            }

            // Handle any scheme that needs to be handled by another app
            if ("tel".equals(scheme))
            {
                // Tapped on a tel URL
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);

                // Consume the event
                return true;
            }
            if (! directSchemeOpen && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                // Tapped on an sms URL (pass it to the messages app)
                launchSchemeIntent(IntentFactory.prepareUri(uri, 5432), scheme);

                // Consume the event
                return true;
            }
            if ("mailto".equals(scheme))
            {
                // Tapped on a mailto URL
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);

                // Consume the event
                return true;
            }
            if ("geo".equals(scheme))
            {
                // Tapped on a geo (or map) URL
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);

                // Consume the event
                return true;
            }
            if ("market".equals(scheme))
            {
                // Tapped on a market URL
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);

                // Consume the event
                return true;
            }
            if ("vnd.youtube".equals(scheme))
            {
                // Tapped on a YouTube link
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);

                // Consume the event
                return true;
            }

            if (directSchemeOpen)
            {
				// Declared outside the try so the error path below can report the resolved URL.
				Uri newUri = null;
                String newUrl = null;
                try
                {
                    // See if the URL should be loaded in the web view
                    if (UrlUtils.shouldLoadInWebView(uri))
                    {
                        lastLoadedUrl = url;
                        // Web URLs load in the WebView even in this mode. All other schemes are
                        // resolved and opened externally.
                        return false;
                    }

                    // Produce the URL to open
                    newUri = IntentFactory.resolve(uri);
                    newUrl = newUri.toString();

                    try
                    {
                        IntentUtils.openUrl(view.getContext(), newUrl);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    // Record this as the last-loaded URL
                    lastLoadedUrl = newUrl;
                    // Consume the event
                    return true;
                }
                catch (Exception e)
                {
                    // Ignore exceptions
                }

                // An error occurred
                if (UrlUtils.shouldLoadInWebView(uri))
                {
                    // Reached only if resolving or opening threw. It reports the original URL for
                    // web links, otherwise the resolved URL when one was produced, otherwise the
                    // original.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    // Record this as the last-loaded URL
                    lastLoadedUrl = url;
                }
                else if (newUri != null)
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
                    // Record this as the last-loaded URL
                    lastLoadedUrl = newUrl;
                }
                else
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    // Record this as the last-loaded URL
                    lastLoadedUrl = url;
                }

                // Consume the event
                return true;
            }

            // Handle specific cases from other schemes
            if ("file:///android_asset/webkit/".equals(url))
            {
                // The bundled webkit asset page loads without updating lastLoadedUrl.
                return false;
            }
            if ("about:blank".equalsIgnoreCase(url))
            {
                // about:blank is always consumed. If the last routed URL used a scheme handled
                // above, it is routed again. Otherwise the last routed URL is loaded in the
                // WebView.
                boolean isProtocolRegistered = false;
                Uri lastUri = Uri.parse(lastLoadedUrl);
                if (lastUri != null)
                {
                    // See if the last URL uses one of the schemes handled above
                    String lastScheme = lastUri.getScheme();
                    // This list mirrors the schemes handled above. A scheme added there needs
                    // adding here for the retry to reach it.
                    if ("andromo".equals(lastScheme)
                            || "tel".equals(lastScheme) // Phone links
                            || "mailto".equals(lastScheme) // Email links
                            || "geo".equals(lastScheme) // Map links
                            || "market".equals(lastScheme) // Google Play links
                            || "vnd.youtube".equals(lastScheme) // YouTube links
                            || "sms".equals(lastScheme) // SMS links
                            || "smsto".equals(lastScheme) // SMS links
                            )
                    {
                        // Registered protocol
                        isProtocolRegistered = true;
                    }
                }

                if (isProtocolRegistered)
                {
                    // Try to open the last-loaded URL again
                    handleUrl(view, lastUri);
                }
                else
                {
                    // Just revert to the last loaded URL
                    view.loadUrl(lastLoadedUrl);
                }

                // Consume the event
                return true;
            }

            // Record this as the last-loaded URL
            lastLoadedUrl = url;

            // Allow remaining URLs to be opened in the web view
            return false;
        }
    }
}
