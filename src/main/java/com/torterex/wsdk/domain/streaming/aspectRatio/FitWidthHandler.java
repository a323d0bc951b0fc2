/*
 * Sizes a surface so it fills the container's width and takes its height from the mode's ratio, by
 * the same two routes as the fit-height handler. applyLayout runs for the handler's surface
 * through onVideoSizeChanged, and the static sizeView methods resize one view against its own
 * width less padding.
 */
package com.torterex.wsdk.domain.streaming.aspectRatio;

import android.view.View;
import android.view.ViewGroup;

public class FitWidthHandler extends AspectRatioHandler {
    public FitWidthHandler(View surfaceContainer, View surface) {
        super(surfaceContainer, surface);
    }

    @Override
    protected void applyLayout(ViewGroup.LayoutParams params, int containerWidth, int containerHeight) {
        params.width = (int) containerWidth;
        final int aspectWidth = mode.getWidth();
        final int aspectHeight = mode.getHeight();
        // The int product is divided as a float, and the cast then truncates the result. A width
        // of 1000 gives 1000*3/4 = 750 with RATIO_4_3, and 9000/16 = 562.5, cut to 562, with
        // RATIO_16_9.
        params.height = (int) (containerWidth * aspectHeight / (float) aspectWidth);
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
        final int containerWidth = v.getWidth() - v.getPaddingLeft() - v.getPaddingRight();
        final ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        // The layout width is set to the inner width, without padding, so a padded view shrinks by
        // its horizontal padding.
        layoutParams.width = containerWidth;
        layoutParams.height = (int) (containerWidth * aspectHeight / (float) aspectWidth);
        v.setLayoutParams(layoutParams);
    }
}
