/*
 * Stand-in for the ad SDK, which is not served. It shows no ads: the ad layouts stay empty.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void init(Context context) {
    }

    /** Would place a banner into the screen's ad layout. */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /** Would reload the ads of a screen that comes back to the front. */
    public static void refresh() {
    }
}
