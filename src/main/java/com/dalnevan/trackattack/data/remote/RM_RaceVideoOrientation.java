/*
 * Lists video orientations with the numeric codes they are stored under and a readable label;
 * fromCode maps a stored code back to a value.
 */
package com.dalnevan.trackattack.data.remote;

public enum RM_RaceVideoOrientation {

	NORMAL(1, "video orientation is correct"),
	LEFT_90(10, "Tilt 90 Left"),
	UPSIDE_DOWN(20, "flipped upside down"),
	RIGHT_90(30, "Tilt 90 Right");

	public final int id;
	public final String readableName;

	RM_RaceVideoOrientation(final int id, final String readableName) {
		this.id = id;
		this.readableName = readableName;
	}


	/**
	 * Ignores the race and always returns NORMAL.
	 */
	public static RM_RaceVideoOrientation getDefault(final RM_Race rr){
		return NORMAL;
	}

	/**
	 * Maps a stored code to its orientation, NORMAL if the code is unknown.
	 */
	public static RM_RaceVideoOrientation fromCode(final int id) {
		for (RM_RaceVideoOrientation r : RM_RaceVideoOrientation.values()) {
			if (id == r.id) {
				return r;
			}
		}
		return NORMAL;
	}

}
