/*
 * Gives a bound client in the same process the service object itself: getService returns the
 * instance passed in, typed as T.
 */
package com.dalvaza.com;

import android.os.Binder;

/**
 * The binder that a service hands a bound client in the same process.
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
