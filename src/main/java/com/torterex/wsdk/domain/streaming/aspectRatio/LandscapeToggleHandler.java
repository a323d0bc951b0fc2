/*
 * Picks fit-height or fit-width sizing on each layout pass, based on a boolean resource, and
 * delegates to one of two inner handlers. Both inner handlers share this handler's container and
 * surface. Each inner handler also keeps its own mode, so setMode copies the mode to all three
 * handlers.
 */
package com.torterex.wsdk.domain.streaming.aspectRatio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torterex.wsdk.R;

public class LandscapeToggleHandler extends AspectRatioHandler {

    private FitHeightHandler fitHeightHandler;
    private FitWidthHandler fitWidthHandler;
    private Context context;

    public LandscapeToggleHandler(View surfaceContainer, View surface) {
        super(surfaceContainer, surface);
        fitHeightHandler = new FitHeightHandler(surfaceContainer, surface);
        fitWidthHandler = new FitWidthHandler(surfaceContainer, surface);
        context = surface.getContext();
    }

    @Override
    protected void applyLayout(ViewGroup.LayoutParams params, int containerWidth,
            int containerHeight) {
        // The resource is read through the surface's context on every call rather than once in the
        // constructor.
        if (context.getResources().getBoolean(R.bool.is_landscape)) {
            fitHeightHandler.applyLayout(params, containerWidth,
                    containerHeight);
        } else {
            fitWidthHandler.applyLayout(params, containerWidth,
                    containerHeight);
        }
    }
    
    @Override
    public void setMode(Mode mode) {
        // Without this copy the inner handlers would keep a null or old mode, and their
        // applyLayout would use it. setDimensions also calls this override, so a ratio chosen from
        // dimensions reaches both inner handlers.
        super.setMode(mode);
        fitHeightHandler.setMode(mode);
        fitWidthHandler.setMode(mode);
    }
}
