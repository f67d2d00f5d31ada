package com.Valroro.lasthits;

import android.os.Binder;

/**
 * The binder that a local service returns from onBind; it hands the service itself to the client.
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
