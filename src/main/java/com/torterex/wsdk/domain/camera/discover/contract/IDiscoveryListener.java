/*
 * Receives the current list of discovered items whenever discovery results change.
 */
package com.torterex.wsdk.domain.camera.discover.contract;

import android.support.annotation.UiThread;

import java.util.List;

public interface IDiscoveryListener<T> {

    @UiThread
    void onDiscoveredRecordsChanged(List<T> scanRecords);
}
