/*
 * Exercises the Drive tab's list of track configurations. Tapping a row shows a trial dialog whose
 * negative button test-drives: a non-fun-run configuration opens SelectTrackActivity2 and a fun
 * run opens RaceActivity. After three session saves are recorded for a configuration, its dialog
 * hides the negative button. Its positive button then switches MainActivity to the upgrade tab
 * instead of starting an activity.
 */
package com.dalnevan.trackattack.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.dalnevan.trackattack.Screens;
import com.dalnevan.trackattack.activity.MainActivity;
import com.dalnevan.trackattack.activity.RaceActivity;
import com.dalnevan.trackattack.activity.SelectTrackActivity2;
import com.dalnevan.trackattack.data.remote.RM_RaceTrackConfiguration;
import com.dalnevan.trackattack.utils.PreferenceStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriveFragmentTest {

	/**
	 * Clicks the visible row at the given position, passing the position as the id too, then idles
	 * the main looper so the dialog gets shown, and returns the latest dialog. getChildAt only
	 * works while that row is on screen.
	 */
	private static AlertDialog pick(DriveFragment drive, int position) {
		ListView list = drive.getListView();
		list.performItemClick(list.getChildAt(position), position, position);
		Screens.idle();
		return (AlertDialog) Screens.dialog();
	}

	/**
	 * Returns the first row whose configuration matches funRun, and throws so the test fails
	 * plainly when no row matches.
	 */
	private static int position(DriveFragment drive, boolean funRun) {
		for (int i = 0; i < drive.getListAdapter().getCount(); i++)
			if (((RM_RaceTrackConfiguration) drive.getListAdapter().getItem(i)).isFunRun() == funRun)
				return i;
		throw new AssertionError("no such configuration");
	}

	@Test
	public void trialDialogTestDrivesUntilThreeSavesOfTheTypeThenOnlyUpgrades() throws Exception {
		MainActivity main = Screens.main();
		DriveFragment drive = (DriveFragment) Screens.tab(main, MainActivity.MAIN_FRAGMENT_DRIVE);

		Screens.press(pick(drive, position(drive, false)), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(SelectTrackActivity2.class.getName(), Screens.nextActivity().getComponent().getClassName());

		Screens.press(pick(drive, position(drive, true)), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(RaceActivity.class.getName(), Screens.nextActivity().getComponent().getClassName());

		RM_RaceTrackConfiguration cfg = (RM_RaceTrackConfiguration) drive.getListAdapter().getItem(0);
		// Three saves against the first row's configuration ID use up its trial.
		for (int i = 0; i < 3; i++)
			PreferenceStorage.onSessionSave(cfg.getConfigurationID(), main);
		// The dialog is kept so that its positive button can be pressed later, after the other
		// row's dialog has been checked.
		AlertDialog dialog = pick(drive, 0);
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		// each session type has its own three trial sessions
		assertEquals(View.VISIBLE, pick(drive, position(drive, true)).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		Screens.press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(MainActivity.MAIN_FRAGMENT_UPGRADE, main.getSupportActionBar().getSelectedNavigationIndex());
		// Null means that pressing upgrade started no activity.
		assertNull(Screens.nextActivity());
	}
}
