/*
 * Race recording display modes, each mapped to string resources for its name and its description.
 */
package com.dalnevan.trackattack.recording;

import com.dalnevan.trackattack.R;

public enum RaceViewType {
	
	NORMAL, // For now, same as the default
	PREDICTIVE_TIMING,
	LAST_LAP,
	AVERAGE_SPEED,
	NOTHING;

	/**
	 * NORMAL has no case, so it keeps the default name resource; every other constant has its own.
	 */
	public int getTextName()
	{
		int retval = R.string.pref_race_recording_view_default;

		switch(this)
		{
			case PREDICTIVE_TIMING:
				retval = R.string.pref_race_recording_view_pt;
				break;

			case AVERAGE_SPEED:
				retval = R.string.pref_race_recording_view_avg_speed;
				break;

			case LAST_LAP:
				retval = R.string.pref_race_recording_view_last_lap;
				break;

			case NOTHING:
				retval = R.string.pref_race_recording_view_nothing;
				break;
		}

		return retval;
	}

	/**
	 * As in getTextName, NORMAL keeps the default description resource.
	 */
	public int getTextDesc()
	{
		int retval = R.string.pref_race_recording_view_default_desc;

		switch(this)
		{
			case PREDICTIVE_TIMING:
				retval = R.string.pref_race_recording_view_pt_desc;
				break;

			case AVERAGE_SPEED:
				retval = R.string.pref_race_recording_view_avg_speed_desc;
				break;

			case LAST_LAP:
				retval = R.string.pref_race_recording_view_last_lap_desc;
				break;

			case NOTHING:
				retval = R.string.pref_race_recording_view_nothing_desc;
				break;
		}

		return retval;
	}
}
