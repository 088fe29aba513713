package com.mivorio.dev854418.app980447;

import android.os.Binder;

/**
 * The binder a bound client gets: it hands over the service itself.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * Usable only within one process: the client casts the binder and calls the object directly.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
