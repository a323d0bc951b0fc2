/*
 * Runs AzureGateway2 calls against a running server and checks each write by reading it back. It
 * covers account creation and login, upserts of tracks, races, laps and videos, nearby track
 * search, deletes, and leaderboard paging. Every test makes fresh ids with newId, so records left
 * on the same server by earlier runs do not collide. newRace builds a one-lap race for a given
 * track and user.
 */
package com.dalnevan.trackattack.data.azure;

import android.location.Location;

import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.NewAccountCumulativeData;
import com.dalnevan.trackattack.data.remote.RM_LeaderboardRecord;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.data.remote.RM_RaceVideo;
import com.dalnevan.trackattack.data.remote.RM_UserDetails;
import com.dalnevan.trackattack.data.remote.RM_UserSession;
import com.dalnevan.trackattack.data.remote.RM_Vehicle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The gateway against the server replacement (started by the build before the tests).
 */
@RunWith(RobolectricTestRunner.class)
public class AzureGateway2Test {

    private static String newId() {
        return UUID.randomUUID().toString();
    }

    @Test
    public void accountIsCreatedFoundAndLogsIn() {
        NewAccountCumulativeData nacd = new NewAccountCumulativeData();
        // The login is drv_ plus the first 8 characters of a random UUID, 12 characters in all, so
        // the checks below start from a login nobody has.
        String login = "drv_" + newId().substring(0, 8);
        nacd.setLogin(login);
        nacd.setEmail(login + "@mail.test");
        nacd.setFname("Ann");
        nacd.setLname("Lee");
        RM_UserDetails details = RM_UserDetails.create(nacd);

        // Before anything is written, neither the login nor the e-mail may be found.
        assertFalse(AzureGateway2.isLoginExist(login));
        assertNull(AzureGateway2.getUserDetailsByEmail(nacd.getEmail()));

        assertTrue(AzureGateway2.upsert(details));
        // The user details are stored before the login entry that points to their user id.
        assertTrue(AzureGateway2.createLoginEntry(login, "secret", details.getUserID()));

        assertTrue(AzureGateway2.isLoginExist(login));
        assertEquals(details.getUserID(), AzureGateway2.getUserDetailsByEmail(nacd.getEmail()).getUserID());
        // A second entry for the same login is refused, even with another password and user id.
        assertFalse(AzureGateway2.createLoginEntry(login, "other", newId()));
        // The driver tag comes back as the login itself, not as the second argument.
        assertEquals(login, AzureGateway2.grabDriverTagByUserID(details.getUserID(), "none"));

        RM_UserSession session = AzureGateway2.login(login, "secret");
        assertTrue(session.isSuccellful());
        assertEquals(details.getUserID(), session.getUserId());

        RM_UserSession refused = AzureGateway2.login(login, "wrong");
        assertFalse(refused.isSuccellful());
        // A failed login still returns its own session object, distinct from the shared EMPTY
        // session.
        assertNotSame(RM_UserSession.EMPTY, refused);
    }

    @Test
    public void upsertCreatesThenUpdates() {
        RM_RaceTrack track = RM_RaceTrack.createEmpty();
        track.setRaceTrackID(newId());
        track.setName("Loop A");
        track.setConfigurationID(1);
        track.setStartLatitude(47.606211);
        track.setStartLongitude(-122.332071);

        // Upsert must work for both the insert and the update. Reading back the name Loop B shows
        // the second call updated the same row rather than adding one.
        assertTrue(AzureGateway2.upsert(track));
        track.setName("Loop B");
        assertTrue(AzureGateway2.upsert(track));
        assertEquals("Loop B", AzureGateway2.getTrack(track.getRaceTrackID(), true).getName());

        // nearby search sends decimal bounds the server accepts and keeps what it finds locally
        LocalDataAccess.drop(track);
        // The local copy was dropped first, so the local lookup after the search succeeds only if
        // the search itself stored the track.
        Location near = new Location("gps");
        // This point is about 10 m north and 2 m west of the start set above: 0.000089° of
        // latitude and 0.000029° of longitude.
        near.setLatitude(47.6063);
        near.setLongitude(-122.3321);
        boolean found = false;
        for (RM_RaceTrack t : AzureGateway2.getNearbyTracks(near, 1))
            found |= track.getRaceTrackID().equals(t.getRaceTrackID());
        assertTrue(found);
        assertNotNull(LocalDataAccess.getTrack(track.getRaceTrackID()));

        RM_Race race = newRace(track.getRaceTrackID(), newId(), 65000);
        race.getVideos().add(RM_RaceVideo.create(race, 0));
        assertTrue(AzureGateway2.upsert(race));
        race.setName("Second name");
        race.getLaps().get(0).setDuration(64000);
        // The second upsert changes both the race name and the first lap's duration, so the race
        // row and its lap must both be updated, not duplicated.
        assertTrue(AzureGateway2.upsert(race));

        RM_Race stored = AzureGateway2.getRaceWithLaps(race.getRaceID());
        assertEquals("Second name", stored.getName());
        assertEquals(1, stored.getLaps().size());
        assertEquals(Integer.valueOf(64000), stored.getLaps().get(0).getDuration());
        assertEquals(1, stored.getVideos().size());
        // The stored video URL is the race id followed by _0.mp4, matching the index 0 passed to
        // RM_RaceVideo.create.
        assertEquals(race.getRaceID() + "_0.mp4", stored.getVideos().get(0).getVideoUrl());
    }

