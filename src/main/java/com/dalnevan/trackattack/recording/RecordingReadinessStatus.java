/*
 * Outcomes of checking whether recording can start, each tied to the message resource shown for
 * it.
 */
package com.dalnevan.trackattack.recording;

import com.dalnevan.trackattack.R;

public enum RecordingReadinessStatus {
	READY(R.string.msg_recording_ready),
	NO_SD_CARD(R.string.msg_recording_no_sd),
	GPS_DISABLED(R.string.msg_recording_gps_disabled),
	GPS_INACCURATE(R.string.msg_recording_gps_inaccurate),
	NOT_ENOUGH_SPACE(R.string.msg_recording_not_enough_space),
	UNKNOWN_ERROR(R.string.common_error);
	
	/**
	 * Message resource id, fixed for each constant by the constructor.
	 */
	public final int titleRes;
	
	RecordingReadinessStatus(int title) {
		this.titleRes = title;
	}
}
