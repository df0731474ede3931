/*
 * Lets clients of a bound service reach the service object itself through its binder.
 */
package com.norterio.anittaatencion;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that a bound service hands out: it only carries a reference to the service. */
public class ServiceBinder<T> extends Binder {

    /**
     * Weak, so the binder does not keep a destroyed service alive; get() then returns null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
