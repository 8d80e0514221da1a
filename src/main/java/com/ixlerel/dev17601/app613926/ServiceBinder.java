/*
 * Wraps a local service in a Binder that clients in the same process can hold.
 */
package com.ixlerel.dev17601.app613926;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; clients read the service from serviceRef. The
 * reference is weak so a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so clients must check the result
     * before using it.
     */
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
