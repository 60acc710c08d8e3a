/*
 * Stand-in for the push-messaging SDK's application base class, which is not served. It is a
 * plain Application: no device registration and no messages.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.app.Application;

public class AirBopApplication extends Application {
}
