/*
 * Static settings access; the player type is always STREAM, and the context argument is never
 * read.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.content.Context;

/** The player settings the audio screens read when they start. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The app streams every track, so this is the one player type it has. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
