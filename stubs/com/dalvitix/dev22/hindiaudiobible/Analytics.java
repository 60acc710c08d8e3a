/*
 * Stand-in for the analytics SDK, which is not served. It keeps whether collection is on and
 * the events and screens logged while it is, in memory only; nothing is sent anywhere.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class Analytics {
    private static boolean enabled = true;
    private static final List<String> events = new ArrayList<String>();

    private Analytics() {
    }

    public static void init(Context context) {
    }

    public static void enable(Context context) {
        enabled = true;
    }

    public static void disable(Context context) {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static synchronized void clearData(Context context) {
        events.clear();
    }

    public static synchronized void trackEvent(String category, String action, String label) {
        if (enabled) {
            events.add(category + "/" + action + "/" + label);
        }
    }

    public static synchronized void logScreen(String name) {
        if (enabled) {
            events.add("screen/" + name);
        }
    }

    /** Opens a session for the named screen while it is visible; the stand-in keeps nothing. */
    public static void startSession(Context context, String name) {
    }

    /** Closes the session opened by startSession. */
    public static void endSession(Context context) {
    }

    /** What was logged since the last clearData, oldest first. */
    public static synchronized List<String> getEvents() {
        return new ArrayList<String>(events);
    }
}
