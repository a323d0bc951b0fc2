/*
 * Builds CopyDataInfo values, either for a described frame or for a plain byte range of a segment.
 */
package com.torterex.wsdk.domain.streaming.player;

import com.torterex.wsdk.domain.streaming.downloader.Segment;

/**
 * Creates {@link CopyDataInfo}
 */
class CopyDataInfoFactory {
    public static CopyDataInfo create(
            Segment segment,
            int offset,
            int size,
            int frameIndex,
            boolean isKeyFrame,
            long presentationTimeUs) {

        return new CopyDataInfo(segment, offset, size, frameIndex, isKeyFrame, presentationTimeUs);
    }

    public static CopyDataInfo create(
            Segment segment,
            int offset,
            int size) {

        // The range form sets the frame index and presentation time to -1 and the key-frame flag
        // to false.
        return create(segment, offset, size, -1, false, -1);
    }
}
