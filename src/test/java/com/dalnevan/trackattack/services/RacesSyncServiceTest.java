/*
 * Checks that the races sync service copies the signed-in user's races from the server into the
 * local database, and that a race older than the newest known one is not fetched. Each test caches
 * a session in UserDataCache and writes races to the server through AzureGateway2. It then runs
 * the service and checks the result through LocalDataAccess. The @After method clears the cached
 * user details after every test.
 */
package com.dalnevan.trackattack.services;

import android.content.Intent;
import android.os.Looper;

import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.data.remote.RM_UserSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RacesSyncServiceTest {

    @After
    public void signOut() {
        // Clearing here means a session saved by one test does not remain cached for the next
        // test.
        UserDataCache.clearUserDetails(TrackAttackApp.getInstance());
    }

    /**
     * Builds a race for the cached user that starts at startedOn (epoch ms) and has `laps` laps,
     * numbered from 1 and each lasting 61000 ms; with laps = 0 the race has none. Each lap takes
     * its race and user ids from the race, so the laps belong to the race that is upserted.
     */
    private static RM_Race remoteRace(long startedOn, int laps) {
        RM_Race race = RM_Race.create(null, TrackAttackApp.getInstance());
        race.setStartedOn(new Date(startedOn));
        for (int i = 1; i <= laps; i++) {
            RM_RaceLap lap = RM_RaceLap.createEmpty();
            lap.setLapID(UUID.randomUUID().toString());
            lap.setRaceID(race.getRaceID());
            lap.setUserID(race.getUserID());
            lap.setOrder(i);
            lap.setDuration(61000);
            race.getLaps().add(lap);
        }
        // A failed server write fails the test here, instead of showing up later as a race missing
        // locally.
        assertTrue(AzureGateway2.upsert(race));
        return race;
    }

    private static void sync() {
        // Starts the service with flags 0 and start id 1, then idles each looper so that work the
        // service posted runs before the assertions read the database.
        Robolectric.buildService(RacesSyncService.class, new Intent()).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    @Test
    public void pagesTheUsersRacesAndStopsAtAKnownOne() {
        RM_UserSession session = new RM_UserSession();
        session.setUserId(UUID.randomUUID().toString());
        session.setSessionId(UUID.randomUUID().toString());
        // The session is valid for one hour (3600000 ms) from now.
        session.setValidTo(System.currentTimeMillis() + 3600000L);
        UserDataCache.saveSession(session, TrackAttackApp.getInstance());

        // The two start times are 600000 ms apart, so `newer` is the newest race on the server.
        // The race added later starts before both of them.
        RM_Race older = remoteRace(1700000000000L, 0);
        RM_Race newer = remoteRace(1700000600000L, 2);
        sync();
        // The race without laps is checked through its markers' arrived-from-server flag, and the
        // two-lap race by the number of laps stored locally.
        assertTrue(LocalDataAccess.getRaceMarkers(older.getRaceID()).isArrivedFromServer());
        assertEquals(2, LocalDataAccess.getRace(newer.getRaceID()).getLaps().size());

        // The newest race is known now, so an older one added later is not fetched.
        RM_Race oldest = remoteRace(1690000000000L, 0);
        // This second run finds `newer` already stored, and the test expects nothing older than it
        // to be fetched.
        sync();
        assertFalse(LocalDataAccess.hasRace(oldest));
    }
}
