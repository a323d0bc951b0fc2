/*
 * Single-method callback that performs an action on one item of type T.
 */
package com.torterex.wsdk.domain.contract;

public interface IAction<T> {

    void execute(T item);
}
