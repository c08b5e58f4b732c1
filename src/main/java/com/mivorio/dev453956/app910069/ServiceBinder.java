package com.mivorio.dev453956.app910069;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Bound clients get the service through the weak
 * reference, so a binder kept by the system does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * This is empty once the service has been collected, so clients must check get() for null.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
