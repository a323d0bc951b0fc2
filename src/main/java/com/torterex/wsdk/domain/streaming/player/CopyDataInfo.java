/*
 * Describes one run of elementary stream bytes inside a segment buffer: its offset, its size, the
 * frame it belongs to, whether it starts that frame, and its PTS. A release pill reuses this type,
 * with -2 values, to mark that a segment's entries are finished.
 */
package com.torterex.wsdk.domain.streaming.player;

import com.torterex.wsdk.domain.streaming.downloader.Segment;

public class CopyDataInfo {
	public static final String TAG = CopyDataInfo.class.getSimpleName();
	private final Segment segment;
	private final int offset;
	private final int size;
	private final int frameIndex;
	private final boolean startOfFrame;
	private final long pts;

	public static final int PILL_RELEASE_VALUE = -2;

	public CopyDataInfo(Segment segment, int offset, int size, int frameIndex, boolean startOfFrame, long pts) {
		this.segment = segment;
		this.offset = offset;
		this.size = size;
		this.frameIndex = frameIndex;
		this.startOfFrame = startOfFrame;
		this.pts = pts;
	}

	public static CopyDataInfo newReleasePill(Segment segment) {
		return new CopyDataInfo(segment, PILL_RELEASE_VALUE, PILL_RELEASE_VALUE, -1, false, PILL_RELEASE_VALUE);
	}

	public Segment getSegment() {
		return segment;
	}

	public boolean isReleasePill() {
		// Only size is checked; data entries cannot collide with it because BaseDemux rejects
		// negative sizes.
		return this.size == PILL_RELEASE_VALUE;
	}

	public int getOffset() {
		return offset;
	}

	public int getSize() {
		return size;
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	public boolean isStartOfGop() {
		// True only for the first packet of frame 0, the first frame since the demuxer's index was
		// reset.
		return frameIndex == 0 && startOfFrame;
	}

	public boolean isStartOfFrame() {
		return startOfFrame;
	}

	public long getPts() {
		return pts;
	}

	public long getPositionUs() {
		// PTS ticks at 90 kHz, so 90000 ticks give 1000000 us; a pill's -2 gives -22.
		return pts * 1000 / 90;
	}

	@Override
	public String toString() {
		return "segid/offset/size/frm/eog/sof/eof/pts, " + segment.id() + "," + offset + "," + size + "," + frameIndex + "," + startOfFrame + "," + "," + pts;
	}
}
