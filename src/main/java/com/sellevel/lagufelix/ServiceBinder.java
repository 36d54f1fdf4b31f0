/*
 * Wraps a service object in a Binder so that a bound client can get it back with getService and
 * call it directly.
 */
package com.sellevel.lagufelix;

import android.os.Binder;

/**
 * Hands a bound client the service it was made with.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
