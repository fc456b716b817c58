/*
 * Wraps a service object for binding within the process; the type parameter limits the constructor
 * to Service subclasses.
 */
package com.dalnolix.marshmellonewsongs;

import android.app.Service;

/**
 * The binder a service in this process returns from onBind, so a client can reach the service
 * object directly.
 */
public class LocalBinder<S extends Service> extends ServiceBinder {

    public LocalBinder(S service) {
        super(service);
    }
}
