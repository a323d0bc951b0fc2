/*
 * Callback that receives a completed lap, the race it belongs to, and a LapEventType for the
 * event.
 */
package com.dalnevan.trackattack.recording;

import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.recording.algorithms.LapEventType;

public interface NewLapListener {
	
	public void lapCompleted(RM_RaceLap lap, RM_Race currentRace, LapEventType lapEventType);

}
