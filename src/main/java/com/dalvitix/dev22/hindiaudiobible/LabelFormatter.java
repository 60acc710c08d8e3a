/*
 * Picks a name in two steps. It takes the Activity's title when the context is one and that title
 * is non-empty, and the app's label otherwise. It then appends a 1-based number for a non-negative
 * index, so index 0 gives "Title 1" and -1 gives the title alone.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.app.Activity;
import android.content.Context;

/**
 * The label a screen names itself by when it has no track text to show: its title, with the
 * track's number when a track index (0 and up) is given.
 */
public final class LabelFormatter {
    private LabelFormatter() {
    }

    public static String getLabel(Context context, int trackIndex) {
        CharSequence title = context instanceof Activity ? ((Activity) context).getTitle() : null;
        if (title == null || title.length() == 0) {
            title = context.getApplicationInfo().loadLabel(context.getPackageManager());
        }
        return trackIndex >= 0 ? title + " " + (trackIndex + 1) : title.toString();
    }
}
