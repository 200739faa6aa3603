package com.mivorio.dev403604.app1024675;

import android.os.Binder;

/** Hands a client bound in the same process the service itself. */
public class LocalServiceBinder<T> extends Binder
{
    private final T service;

    LocalServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
