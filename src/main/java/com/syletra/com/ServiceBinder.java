/*
 * Binder holding the service instance passed at construction, so a caller that binds gets that
 * object back and calls it directly.
 */
package com.syletra.com;

import android.os.Binder;

/**
 * Hands the bound service itself to the caller that bound to it.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
