/*
 * Sends screen names to Google Analytics through one shared tracker, except in alpha builds.
 * startGASession creates the tracker from the app_tracker configuration and sendView sets its
 * page, so startGASession must run first.
 */
package com.dalnevan.trackattack.utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.dalnevan.trackattack.BuildConfig;
import com.dalnevan.trackattack.R;

public final class GAUtils {

    /**
     * Screen names meant for sendView. Each value is the same as its constant's name.
     */
    public static final String HomeScreen = "HomeScreen";
    public static final String LoadingScreen = "LoadingScreen";
    public static final String NewTrack = "NewTrack";
    public static final String NewTrackName = "NewTrackName";
    public static final String NewTrackMap = "NewTrackMap";
    public static final String SettingsScreen = "SettingsScreen";
    public static final String RecordScreen = "RecordScreen";
    public static final String TrackSelectScreen = "TrackSelectScreen";
    public static final String UploadScreen = "UploadScreen";
    public static final String DriverProfileScreen = "DriverProfileScreen";
    public static final String SavedTrackScreen = "SavedTrackScreen";
    public static final String SignInScreen = "SignInScreen";
    public static final String SignInAssistanceScreen = "SignInAssistanceScreen";
    public static final String NewAccountScreen = "NewAccountScreen";
    public static final String SessionScreen = "SessionScreen";
    public static final String LetsGoScreen = "LetsGoScreen";
    public static final String LapScreen = "LapScreen";
    public static final String DriverSetup = "DriverSetup";
    public static final String CarSetupScreen = "CarSetupScreen";
    public static final String HistoryScreen = "HistoryScreen";
    public static final String FBConfirmScreen = "FBConfirmScreen";

    /**
     * Stays null until startGASession runs on a non-alpha build.
     */
    private static Tracker TRACKER;

    private GAUtils() {

    }

    public static void startGASession(Context context) {
        // Alpha builds skip analytics entirely, which leaves TRACKER null.
        if (!BuildConfig.APP_BUILD_TYPE.isAlpha()) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            TRACKER = analytics.newTracker(R.xml.app_tracker);
        }
    }

    public static void sendView(String viewName) {
        if (!BuildConfig.APP_BUILD_TYPE.isAlpha()) {
            // If TRACKER is still null here, because sendView ran before startGASession, this line
            // throws NullPointerException.
            TRACKER.setPage(viewName);
        }
    }
}
