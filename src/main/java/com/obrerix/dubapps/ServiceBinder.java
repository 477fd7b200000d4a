/*
 * Wraps a service in a binder through a weak reference, so holding the binder does not keep the
 * service reachable and get() may return null.
 */
package com.obrerix.dubapps;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service hands to the screens that bind it: a reference to itself, which may
 * already be cleared.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
