/*
 * Stand-in for the usage-statistics SDK, which is not served: it only remembers whether it is on.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.content.Context;

public final class UsageTracker {
    private static boolean enabled = true;

    private UsageTracker() {
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable(Context context) {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
