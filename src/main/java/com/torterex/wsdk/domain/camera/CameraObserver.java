/*
 * Callback for camera state changes that receives the set of field groups that changed.
 */
package com.torterex.wsdk.domain.camera;

import com.torterex.wsdk.domain.camera.constants.CameraFields;

import java.util.EnumSet;

public interface CameraObserver {

    void onDataChanged(EnumSet<CameraFields> changedFields);
}
