/*
 * Lets a bound client reach the service object; only a weak reference is kept, so serviceRef.get()
 * returns null once the service has been collected.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of the app's local services: a bound client reaches the service itself through it.
 * The reference is weak so that a client that outlives the service does not keep it.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
