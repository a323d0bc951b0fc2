/*
 * Drives the History tab over locally saved sessions that the Screens helpers create. It lists
 * them in the all-races, by-track and favourites modes, and removes one through the long-press
 * action mode. That leaves the race gone locally while its markers are flagged for deletion on the
 * server. It also covers the empty-list message for a favourite lap whose session was dropped, and
 * paging beyond the first 13 rows, including paging again after a deletion.
 */
package com.dalnevan.trackattack.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.Screens;
import com.dalnevan.trackattack.activity.MainActivity;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.domain.Favorite;
import com.dalnevan.trackattack.data.remote.RM_Race;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

	@Test
	public void listsSessionsInEachModeAndDeletesTheSelectedOne() throws Exception {
		MainActivity main = Screens.main();
		Screens.session();
		Screens.session();
		final HistoryFragment history = (HistoryFragment) Screens.tab(main, MainActivity.MAIN_FRAGMENT_HISTORY);
		// The list loads in the background, so the test settles before counting rows.
		Screens.settle();
		assertEquals(2, history.getListAdapter().getCount());
		RM_Race newest = (RM_Race) history.getListAdapter().getItem(0);
		TextView started = (TextView) history.getListView().getChildAt(0).findViewById(R.id.txt_race_started);
		// The first row's start label must use RM_Race.RACE_NAME_TIMEFORMAT on the first item's
		// start time.
		assertEquals(RM_Race.RACE_NAME_TIMEFORMAT.format(newest.getStartedOn()), started.getText().toString());

		Screens.click(main, R.id.btn_by_track); // fastest laps by track: a track row, then its laps
		Screens.settle();
		assertTrue(history.getListAdapter().getCount() >= 2);
		Screens.click(main, R.id.btn_fav);
		Screens.settle();
		// No favourites were added, so the favourites mode lists nothing.
		assertEquals(0, history.getListAdapter().getCount());
		Screens.click(main, R.id.btn_all_races);
		assertEquals(2, history.getListAdapter().getCount());

		ListView list = history.getListView();
		// A long click on row 0 starts the action mode. The view argument may be null here.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		RM_Race selected = (RM_Race) history.getListAdapter().getItem(0);
		// Reads private fields by name, so renaming actionMode or actionModeCallback in
		// HistoryFragment breaks this test.
		ActionMode mode = ReflectionHelpers.getField(history, "actionMode");
		ActionMode.Callback callback = ReflectionHelpers.getField(history, "actionModeCallback");
		callback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_race_remove));
		Screens.press((AlertDialog) Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
		Screens.settle();

		assertEquals(1, history.getListAdapter().getCount());
		assertNull(LocalDataAccess.getRace(selected.getRaceID()));
		// The race row is gone locally, but its markers remain and are flagged so the server copy
		// gets deleted as well.
		assertTrue(LocalDataAccess.getRaceMarkers(selected.getRaceID()).isSheduledForDeletionFromServer());
	}

	@Test
	public void favouredLapOfADeletedSessionShowsAnEmptyList() throws Exception {
		MainActivity main = Screens.main();
		RM_Race race = Screens.session();
		// Favourites the first lap and then drops its race, leaving a favourite that points to a
		// missing session.
		LocalDataAccess.addFavorite(Favorite.fromLap(race.getLaps().get(0), race));
		LocalDataAccess.drop(race);
		final HistoryFragment history = (HistoryFragment) Screens.tab(main, MainActivity.MAIN_FRAGMENT_HISTORY);
		Screens.settle();

		Screens.click(main, R.id.btn_fastest_lap); // favourite laps
		Screens.settle();
		assertEquals(0, history.getListAdapter().getCount());
		TextView empty = (TextView) history.getView().findViewById(android.R.id.empty);
		// The empty view must show the history-is-empty message rather than stay blank.
		assertEquals(main.getString(R.string.msg_history_is_empty), empty.getText().toString());
	}

	@Test
	public void moreSessionsThanAPageKeepPagingAfterADeletion() throws Exception {
		MainActivity main = Screens.main();
		for (int i = 0; i < 15; i++)
			Screens.session(); // a page holds 13
		HistoryFragment history = (HistoryFragment) Screens.tab(main, MainActivity.MAIN_FRAGMENT_HISTORY);
		Screens.settle();
		ListView list = history.getListView();
		// ListView keeps its scroll listener in the private field mOnScrollListener, which the
		// test reads to fake scrolling.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		for (int i = 0; i < 2; i++) { // to the bottom until no page is left
			// Reporting first row 0 with visible rows equal to the total count means the list end
			// is on screen. The first round loads the last 2 of 15 sessions, and the second finds
			// no page left.
			scroll.onScroll(list, 0, history.getListAdapter().getCount(), history.getListAdapter().getCount());
			Screens.settle();
		}
		assertEquals(15, history.getListAdapter().getCount());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ActionMode mode = ReflectionHelpers.getField(history, "actionMode");
		ActionMode.Callback callback = ReflectionHelpers.getField(history, "actionModeCallback");
		callback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_race_remove));
		Screens.press((AlertDialog) Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
		Screens.settle();
		// After the deletion 14 sessions remain, but the list restarts from the first page of 13.
		assertEquals(13, history.getListAdapter().getCount()); // the first page again
		scroll.onScroll(list, 0, 13, 13);
		Screens.settle();
		// A scroll to the end of the 13 rows fetches the one remaining session.
		assertEquals(14, history.getListAdapter().getCount());
	}
}
