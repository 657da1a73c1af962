/*
 * Wraps a service of any type in a Binder so that clients in the same process can reach it through
 * the final serviceRef field.
 */
package com.pelverel.greendaylagu;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients. The reference is weak, so get() may yield null once the
 * service is gone.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
