/*
 * Exercises the Upload tab over sessions queued with RM_RaceDataUpload records. Once the user is
 * signed in, tapping a row schedules its upload and starts VideoUploadService, and a second tap
 * pauses it. Upload all needs a sign-in and schedules only sessions whose metadata is already
 * uploaded. The context menu forces or resets an upload. Status-change broadcasts refresh a row's
 * progress and what tapping it says.
 */
package com.dalnevan.trackattack.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.Screens;
import com.dalnevan.trackattack.activity.MainActivity;
import com.dalnevan.trackattack.data.RaceMarkers;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.upload.DataUploadStatus;
import com.dalnevan.trackattack.data.upload.RM_RaceDataUpload;
import com.dalnevan.trackattack.services.VideoUploadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadFragmentTest {

	@Test
	public void savedSessionIsListedAndATapSchedulesOrPausesItsUpload() throws Exception {
		Screens.main();
		RM_Race race = Screens.session();
		LocalDataAccess.update(RM_RaceDataUpload.create(race), false); // queued as a save does
		// Screens.account gives a MainActivity for a fresh account whose name is kept unique with
		// the "upl" prefix.
		MainActivity main = Screens.account(Screens.unique("upl"));
		final UploadFragment upload = (UploadFragment) Screens.tab(main, MainActivity.MAIN_FRAGMENT_UPLOAD);
		Screens.settle();
		assertEquals(1, upload.getListAdapter().getCount());

		ListView list = upload.getListView();
		// Clearing the list of started services makes the next started service the one that the
		// tap caused.
		shadowOf(Screens.app()).clearStartedServices();
		list.performItemClick(null, 0, 0);
		assertTrue(LocalDataAccess.getRaceMarkers(race.getRaceID()).isSheduledForUpload());
		assertEquals(VideoUploadService.class.getName(), shadowOf(Screens.app()).getNextStartedService().getComponent().getClassName());
		// The same row tapped again toggles the scheduled upload off.
		list.performItemClick(null, 0, 0);
		assertFalse(LocalDataAccess.getRaceMarkers(race.getRaceID()).isSheduledForUpload());
		assertEquals(main.getString(R.string.msg_race_upload_paused), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uploadAllContextMenuAndLiveStatus() throws Exception {
		MainActivity main = Screens.main();
		RM_Race race = Screens.session(), other = Screens.session();
		RM_RaceDataUpload sent = RM_RaceDataUpload.create(race);
		sent.setLocalUploadStatus(DataUploadStatus.SessionMetadataUploaded); // metadata is on the server
		LocalDataAccess.update(sent, false);
		LocalDataAccess.update(RM_RaceDataUpload.create(other), false);
		Screens.tab(main, MainActivity.MAIN_FRAGMENT_UPLOAD);
		Screens.click(main, R.id.btn_upload_all); // signed out: off to the Profile tab
		assertEquals(MainActivity.MAIN_FRAGMENT_PROFILE, main.getSupportActionBar().getSelectedNavigationIndex());

		main = Screens.account(Screens.unique("upa"));
		UploadFragment upload = (UploadFragment) Screens.tab(main, MainActivity.MAIN_FRAGMENT_UPLOAD);
		Screens.settle();
		Screens.click(main, R.id.btn_upload_all);
		// Only the session whose metadata is already uploaded gets scheduled.
		assertTrue(LocalDataAccess.getRaceMarkers(race.getRaceID()).isSheduledForUpload());
		assertFalse(LocalDataAccess.getRaceMarkers(other.getRaceID()).isSheduledForUpload());
		// The toast reports the number of uploads scheduled, here 1.
		assertEquals(String.format(main.getString(R.string.msg_upload_all_result), 1), ShadowToast.getTextOfLatestToast());

		upload.onContextItemSelected(item(upload, R.id.menu_upload_force, other));
		// Forcing an upload needs confirmation, and the positive button gives it.
		Screens.press((AlertDialog) Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
		RaceMarkers markers = LocalDataAccess.getRaceMarkers(other.getRaceID());
		// A forced upload is both flagged as forced and scheduled.
		assertTrue(markers.isForceUpload() && markers.isSheduledForUpload());

		upload.onContextItemSelected(item(upload, R.id.menu_upload_reset, race));
		// A reset returns the upload status to NEW.
		assertEquals(DataUploadStatus.NEW, LocalDataAccess.getRaceDataUpload(race.getRaceID(), false).getLocalUploadStatus());
		assertEquals(main.getString(R.string.msg_race_upload_was_reset), ShadowToast.getTextOfLatestToast());

		// the video upload reports progress: the row shows it
		sent = LocalDataAccess.getRaceDataUpload(race.getRaceID(), false);
		sent.setLocalUploadStatus(DataUploadStatus.Started);
		sent.setPercentageComplete(42);
		LocalDataAccess.update(sent, false);
		// The broadcast names the race whose row must refresh from the stored upload record.
		main.sendBroadcast(new Intent(UploadFragment.BROADCAST_UPLOAD_STATUS_CHANGED).putExtra(UploadFragment.KEY_UPLOAD_RACE_ID, race.getRaceID()));
		Screens.idle();
		ListView list = upload.getListView();
		// getChildAt counts only visible rows, so the adapter position is shifted by the first
		// visible position.
		TextView status = (TextView) list.getChildAt(position(upload, race) - list.getFirstVisiblePosition()).findViewById(R.id.txt_storage);
		assertEquals("42%", status.getText().toString());

		// the upload finished: the row's tap knows it
		sent.setRaceDataUploadStatusID(RM_RaceDataUpload.RM_RaceDataUploadStatus_UploadComplete);
		LocalDataAccess.update(sent, false);
		main.sendBroadcast(new Intent(UploadFragment.BROADCAST_UPLOAD_STATUS_CHANGED).putExtra(UploadFragment.KEY_UPLOAD_RACE_ID, race.getRaceID()));
		Screens.idle();
		// With the upload complete, a tap reports that the session is already uploaded.
		list.performItemClick(null, position(upload, race), 0);
		assertEquals(main.getString(R.string.msg_race_is_uploaded), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Returns the adapter index of the row whose race ID equals the given race's.
	 */
	private static int position(UploadFragment upload, RM_Race race) {
		for (int i = 0; ; i++)
			if (((RM_RaceDataUpload) upload.getListAdapter().getItem(i)).getRaceID().equals(race.getRaceID()))
				return i;
	}

	/** The context menu item as the long-pressed row hands it over. */
	private static RoboMenuItem item(UploadFragment upload, int id, RM_Race race) {
		// Only the row position is filled in; the view is null and the id is 0.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position(upload, race), 0);
		// Overriding getMenuInfo passes the fragment the row position that a real long press would
		// supply.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}
}
