/*
 * Shared helpers: one unregisters a broadcast receiver and tolerates a receiver that is not
 * registered, and one copies the items of a collection that pass a Filter into a new list.
 */
package com.torterex.common;

import android.content.BroadcastReceiver;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;

public final class GPCommon {

    private GPCommon() {
    }

    /**
     * Predicate for select: an item is kept only when shouldInclude returns true.
     */
    public interface Filter<T> {
        boolean shouldInclude(T item);
    }

    /**
     * Unregisters the receiver; one that is not registered (any more) is ignored.
     */
    public static void safeUnregisterReceiver(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) return;
        try {
            // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is
            // not registered, so catching it lets callers unregister twice and only logs at debug
            // level.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.d("GPCommon", "receiver was not registered");
        }
    }

    public static <T> ArrayList<T> select(Collection<T> items, Filter<T> filter) {
        ArrayList<T> result = new ArrayList<>();
        // A null collection gives a new empty list rather than null; otherwise the kept items
        // follow the collection's iteration order.
        if (items == null) return result;
        for (T item : items) {
            if (filter.shouldInclude(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
