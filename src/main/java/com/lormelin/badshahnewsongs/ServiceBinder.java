package com.lormelin.badshahnewsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a local service hands to its clients. They read the service back through serviceRef;
 * the reference is weak so a held binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
