/*
 * Holds the frame data for one output segment slot: the frame's index within its GOP, its
 * presentation time, a sync flag derived from that index, and metadata parsed from the GOP's first
 * frame. The extractor keeps one instance per segment id, fills it through update and clears it
 * through reset.
 */
package com.torterex.wsdk.domain.streaming.player.exoplayer;

import android.annotation.TargetApi;
import android.media.MediaExtractor;
import android.os.Build;

import com.torterex.wsdk.domain.streaming.player.CopyDataInfo;
import com.torterex.wsdk.domain.streaming.player.IEsParser;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class FrameState {
    public final static String TAG = FrameState.class.getSimpleName();

    private IEsParser.MetadataHolder metadata = new IEsParser.MetadataHolder();
    /**
     * -1 means no frame has been recorded since construction or the last reset; reset leaves
     * positionUs at its old value.
     */
    private int frameIndex = -1;
    private long positionUs;
    private int flags;

    public FrameState() {
    }

    public void reset() {
        metadata.reset();
        this.frameIndex = -1;
        flags = 0;
    }

    public void update(final CopyDataInfo csi) {
        this.frameIndex = csi.getFrameIndex();
        this.positionUs = csi.getPositionUs();

        // sync flag for the first frame of a GOP, 0 otherwise
        flags = (frameIndex == 0) ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public long getPositionUs() {
        return positionUs;
    }

    public IEsParser.MetadataHolder getMetadata() {
        return metadata;
    }

    public int getFlags() {
        return flags;
    }
}
