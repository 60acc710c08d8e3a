package com.dalvitix.dev22.hindiaudiobible;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    @Test
    public void launcherOpensWelcomePageWithDrawer() {
        Html95490 activity = Robolectric.buildActivity(Html95490.class).setup().get();
        assertEquals("Welcome", activity.getTitle().toString());
        ListView drawer = activity.findViewById(R.id.drawer_list);
        assertEquals("Welcome", ((TextView) drawer.getAdapter().getView(0, null, drawer)).getText().toString());
        WebView webView = activity.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/Html95490/index.html", shadowOf(webView).getLastLoadedUrl());
    }
}
