package com.torterex.wsdk.domain.streaming.aspectRatio;

import android.view.View;
import android.view.ViewGroup;

/**
 * Provides logic to sizing a surface to a container view.
 */
public abstract class AspectRatioHandler {

    public static final float WIDE_ASPECT_THRESHOLD = 1.4f; // 4:3 is 1.3333, 16:9 = 1.777
    public static final int ASPECT_RATIO_DEFAULT = 0;
    public static final int ASPECT_RATIO_FIT_WIDTH = 1;
    public static final int ASPECT_RATIO_FIT_HEIGHT = 2;
    public static final int ASPECT_RATIO_FIT_LANDSCAPE_TOGGLE = 3;

    protected View surfaceContainer;
    protected View surface;
    protected Mode mode;

    /**
     * @param surfaceContainer Container holding the surface
     * @param surface Surface to resize
     */
    public AspectRatioHandler(View surfaceContainer, View surface) {
        this.surfaceContainer = surfaceContainer;
        this.surface = surface;
    }

    /**
     * When invoked, will resize the {@code surface} according to the video {@link Mode} and target
     * {@code surfaceContainer}
     */
    public void onVideoSizeChanged() {
        // Sizes come from the container's current layout, so before its first layout both are 0.
        final ViewGroup.LayoutParams params = surface.getLayoutParams();
        // Padding is subtracted so the surface fits the content area: 1080 wide with 16 padding
        // left and right gives 1048.
        final int containerHeight = (surfaceContainer.getHeight() - surfaceContainer.getPaddingTop()
                - surfaceContainer.getPaddingBottom());
        final int containerWidth = (surfaceContainer.getWidth() - surfaceContainer.getPaddingLeft()
                - surfaceContainer.getPaddingRight());
        applyLayout(params, containerWidth, containerHeight);
        // applyLayout edits params in place; setting them back makes the view lay out again.
        surface.setLayoutParams(params);
    }

    /**
     * Implementations set params.width and params.height from mode, so mode must be set before the
     * first resize.
     */
    protected abstract void applyLayout(ViewGroup.LayoutParams params, int containerWidth,
            int containerHeight);

    /**
     * Enumerations for common video ratios. More can be added as necessary.
     */
    public enum Mode {

        /**
         * For RATIO_UNKNOWN the handlers divide 0 by 0f, which gives NaN, and NaN casts to 0 for
         * the derived side.
         */
        RATIO_UNKNOWN((int) 0, (int) 0), RATIO_16_9(16, 9), RATIO_4_3(4, 3);

        private int mWidth;
        private int mHeight;

        Mode(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }
    }

    /**
     * @return Aspect ratio of the current video
     */
    public Mode getMode() {
        return mode;
    }

    /**
     * @param mode The mode for rendering the video. This does not define the size but does define
     * the aspect ratio for the resizing calculation.
     */
    public void setMode(Mode mode) {
        // Only records the mode; onVideoSizeChanged must run afterwards for the surface to change
        // size.
        this.mode = mode;
    }

    /**
     * Ratios above 1.4 pick 16:9 and all others 4:3: 1920x1080 is 1.78, 640x480 is 1.33. A height
     * of 0 with a positive width gives Infinity, which picks 16:9.
     */
    public void setDimensions(int width, int height) {
        Mode ratio = (((float) width / (float) height) > WIDE_ASPECT_THRESHOLD) ? Mode.RATIO_16_9
                : Mode.RATIO_4_3;
        setMode(ratio);
    }
}
