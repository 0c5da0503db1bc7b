/*
 * Callback that delivers a result of type T together with a long flag.
 */
package com.minetia.minni.http;

public interface SubscriberOnNextListener<T> {
    void onNext(T t,long flag);
}
