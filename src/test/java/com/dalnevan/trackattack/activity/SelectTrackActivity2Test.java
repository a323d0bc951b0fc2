/*
 * Checks how SelectTrackActivity2 finds tracks from a set position. The official list tab (index
 * 1) and the search tab (index 3) must both lead to RaceActivity, and the official list must count
 * a track a short distance away as nearby. Both tests place the device and pick the road course
 * type before opening the picker, so the lists are built for that position and type.
 */
package com.dalnevan.trackattack.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.Screens;
import com.dalnevan.trackattack.data.TrackMode;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.data.remote.RM_RaceTrackConfiguration;
import com.dalnevan.trackattack.fragment.SearchTracksFragment;
import com.dalnevan.trackattack.fragment.TrackListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectTrackActivity2Test {

	@Test
	public void nearbyOfficialTrackAndSearchOpenTheRecordingScreenInLapMode() throws Exception {
		Screens.main();
		Screens.locateAt(47.3225, -122.1452); // at Kent Raceway
		Screens.app().setSelectedTrackType(RM_RaceTrackConfiguration.ROAD_COURSE_HARDCODED);
		final SelectTrackActivity2 picker = Screens.open(SelectTrackActivity2.class, null);

		final TrackListFragment official = (TrackListFragment) Screens.tab(picker, 1);
		Screens.waitUntil(() -> official.getListAdapter().getCount() > 0);
		ListView list = official.getListView();
		// Clicking the first row must select the track on the app, set the recording mode to
		// RUN_LAP and start RaceActivity, all checked below.
		list.performItemClick(null, 0, 0);
		RM_RaceTrack track = Screens.app().getSelectedRm_RaceTrack();
		assertTrue(track.getName(), track.getName().contains("Kent"));
		assertEquals(TrackMode.RUN_LAP, Screens.app().getRecordingMode());
		assertEquals(RaceActivity.class.getName(), Screens.nextActivity().getComponent().getClassName());

		final SearchTracksFragment search = (SearchTracksFragment) Screens.tab(picker, 3);
		EditText box = (EditText) picker.findViewById(R.id.txt_search_track);
		box.setText("kent");
		// Firing IME_ACTION_SEARCH starts the search the way the keyboard's search key would.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The adapter may still be unset when the tab first opens, so the null check guards the
		// count.
		Screens.waitUntil(() -> search.getListAdapter() != null && search.getListAdapter().getCount() > 0);
		search.getListView().performItemClick(null, 0, 0);
		assertEquals(RaceActivity.class.getName(), Screens.nextActivity().getComponent().getClassName());
	}

	@Test
	public void officialTrackUnderTwoMilesEastIsNearby() throws Exception {
		Screens.main();
		// A 0.03 degree longitude shift at latitude 47.32 is about 0.03 × 69.17 × cos 47.32° ≈
		// 1.41 miles, which is under the two miles in the test name.
		Screens.locateAt(47.3225, -122.1152); // about 1.4 miles east of Kent Raceway
		Screens.app().setSelectedTrackType(RM_RaceTrackConfiguration.ROAD_COURSE_HARDCODED);
		final SelectTrackActivity2 picker = Screens.open(SelectTrackActivity2.class, null);

		final TrackListFragment official = (TrackListFragment) Screens.tab(picker, 1);
		Screens.settle();
		boolean kent = false;
		// Every row is scanned because only the track's presence in the list is checked, not its
		// position.
		for (int i = 0; i < official.getListAdapter().getCount(); i++)
			kent |= ((RM_RaceTrack) official.getListAdapter().getItem(i)).getName().contains("Kent");
		assertTrue(kent);
	}
}
