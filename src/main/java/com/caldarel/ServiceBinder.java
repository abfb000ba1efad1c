/*
 * Wraps a service instance in a Binder. The client casts the binder back and calls getService,
 * which works only within the same process.
 */
package com.caldarel;

import android.os.Binder;

/**
 * Returned from a service's onBind, so that a client bound in the same process can call the
 * service directly.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
