/*
 * Sends analytics events, plus session start and end calls, through FlurryAgent. initAgent sets
 * the agent up, and start and stop bracket a session for each activity. Race events look up the
 * selected track's configuration in LocalDataAccess by configuration ID and report FUNRUN when no
 * track is given. Every event carries its parameters as a map of strings.
 */
package com.dalnevan.trackattack.utils;

import android.app.Activity;
import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.data.remote.RM_RaceTrackConfiguration;
import com.dalnevan.trackattack.recording.RaceViewType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class FlurryUtils {

    /**
     * Event names passed to FlurryAgent.logEvent.
     */
    private static final String RACE_STARTED = "RACE_STARTED";
    private static final String RACE_SAVED = "RACE_SAVED";
    private static final String RECORDING_SCREEN_OPEN = "RECORDING_SCREEN_OPEN";
    private static final String EXTERNAL_DIRS = "external dirs";

    /**
     * Turns off the agent's own logging and initializes it. This must run before start opens a
     * session.
     */
    public static void initAgent(Context ctx) {
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(ctx, "FLURRY_API_KEY");
    }

    /**
     * Pair each start with a stop for the same activity so that sessions get closed.
     */
    public static void start(Activity activity) {
        FlurryAgent.onStartSession(activity);
    }

    /**
     * Logs two directory counts as strings under the keys legacy and current. For example, 1 and 2
     * become "1" and "2".
     */
    public static void externalDirs(int dirsLegacy, int dirsCurrent){
        Map<String, String> params = new HashMap<String, String>();
        params.put("legacy", String.valueOf(dirsLegacy));
        params.put("current", String.valueOf(dirsCurrent));
        FlurryAgent.logEvent(EXTERNAL_DIRS, params);
    }

    public static void stop(Activity activity) {
        FlurryAgent.onEndSession(activity);
    }

    /**
     * Logs the start of a race with the track configuration attempted by the driver.
     *
     * @param selectedTrack null for FunRun, otherwise selected track
     * @param timing race view type
     * @param vc video recording on or off
     * @param gps name of the gps source
     */
    public static void raceStarted(RM_RaceTrack selectedTrack,
                                   RaceViewType timing,
                                   boolean vc, String gps) {
        Map<String, String> params = new HashMap<String, String>();
        RM_RaceTrackConfiguration raceConfig = null;
        // Uses the first configuration whose ID equals the track's configuration ID. If none
        // matches, raceConfig stays null.
        if (selectedTrack != null) {
            List<RM_RaceTrackConfiguration> configs = LocalDataAccess.getTrackConfigs();
            for (RM_RaceTrackConfiguration c : configs){
                if (selectedTrack.getConfigurationID() == c.getConfigurationID()) {
                    raceConfig = c;
                    break;
                }
            }
        }
        params.put("trackid", selectedTrack == null ? "FUNRUN" : selectedTrack.getRaceTrackID());
        // type falls back to FUNRUN when there is no track or no matching configuration, so a real
        // track id can appear paired with FUNRUN.
        params.put("type", raceConfig == null ? "FUNRUN" : raceConfig.getConfiguration());
        params.put("video", vc ? "ON" : "OFF");
        // timing must be non-null, because toString is called on it.
        params.put("race_view", timing.toString());
        params.put("gps_name", gps);
        FlurryAgent.logEvent(RACE_STARTED, params);
    }

    /**
     * Uses the same configuration lookup as raceStarted but logs only the track id and type.
     */
    public static void raceSaved(RM_RaceTrack selectedTrack) {
        Map<String, String> params = new HashMap<String, String>();
        RM_RaceTrackConfiguration raceConfig = null;
        if (selectedTrack != null) {
            List<RM_RaceTrackConfiguration> configs = LocalDataAccess.getTrackConfigs();
            for (RM_RaceTrackConfiguration c : configs){
                if (selectedTrack.getConfigurationID() == c.getConfigurationID()) {
                    raceConfig = c;
                    break;
                }
            }
        }
        params.put("trackid", selectedTrack == null ? "FUNRUN" : selectedTrack.getRaceTrackID());
        params.put("type", raceConfig == null ? "FUNRUN" : raceConfig.getConfiguration());
        FlurryAgent.logEvent(RACE_SAVED, params);
    }

    /**
     * Passed to recordingScreenOpened and sent by enum name as the source parameter.
     */
    public enum RaceStartSource {
        DRIVE_SCREEN,
        TILE,
        TRACK_PROFILE
    }

    public static void recordingScreenOpened(RaceStartSource src) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("source", src.toString());
        FlurryAgent.logEvent(RECORDING_SCREEN_OPEN, params);
    }

    /**
     * Groups enum values for race-start options: timing, autostart, camera and GPS source.
     */
    public static class RaceStartedParams {

        public enum Timing {
            NORMAL,
            PREDICTIVE
        }

        public enum Autostart{
            OFF,
            ON
        }

        public enum Camera{
            OFF,
            BACK,
            FRONT
        }

        public enum GPS {
            INTERNAL,
            BT
        }
    }

    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private FlurryUtils() {
        throw new AssertionError("This should never be called");
    }
}
