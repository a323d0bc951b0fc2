/*
 * Contract for a view that supplies a drawing Surface, reports whether it is ready and notifies a
 * listener of changes.
 */
package com.torterex.wsdk.domain.streaming.contract;

import android.view.Surface;
import android.view.View;

public interface ICanvasHolder {

    void setSurfaceListener(OnSurfaceStatusChangedListener listener);

    Surface getSurface();

    boolean isSurfaceReady();

    View getView();
}
