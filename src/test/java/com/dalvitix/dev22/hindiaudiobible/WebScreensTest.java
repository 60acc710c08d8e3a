/*
 * Drives the app's web-view screens under Robolectric, starting each test from the launcher
 * activity Html95490. Other screens are opened through its navigation drawer. The tests check what
 * the shadow WebView loaded and how each screen's web clients, menu and back key behave. open
 * clicks a drawer row, catches the activity that click started and builds it fully. Links are
 * tested by calling shouldOverrideUrlLoading directly: false means the WebView keeps the
 * navigation, and true means the screen handled it by starting an activity or showing a toast.
 */
package com.dalvitix.dev22.hindiaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    private static final String ASSETS = "file:///android_asset/";
    private Html95490 launcher;

    @Before
    public void launch() {
        // setup takes the launcher through create, start and resume, so its first page is loaded
        // before every test.
        launcher = Robolectric.buildActivity(Html95490.class).setup().get();
    }

    /** Chooses a row of the launcher's drawer and builds the screen it started. */
    private AndromoActivity open(int row) throws Exception {
        clickRow(row);
        // Row 0 is the screen already showing, so no activity is started for it.
        if (row == 0) {
            return launcher;
        }
        // The caught intent is reused, so the new screen gets the extras the click put in it.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // open is used only for rows 0 to 4; row 5 starts an email app, so tests reach it with
        // clickRow alone.
        return (AndromoActivity) Robolectric.buildActivity(screen, intent).setup().get();
    }

    private void clickRow(int row) {
        ListView drawer = launcher.findViewById(R.id.drawer_list);
        // With a null view, the drawer's click handling may use only the position and id.
        drawer.performItemClick(null, row, row);
    }

    private static WebView webView(Activity screen) {
        return screen.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Activity screen) {
        return shadowOf(webView(screen)).getWebViewClient();
    }

    private static String loaded(Activity screen) {
        // The shadow records the URL most recently passed to load, not pages the WebView reached
        // by itself.
        return shadowOf(webView(screen)).getLastLoadedUrl();
    }

    private static void noAppTakesIntents() {
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves the intent, so the screens' fallback paths run.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @Test
    public void launcherShowsWelcomePageAndEveryWebScreenInTheDrawer() {
        assertEquals("Welcome", launcher.getTitle().toString());
        ListView drawer = launcher.findViewById(R.id.drawer_list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // With no view to recycle, getView builds each row, which this drawer makes as a
            // TextView.
            rows.add(((TextView) drawer.getAdapter().getView(i, null, drawer)).getText().toString());
        }
        assertEquals(Arrays.asList("Welcome", "About the Recordings", "How to Use the App", "Reading Plan",
                "Facebook", "Contact Us"), rows.subList(0, 6));
        assertEquals(ASSETS + "Html95490/index.html", loaded(launcher));
    }

    @Test
    public void drawerRowOpensItsPageInTheWebView() throws Exception {
        String[] pages = { "Html95781/index.html", "Html95783/index.html", "Html95785/index.html" };
        for (int row = 1; row <= 3; row++) {
            AndromoActivity screen = open(row);
            assertEquals(ASSETS + pages[row - 1], loaded(screen));
            // Opening the asset proves the page the screen loads is bundled with the app.
            screen.getAssets().open(pages[row - 1]).close();
        }
        AndromoActivity facebook = open(4);
        assertEquals("Facebook", facebook.getTitle().toString());
        // Row 4 loads whatever its string resource holds rather than a bundled page.
        assertEquals(facebook.getString(R.string.Facebook38043_webview_content), loaded(facebook));
    }

    @Test
    public void linkToAnotherBundledPageLoadsInTheSameWebView() throws Exception {
        String[] pages = { "Html95490/listening.html", "Html95781/readers.html", "Html95783/offline.html", "Html95785/week1.html" };
        for (int row = 0; row <= 3; row++) {
            AndromoActivity screen = open(row);
            // Links between bundled pages are left to the WebView, and no activity may be started
            // for them.
            assertFalse(client(screen).shouldOverrideUrlLoading(webView(screen), ASSETS + pages[row]));
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
    }

    @Test
    public void schemeLinksGoToOtherAppsByIntent() throws Exception {
        AndromoActivity screen = open(1);
        // Each entry holds the link, the expected intent action and the expected scheme-specific
        // part; a phone link keeps only the plus sign and digits, and a market link keeps
        // everything after the colon.
        String[][] links = {
                { "mailto:feedback@example.com", Intent.ACTION_VIEW, "feedback@example.com" },
                { "tel:+1 (000) 000-0000", Intent.ACTION_DIAL, "+10000000000" },
                { "sms:12345", Intent.ACTION_SENDTO, "12345" },
                { "market://details?id=x", Intent.ACTION_VIEW, "//details?id=x" } };
        for (String[] link : links) {
            assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), link[0]));
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            // The started intent keeps the link's own scheme, the text before the first colon.
            assertEquals(link[0].substring(0, link[0].indexOf(':')), started.getScheme());
            assertEquals(link[2], started.getData().getSchemeSpecificPart());
        }
    }

    @Test
    public void schemeLinkNoAppTakesShowsNoAppToast() throws Exception {
        AndromoActivity screen = open(3);
        noAppTakesIntents();
        assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), "mailto:feedback@example.com"));
        // Email links and market links each fall back to their own message.
        assertEquals(screen.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
        assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), "market://details?id=x"));
        assertEquals(screen.getString(R.string.no_app_found_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inAppLinkOpensTheNamedScreenOnItsPage() throws Exception {
        // An in-app link names a screen and a page; true means it was handled by starting that
        // screen.
        assertTrue(client(launcher).shouldOverrideUrlLoading(webView(launcher), "andromo://Html95785/week1.html"));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // Building the screen from the caught intent shows that the page travels in it and is
        // loaded in place of the index.
        Html95785 screen = Robolectric.buildActivity(Html95785.class, intent).setup().get();
        assertEquals(ASSETS + "Html95785/week1.html", loaded(screen));
    }

    @Test
    public void refreshReloadsTheCurrentPage() throws Exception {
        AndromoActivity screen = open(2);
        String page = ASSETS + "Html95783/offline.html";
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // While a page loads, the refresh item carries a progress action view; onPageFinished
        // removes it.
        client(screen).onPageStarted(webView(screen), page, null);
        assertNotNull(refresh.getActionView());
        client(screen).onPageFinished(webView(screen), page);
        assertNull(refresh.getActionView());
        // Refresh loads the URL last passed to onPageStarted, not the index the screen opened
        // with.
        screen.onOptionsItemSelected(refresh);
        assertEquals(page, loaded(screen));
    }

    @Test
    public void failedPageOffersRetry() throws Exception {
        AndromoActivity screen = open(4);
        String page = loaded(screen);
        client(screen).onPageStarted(webView(screen), page, null);
        // A host lookup error replaces the page with about:blank and shows a retry dialog.
        client(screen).onReceivedError(webView(screen), WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
        assertEquals("about:blank", loaded(screen));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's posted work; the positive button loads the failed URL again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, loaded(screen));
    }

    @Test
    public void backStepsBackInThePageHistoryBeforeLeaving() throws Exception {
        AndromoActivity screen = open(3);
        // Two history entries leave exactly one earlier page to go back to.
        shadowOf(webView(screen)).pushEntryToHistory(ASSETS + "Html95785/index.html");
        shadowOf(webView(screen)).pushEntryToHistory(ASSETS + "Html95785/week1.html");
        pressBack(screen);
        // The first back press goes back one page and keeps the screen open.
        assertEquals(1, shadowOf(webView(screen)).getGoBackInvocations());
        assertFalse(screen.isFinishing());
        pressBack(screen);
        // With no earlier page left, the next back press leaves the screen.
        assertTrue(screen.isFinishing());
    }

    private static void pressBack(Activity screen) {
        // Both the down and the up event are sent, as a real key press does, so the screen may act
        // on either.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void locationPromptIsDeniedWithoutAskingWhileGeolocationIsOff() {
        final List<Object> answer = new ArrayList<Object>();
        // The callback must be answered at once: denied and not retained, for the same origin.
        shadowOf(webView(launcher)).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer.addAll(Arrays.asList(origin, allow, retain));
                    }
                });
        assertEquals(Arrays.<Object>asList("file://", false, false), answer);
        // No runtime location permission is requested either.
        assertNull(shadowOf(launcher).getLastRequestedPermission());
    }

    @Test
    public void emailRowStartsAnEmailFromItsStrings() {
        // Row 5 starts an email from the launcher itself instead of opening a screen.
        clickRow(5);
        Intent email = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getScheme());
        assertEquals("feedback@example.com", email.getData().getSchemeSpecificPart());
        // The subject and body come from the app's strings.
        assertEquals("Hindi Audio Bible feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(launcher.getString(R.string.Email12824_text), email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void emailRowWithNoEmailAppShowsToast() {
        noAppTakesIntents();
        // With no app to take the email, a toast is shown instead.
        clickRow(5);
        assertEquals(launcher.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    }
}
