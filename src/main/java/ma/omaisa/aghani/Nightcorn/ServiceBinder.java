/*
 * Lets a bound client reach a local service object without the binder holding it strongly.
 */
package ma.omaisa.aghani.Nightcorn;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a local service returns from onBind; it hands the service itself to the client.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // Once the service has been garbage collected, serviceReference.get() returns null, so
        // clients must check for it.
        serviceReference = new WeakReference<>(service);
    }
}
