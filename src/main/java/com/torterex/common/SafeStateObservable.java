/*
 * Wraps Android's Observable so that registering an observer twice, or unregistering one that is
 * not registered, logs a warning instead of throwing IllegalStateException.
 */
package com.torterex.common;

import android.database.Observable;

import com.torterex.common.contract.IObservable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SafeStateObservable<T> extends Observable<T> implements IObservable<T> {

    @SuppressWarnings("hiding")
    public static final String TAG = SafeStateObservable.class.getSimpleName();

    @Override
    public void registerObserver(T observer) {
        try {
            super.registerObserver(observer);
        } catch (IllegalStateException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    @Override
    public void unregisterObserver(T observer) {
        try {
            super.unregisterObserver(observer);
        } catch (IllegalStateException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    public List<T> getObservers() {
        // Copying mObservers first gives the caller a fixed snapshot that later register or
        // unregister calls do not change.
        return Collections.unmodifiableList(new ArrayList<T>(mObservers));
    }
}
