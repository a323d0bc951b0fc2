/*
 * Walks the create-track flow from the main screen, placing a start line at a set location, naming
 * the track on the save screen and saving it. It then reads the app's selected track and fetches
 * that track by ID from the server gateway to check the stored name and start latitude.
 */
package com.dalnevan.trackattack.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.Screens;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.data.remote.RM_RaceTrackConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreateTrackActivityTest {

	@Test
	public void startLinePlacedOnTheMapIsNamedAndSavedToTheServer() throws Exception {
		Screens.main();
		// The location is set before the create screen opens, so the start line is placed there;
		// the latitude is checked at the end within 0.01.
		Screens.locateAt(45.5, -122.6);
		Screens.app().setSelectedTrackType(RM_RaceTrackConfiguration.ROAD_COURSE_HARDCODED);
		CreateTrackActivity create = Screens.open(CreateTrackActivity.class, null);
		Screens.click(create, R.id.btn_start_lap);
		Screens.click(create, R.id.btn_next);

		// The save screen is the activity that the Next click started.
		SaveTrackActivity save = (SaveTrackActivity) Screens.openNext();
		((EditText) save.findViewById(R.id.ed_track)).setText("Test Park");
		Screens.click(save, R.id.btn_save);
		// Lets the save finish before the server is queried.
		Screens.settle();

		RM_RaceTrack track = Screens.app().getSelectedRm_RaceTrack();
		assertNotNull(track);
		// Read back from the server by ID rather than from the app's own copy, so the check covers
		// the upload.
		RM_RaceTrack onServer = AzureGateway2.getTrack(track.getRaceTrackID());
		assertEquals("Test Park", onServer.getName());
		assertEquals(45.5, onServer.getStartLatitude(), 0.01);
	}
}
