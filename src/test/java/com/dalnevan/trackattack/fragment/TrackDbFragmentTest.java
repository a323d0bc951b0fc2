/*
 * Walks from the Track DB tab to a track profile. The track list starts with all cached tracks,
 * and a search narrows it to one track. Tapping that track stores it as the app's selected track
 * and opens TrackProfileActivity. The profile's leaderboard row opens RaceInfoActivity in
 * restricted mode, the favourite button marks the track, and the drive button starts RaceActivity.
 */
package com.dalnevan.trackattack.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.Screens;
import com.dalnevan.trackattack.activity.MainActivity;
import com.dalnevan.trackattack.activity.RaceActivity;
import com.dalnevan.trackattack.activity.RaceInfoActivity;
import com.dalnevan.trackattack.activity.TrackProfileActivity;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackDbFragmentTest {

	@Test
	public void trackFoundInTheDbOpensItsProfileWithLeaderboardFavouriteAndDrive() throws Exception {
		MainActivity main = Screens.main();
		assertTrue(AzureGateway2.upsert(Screens.session())); // a session with laps on the server: a leaderboard entry
		final TrackDbFragment db = (TrackDbFragment) Screens.tab(main, MainActivity.MAIN_FRAGMENT_TRACK_DB);
		Screens.settle();
		// Before any search, the list shows every cached track.
		assertEquals(LocalDataAccess.getCachedTracksCount(), db.getListAdapter().getCount());
		((EditText) db.getView().findViewById(R.id.txt_search_track)).setText("kent");
		// The search filter applies after the text change, so the test waits for a single row
		// instead of asserting at once.
		Screens.waitUntil(() -> db.getListAdapter().getCount() == 1);
		ListView list = db.getListView();
		list.performItemClick(null, 0, 0);
		// The item click stores the chosen track on the app, which the profile checks below rely
		// on.
		RM_RaceTrack track = Screens.app().getSelectedRm_RaceTrack();

		TrackProfileActivity profile = (TrackProfileActivity) Screens.openNext();
		Screens.settle();
		assertTrue(Screens.text(profile).contains(track.getName()));
		LinearLayout leaderboard = (LinearLayout) profile.findViewById(R.id.tbl_leaderboard);
		// Child 0 is the header, so more than one child means at least one leaderboard entry.
		assertTrue(leaderboard.getChildCount() > 1);
		leaderboard.getChildAt(1).performClick(); // after the header row
		Intent restricted = Screens.nextActivity();
		assertEquals(RaceInfoActivity.class.getName(), restricted.getComponent().getClassName());
		// A leaderboard row opens the session with extra_show_restricted set to true.
		assertTrue(restricted.getBooleanExtra("extra_show_restricted", false));

		Screens.click(profile, R.id.btn_fav);
		assertTrue(LocalDataAccess.isFavorite(track.getRaceTrackID()));
		Screens.click(profile, R.id.btn_drive);
		assertEquals(RaceActivity.class.getName(), Screens.nextActivity().getComponent().getClassName());
	}
}
