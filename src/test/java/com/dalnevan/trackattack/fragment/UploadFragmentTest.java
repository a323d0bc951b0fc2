package com.dalnevan.trackattack.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.Screens;
import com.dalnevan.trackattack.activity.MainActivity;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.upload.RM_RaceDataUpload;
import com.dalnevan.trackattack.services.VideoUploadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadFragmentTest {

	@Test
	public void savedSessionIsListedAndATapSchedulesOrPausesItsUpload() throws Exception {
		Screens.main();
		RM_Race race = Screens.session();
		LocalDataAccess.update(RM_RaceDataUpload.create(race), false); // queued as a save does
		MainActivity main = Screens.account(Screens.unique("upl"));
		final UploadFragment upload = (UploadFragment) Screens.tab(main, MainActivity.MAIN_FRAGMENT_UPLOAD);
		Screens.settle();
		assertEquals(1, upload.getListAdapter().getCount());

		ListView list = upload.getListView();
		shadowOf(Screens.app()).clearStartedServices();
		list.performItemClick(null, 0, 0);
		assertTrue(LocalDataAccess.getRaceMarkers(race.getRaceID()).isSheduledForUpload());
		assertEquals(VideoUploadService.class.getName(), shadowOf(Screens.app()).getNextStartedService().getComponent().getClassName());
		list.performItemClick(null, 0, 0);
		assertFalse(LocalDataAccess.getRaceMarkers(race.getRaceID()).isSheduledForUpload());
		assertEquals(main.getString(R.string.msg_race_upload_paused), ShadowToast.getTextOfLatestToast());
	}
}
