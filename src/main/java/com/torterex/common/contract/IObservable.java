/*
 * Generic contract for registering and unregistering observers of the type T.
 */
package com.torterex.common.contract;

public interface IObservable<T> {

    void registerObserver(T observer);

    void unregisterObserver(T observer);
}
