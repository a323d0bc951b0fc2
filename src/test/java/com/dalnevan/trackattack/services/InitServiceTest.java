/*
 * Checks one start-up run of InitService. Its static completed flag is reset, the service is
 * created and started, and every looper is idled. After that the app must hold a server version
 * and race configurations, the local store the same number of configurations, and more than three
 * cached tracks including a known seeded one. The service must also report itself done.
 */
package com.dalnevan.trackattack.services;

import android.content.Intent;
import android.os.Looper;

import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InitServiceTest {

    @Test
    public void startUpGivesConfigurationsServerVersionAndTrackSeed() {
        // A fresh process: no earlier test's run counts as done.
        ReflectionHelpers.setStaticField(InitService.class, "initCompleted", false);
        // No tracks are cached before the service runs.
        assertEquals(0, LocalDataAccess.getCachedTracksCount());

        Robolectric.buildService(InitService.class, new Intent()).create().startCommand(0, 1);
        // Every looper is idled, not only the main one, so that work posted to the others also
        // runs before the checks.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }

        TrackAttackApp app = TrackAttackApp.getInstance();
        assertEquals("1.3.25", app.getServerVersion().toString());
        assertFalse(app.getRaceConfigs().isEmpty());
        assertEquals(app.getRaceConfigs().size(), LocalDataAccess.getTrackConfigs().size());
        assertTrue(LocalDataAccess.getCachedTracksCount() > 3);
        // One known seeded track must be found by its ID and have a name.
        RM_RaceTrack seeded = LocalDataAccess.getTrack("5255203c-3f41-1fa2-ea2c-25a735f721c8");
        assertNotNull(seeded);
        assertFalse(seeded.getName().isEmpty());
        assertTrue(InitService.isInitCompleted());
    }
}
