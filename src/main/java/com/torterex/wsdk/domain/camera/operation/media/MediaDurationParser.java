/*
 * Base for duration parsers: create() supplies the JSON implementation, and toSeconds turns a raw
 * duration into whole seconds, never below 1.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import java.io.InputStream;

abstract class MediaDurationParser {
    public static final int INVALID_DURATION = -1;

    protected static final String DURATION_KEY = "dur";
    public static final String TAG = MediaDurationParser.class.getSimpleName();

    public static MediaDurationParser create() {
        return new JsonDurationParser();
    }

    public abstract int parseDuration(final InputStream responseStream);

    /**
     * Rounds half up, then clamps: 12.5 gives 13, 0.2 gives 1.
     */
    protected final int toSeconds(double duration) {
        return Math.max((int) Math.round(duration), 1);
    }
}
