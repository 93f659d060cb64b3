/*
 * A Binder that carries a weak reference to its service. bindCache in CacheTest reads it through
 * serviceReference.get(), which returns null once the service has been collected.
 */
package com.mivorio.dev891087.app1017944;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder handed out by the app's services: clients in the same process read the service
 * through serviceReference. The reference is weak, so a bound client does not keep a destroyed
 * service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
