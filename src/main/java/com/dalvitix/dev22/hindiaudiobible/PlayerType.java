/*
 * A one-value enum naming the only playback mode the screens use.
 */
package com.dalvitix.dev22.hindiaudiobible;

/** How the screens play their tracks: streamed from where they are. */
public enum PlayerType {
    STREAM
}
