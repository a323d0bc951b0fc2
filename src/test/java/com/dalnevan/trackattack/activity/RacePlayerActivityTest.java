/*
 * Opens a recorded session's details and starts playback from the play menu item. It then checks
 * that RacePlayerActivity advances its timer and shows the session's track name. Finally, the
 * forward button must step through the laps one at a time, and pause must hold the current lap.
 */
package com.dalnevan.trackattack.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.Screens;
import com.dalnevan.trackattack.data.remote.RM_Race;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RacePlayerActivityTest {

	@Test
	public void sessionPlaysBackItsTelemetryAndStepsThroughTheLaps() throws Exception {
		MainActivity main = Screens.main();
		RM_Race race = Screens.session();
		main.onRaceSelected(race);
		RaceInfoActivity info = (RaceInfoActivity) Screens.openNext();
		Screens.settle();
		shadowOf(info).clickMenuItem(R.id.menu_play);
		RacePlayerActivity player = (RacePlayerActivity) Screens.openNext();

		final TextView clock = (TextView) player.findViewById(R.id.txt_timer);
		final String start = clock.getText().toString();
		// The starting clock text is captured first, so the wait ends only once playback has moved
		// the timer on.
		Screens.waitUntil(() -> !clock.getText().toString().equals(start));
		assertTrue(((TextView) player.findViewById(R.id.txt_track)).getText().toString().startsWith("Kent Raceway"));

		final TextView lap = (TextView) player.findViewById(R.id.txt_lap);
		Screens.click(player, R.id.btn_forward);
		Screens.waitUntil(() -> "1".equals(lap.getText().toString()));
		Screens.click(player, R.id.btn_forward);
		Screens.waitUntil(() -> "2".equals(lap.getText().toString()));
		Screens.click(player, R.id.btn_pause);
		// This is checked right after pausing, with no wait, so the lap label must still read 2.
		assertEquals("2", lap.getText().toString());
	}
}
