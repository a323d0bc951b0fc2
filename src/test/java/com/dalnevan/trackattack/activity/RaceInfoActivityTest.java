package com.dalnevan.trackattack.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.LinearLayout;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.Screens;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.RM_Race;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RaceInfoActivityTest {

	@Test
	public void sessionShowsItsLapsAndIsFavouredRecalculatedExportedAndUploaded() throws Exception {
		Screens.main();
		MainActivity main = Screens.account(Screens.unique("rio"));
		RM_Race race = Screens.session();
		main.onRaceSelected(race);
		RaceInfoActivity info = (RaceInfoActivity) Screens.openNext();
		Screens.settle();
		int laps = race.getLaps().size();
		assertTrue(laps >= 2);
		assertEquals(laps + 1, ((LinearLayout) info.findViewById(R.id.tbl_laps)).getChildCount()); // header + laps

		shadowOf(info).clickMenuItem(R.id.menu_fav);
		assertTrue(LocalDataAccess.isFavorite(race.getRaceID()));

		Screens.click(info, R.id.btn_recalculate_laps);
		Screens.settle();
		Dialog recalc = Screens.dialog();
		recalc.findViewById(R.id.btn_accept).performClick();
		assertFalse(LocalDataAccess.getRacesToSyncLaps().isEmpty());
		laps = LocalDataAccess.getRace(race.getRaceID()).getLaps().size();
		assertEquals(laps + 1, ((LinearLayout) info.findViewById(R.id.tbl_laps)).getChildCount());

		shadowOf(info).clickMenuItem(R.id.menu_csv_export);
		Screens.settle();
		String toast = ShadowToast.getTextOfLatestToast();
		File csv = new File(toast.substring(info.getString(R.string.msg_csv_saved).length()).trim());
		assertTrue(toast, csv.length() > 0);

		shadowOf(info).clickMenuItem(R.id.menu_upload);
		Screens.settle();
		assertTrue(LocalDataAccess.getRaceMarkers(race.getRaceID()).isSheduledForUpload());
		RM_Race onServer = AzureGateway2.getRaceWithLaps(race.getRaceID());
		assertNotNull(onServer);
		assertEquals(laps, onServer.getLaps().size());
	}
}
