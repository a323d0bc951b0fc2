/*
 * Callbacks for when a surface becomes usable, with its size, and for when it is destroyed.
 */
package com.torterex.wsdk.domain.streaming.contract;

import android.view.Surface;

public interface OnSurfaceStatusChangedListener {
    void onSurfaceReady(Surface surface, int width, int height);

    void onSurfaceDestroyed();
}
