/*
 * Sizes a surface so it fills the container's height and takes its width from the mode's ratio.
 * applyLayout does this for the handler's own surface when the base class's onVideoSizeChanged
 * passes in the container size less padding. The static sizeView methods apply the same rule to a
 * single view, measured against its own height less padding.
 */
package com.torterex.wsdk.domain.streaming.aspectRatio;

import android.view.View;
import android.view.ViewGroup;

public class FitHeightHandler extends AspectRatioHandler {
    public FitHeightHandler(View surfaceContainer, View surface) {
        super(surfaceContainer, surface);
    }

    @Override
    protected void applyLayout(ViewGroup.LayoutParams params, int containerWidth, int containerHeight) {
        params.height = (int) containerHeight;
        // setMode must have run first, since mode starts out null. For example, RATIO_16_9 with a
        // height of 720 gives 16*720/9 = 1280.
        params.width = (int) ((mode.getWidth() * containerHeight) / (float) mode.getHeight());
    }

    public static void sizeView16x9(View v) {
        sizeView(v, AspectRatioHandler.Mode.RATIO_16_9);
    }

    public static void sizeView4x3(View v) {
        sizeView(v, AspectRatioHandler.Mode.RATIO_4_3);
    }

    public static void sizeView(View v, AspectRatioHandler.Mode mode) {
        final int aspectWidth = mode.getWidth();
        final int aspectHeight = mode.getHeight();
        // This reads the view's current height, so the view must already be laid out; before
        // layout getHeight is 0, and both sizes come out 0.
        final int containerHeight = v.getHeight() - v.getPaddingTop() - v.getPaddingBottom();
        final ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        layoutParams.width = (int) ((aspectWidth * containerHeight) / (float) aspectHeight);
        layoutParams.height = (int) containerHeight;
        v.setLayoutParams(layoutParams);
    }
}
