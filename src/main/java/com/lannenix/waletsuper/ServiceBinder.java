package com.lannenix.waletsuper;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service instance itself; the service connections cast it back.
 */
public class ServiceBinder extends Binder
{

    private final Service service;

    public ServiceBinder(Service service)
    {
        this.service = service;
    }

    public Service getService()
    {
        return service;
    }
}