    @Test
    public void deletesReportTrueOnceNothingIsLeft() {
        // Deleting ids that were never stored still reports true, so a delete counts as done once
        // nothing is left.
        assertTrue(AzureGateway2.deleteVehicle(newId()));
        assertTrue(AzureGateway2.deleteLaps(newId()));

        String userId = newId();
        RM_Vehicle vehicle = new RM_Vehicle();
        vehicle.setVehicleID(newId());
        vehicle.setUserID(userId);
        vehicle.setMake("Mazda");
        assertTrue(AzureGateway2.upsert(vehicle));
        assertEquals("Mazda", AzureGateway2.getVehicle(userId).getMake());
        assertTrue(AzureGateway2.deleteVehicle(vehicle.getVehicleID()));
        assertNull(AzureGateway2.getVehicle(userId));

        RM_Race race = newRace(newId(), userId, 70000);
        assertTrue(AzureGateway2.upsert(race));
        assertTrue(AzureGateway2.deleteLaps(race.getRaceID()));
        // After deleteLaps the race itself remains with an empty lap list. Only deleteRaceForever
        // removes it, after which the lookup returns null.
        assertTrue(AzureGateway2.getRaceWithLaps(race.getRaceID()).getLaps().isEmpty());
        assertTrue(AzureGateway2.deleteRaceForever(userId, race.getRaceID()));
        assertNull(AzureGateway2.getRaceWithLaps(race.getRaceID()));
    }

    @Test
    public void leaderboardIsOrderedAndPaged() {
        String trackId = newId();
        // one best lap per driver, stored slowest first
        for (int i = 11; i >= 0; i--)
            assertTrue(AzureGateway2.upsert(newRace(trackId, newId(), 60000 + i * 1000)));

        List<RM_LeaderboardRecord> first = AzureGateway2.getLeaderboard(trackId, 0, true);
        // With twelve records and two left for the second page, these checks hold only for a page
        // size of 10. The first page then runs from 60000 to 69000 ms, fastest first.
        assertEquals(AzureGateway2.LEADERBOARD_PAGE_SIZE, first.size());
        for (int i = 0; i < first.size(); i++)
            assertEquals(60000 + i * 1000, first.get(i).getLapTime());

        // The second page starts at offset first.size(), so it holds the 11th and 12th fastest
        // laps.
        List<RM_LeaderboardRecord> next = AzureGateway2.getLeaderboard(trackId, first.size(), false);
        assertEquals(2, next.size());
        assertEquals(70000, next.get(0).getLapTime());
        assertEquals(71000, next.get(1).getLapTime());
    }

    /**
     * Builds an empty race for the given track and user with one lap of order 1 and the given
     * duration in milliseconds. The race and lap ids are random.
     */
    private static RM_Race newRace(String trackId, String userId, int lapMs) {
        RM_Race race = RM_Race.createEmpty();
        race.setRaceID(newId());
        race.setUserID(userId);
        race.setRaceTrackID(trackId);
        race.setName("Session");
        RM_RaceLap lap = RM_RaceLap.createEmpty();
        lap.setLapID(newId());
        lap.setRaceID(race.getRaceID());
        lap.setUserID(userId);
        lap.setOrder(1);
        lap.setDuration(lapMs);
        race.getLaps().add(lap);
        return race;
    }
}
