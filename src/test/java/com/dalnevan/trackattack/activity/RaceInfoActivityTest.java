/*
 * Drives the race details screen end to end through Robolectric: a session is opened from
 * MainActivity.onRaceSelected, then each menu item or button is exercised and checked against
 * LocalDataAccess, files on disk, toasts, logs, started intents or AzureGateway2. The first test
 * runs with an account and covers laps, favourite, recalculation, CSV export and a completed
 * upload. The second runs signed out and covers the deferred upload, manual video sync, sharing
 * and data removal. Each step after opening works on the session state left by the step before it.
 */
package com.dalnevan.trackattack.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.Screens;
import com.dalnevan.trackattack.data.FileDataAccess;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.RM_Race;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RaceInfoActivityTest {

	@Test
	public void sessionShowsItsLapsAndIsFavouredRecalculatedExportedAndUploaded() throws Exception {
		Screens.main();
		// Signing in with a fresh login before choosing the session is what lets the later upload
		// reach the server instead of only being scheduled.
		MainActivity main = Screens.account(Screens.unique("rio"));
		RM_Race race = Screens.session();
		main.onRaceSelected(race);
		RaceInfoActivity info = (RaceInfoActivity) Screens.openNext();
		Screens.settle();
		int laps = race.getLaps().size();
		// At least two laps are required so the table and the recalculation have more than a
		// single row to work with.
		assertTrue(laps >= 2);
		assertEquals(laps + 1, ((LinearLayout) info.findViewById(R.id.tbl_laps)).getChildCount()); // header + laps

		shadowOf(info).clickMenuItem(R.id.menu_fav);
		assertTrue(LocalDataAccess.isFavorite(race.getRaceID()));

		Screens.click(info, R.id.btn_recalculate_laps);
		Screens.settle();
		Dialog recalc = Screens.dialog();
		recalc.findViewById(R.id.btn_accept).performClick();
		// Accepting the dialog must queue the race for lap sync. The lap count is then reread from
		// storage because recalculation may change it, and the table must be rebuilt to that new
		// count plus its header.
		assertFalse(LocalDataAccess.getRacesToSyncLaps().isEmpty());
		laps = LocalDataAccess.getRace(race.getRaceID()).getLaps().size();
		assertEquals(laps + 1, ((LinearLayout) info.findViewById(R.id.tbl_laps)).getChildCount());

		shadowOf(info).clickMenuItem(R.id.menu_csv_export);
		Screens.settle();
		String toast = ShadowToast.getTextOfLatestToast();
		// The toast is the msg_csv_saved text followed by the path, so cutting off that prefix's
		// length and trimming leaves the file path. The toast itself is the assertion message, so
		// a failure shows what was reported.
		File csv = new File(toast.substring(info.getString(R.string.msg_csv_saved).length()).trim());
		assertTrue(toast, csv.length() > 0);

		shadowOf(info).clickMenuItem(R.id.menu_upload);
		Screens.settle();
		assertTrue(LocalDataAccess.getRaceMarkers(race.getRaceID()).isSheduledForUpload());
		RM_Race onServer = AzureGateway2.getRaceWithLaps(race.getRaceID());
		assertNotNull(onServer);
		// laps now holds the recalculated count, so this checks that the server copy has the laps
		// as they stood after recalculation.
		assertEquals(laps, onServer.getLaps().size());
	}

	@Test
	public void signedOutSessionIsSyncedSharedPostedAndItsDataRemoved() throws Exception {
		MainActivity main = Screens.main();
		RM_Race race = Screens.session();
		main.onRaceSelected(race);
		RaceInfoActivity info = (RaceInfoActivity) Screens.openNext();
		Screens.settle();

		// signed out the upload stays scheduled for later; the dialog says why and can be closed
		shadowOf(info).clickMenuItem(R.id.menu_upload);
		Screens.settle();
		assertTrue(LocalDataAccess.getRaceMarkers(race.getRaceID()).isSheduledForUpload());
		Dialog upload = Screens.dialog();
		assertTrue(Screens.text(upload.getWindow().getDecorView()).contains(info.getString(R.string.msg_upload_md_not_logged_in)));
		upload.onBackPressed();
		assertFalse(upload.isShowing());

		// Both ends of the session are captured so the check can show that the sync shifts the
		// whole window by the same amount, leaving its length unchanged.
		long started = race.getStartedOn().getTime(), completed = race.getCompletedOn().getTime();
		Screens.click(info, R.id.btn_video_manual_sync);
		Dialog sync = Screens.dialog();
		((SeekBar) sync.findViewById(R.id.seek_delay)).setProgress(768); // +5 s
		sync.findViewById(R.id.btn_accept).performClick();
		RM_Race saved = LocalDataAccess.getRace(race.getRaceID());
		assertEquals(started + 5000, saved.getStartedOn().getTime());
		assertEquals(completed + 5000, saved.getCompletedOn().getTime());

		shadowOf(info).clickMenuItem(R.id.menu_share);
		Intent share = Screens.nextActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(race.getRaceID()));

		shadowOf(info).clickMenuItem(R.id.menu_fb);
		// The share request is observed only through the first log entry under the ShareDialog
		// tag, which must carry the race id as a raceid= parameter.
		assertTrue(ShadowLog.getLogsForTag("ShareDialog").get(0).msg.contains("raceid=" + race.getRaceID()));

		shadowOf(info).clickMenuItem(R.id.menu_race_data_remove); // unsent data: asks first
		Screens.press((AlertDialog) Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
		// Removal must do three things together: clear the pending upload record, delete
		// GPSRecords.txt from the race folder, and mark the race's markers for deletion.
		assertNull(LocalDataAccess.getRaceDataUpload(race.getRaceID()));
		assertFalse(new File(FileDataAccess.getRaceFolder(race), "GPSRecords.txt").exists());
		assertTrue(LocalDataAccess.getRaceMarkers(race.getRaceID()).isSheduledForDeletion());
	}
}
