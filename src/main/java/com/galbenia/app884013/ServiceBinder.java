/*
 * The binder holds the service only through a weak reference, so serviceRef.get() returns null
 * once the service is collected, and callers must check for that.
 */
package com.galbenia.app884013;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands the bound service to its clients without keeping it alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
