/*
 * Base for binders that give in-process clients their service through a weak reference, which a
 * subclass fills by passing its service to the protected constructor.
 */
package com.dalnolix.marshmellonewsongs;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services. Clients read the service through serviceRef; the
 * weak reference keeps a client holding the binder from keeping a destroyed service alive.
 */
public abstract class ServiceBinder extends Binder {

    /**
     * Clients must check get() for null, since it returns null once the service has been
     * collected.
     */
    public final WeakReference<? extends Service> serviceRef;

    protected <S extends Service> ServiceBinder(S service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
