/*
 * A Binder that carries its service only by weak reference; clients call get() on serviceReference
 * and must handle null once the service has been collected.
 */
package com.za2;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; it holds the service weakly so a bound client never keeps a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
