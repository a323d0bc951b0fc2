/*
 * Contract for an option shown in a picker, which exposes its integer value.
 */
package com.torterex.wsdk.domain.contract;

public interface IPickerOption {

    int getValue();
}
