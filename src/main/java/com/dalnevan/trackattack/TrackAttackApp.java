/*
 * Application object that holds process-wide session state and runs startup. onCreate stores
 * itself in a static field returned by getInstance, so that accessor yields null until onCreate
 * has run. It then picks a Timber tree for the build channel, migrates and refreshes user data,
 * starts race sync and analytics, and in production reloads and initializes billing before opening
 * the local database. The remaining getters and setters share the selected race, track,
 * configurations, location store, recording mode and active GoPro camera between screens through
 * plain fields without locking.
 */
package com.dalnevan.trackattack;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.dalnevan.trackattack.data.TrackMode;
import com.dalnevan.trackattack.data.datastore.AbstractLocationStore;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.NewAccountCumulativeData;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.data.remote.RM_RaceTrackConfiguration;
import com.dalnevan.trackattack.data.remote.RM_ServerVersion;
import com.dalnevan.trackattack.data.upgrade.BillingGateway;
import com.dalnevan.trackattack.services.RefreshUserDataService;
import com.dalnevan.trackattack.services.UploadHelper;
import com.dalnevan.trackattack.utils.FileLogUtil;
import com.dalnevan.trackattack.utils.FlurryUtils;
import com.dalnevan.trackattack.utils.GAUtils;
import com.dalnevan.trackattack.utils.HockeyUtils;
import com.dalnevan.trackattack.utils.PreferenceStorage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class TrackAttackApp extends MultiDexApplication {
    /**
     * Timber tag for the upgrade-list and startup messages logged below.
     */
    public final static String LOG_TAG_UPGRADES = "upgrade";

    // Use this object as a locker if could be concurrent access to metadata
    // with upload to server
    public final static Object METADATA_UPLOAD_LOCKER = new Object();

    private static TrackAttackApp instance;

    private RM_Race selectedRace;

    private AbstractLocationStore selectedLocationsStore;

    /**
     * FUN_RUN until a caller sets another mode.
     */
    private TrackMode recordingMode = TrackMode.FUN_RUN;

    /**
     * DownloadManagerHook sets this to null when a download from this camera completes.
     */
    private String activeGoProGuid;

    /**
     * Passes the build's initial tier to the stored upgrade list's convertAppBuild; preferences
     * are read twice per call, once for the log line and once for the result.
     */
    public AppUpgradeLevel getAppBuildType() {
        Timber.tag(LOG_TAG_UPGRADES).i("Get app build type: " + PreferenceStorage.getUpgradeList(instance).toString());
        return PreferenceStorage.getUpgradeList(instance).convertAppBuild(BuildConfig.INITIAL_APP_TYPE);
    }

    public static TrackAttackApp getInstance() {
        return instance;
    }

    public RM_Race getSelectedRace() {
        return selectedRace;
    }

    public void setSelectedRace(RM_Race selectedRace) {
        this.selectedRace = selectedRace;
    }

    public AbstractLocationStore getSelectedLocations() {
        return selectedLocationsStore;
    }

    public void setSelectedLocations(AbstractLocationStore selectedLocations) {
        this.selectedLocationsStore = selectedLocations;
    }

    public TrackMode getRecordingMode() {
        return recordingMode;
    }

    public void setRecordingMode(TrackMode recordingMode) {
        this.recordingMode = recordingMode;
    }

    public String getActiveGoProGuid() {
        return activeGoProGuid;
    }

    public void setActiveGoProGuid(String activeGoProGuid) {
        this.activeGoProGuid = activeGoProGuid;
    }

    @Override
    public void attachBaseContext(Context ctx) {
        MultiDex.install(ctx);
        super.attachBaseContext(ctx);
    }

    public RM_RaceTrackConfiguration getSelectedTrackType() {
        return selectedTrackType;
    }

    public void setSelectedTrackType(RM_RaceTrackConfiguration selectedTrackType) {
        this.selectedTrackType = selectedTrackType;
    }

    private RM_RaceTrackConfiguration selectedTrackType;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before anything else because the steps below, including the preference reads
        // that pass instance, depend on it.
        instance = this;

        HockeyUtils.enableCrashCollection(this);

        // Alpha logs to logcat, beta also appends each line to a file, and any other channel,
        // production included, plants a tree that drops every message.
        switch (BuildConfig.APP_BUILD_TYPE) {
            case ALPHA:
                Timber.plant(new AlphaTree());
                break;
            case BETA:
                Timber.plant(new BetaTree());
                break;
            default:
                Timber.plant(new ReleaseTree());
                break;
        }

        //user data cache migration from legacy format
        UserDataCache.migrateFromLegacy(this);

        //using logged-in cache, we can attempt to sync data
        if (UserDataCache.isLoggedIn(this)) {
            // The refresh runs only with a cached login, which is why the legacy migration has to
            // finish first.
            RefreshUserDataService.start(this);
        }

        //attempt to sync data with the server
        UploadHelper.runRaceSync(this);

        FacebookSdk.sdkInitialize(getApplicationContext());

        Timber.tag(LOG_TAG_UPGRADES).i(" == STARTED == \n" + getDeviceName());

        Timber.tag(LOG_TAG_UPGRADES).i("onCreate: " + PreferenceStorage.getUpgradeList(instance).toString());
        FlurryUtils.initAgent(this);
        GAUtils.startGASession(this);

        // Only production builds touch billing: fastReload runs before init, and the log line
        // between them shows the upgrade list after the fast reload.
        if (BuildConfig.APP_BUILD_TYPE.isProduction()) {
            BillingGateway.fastReload(this);
            Timber.tag(LOG_TAG_UPGRADES).i("onCreate-after fastload: " + PreferenceStorage.getUpgradeList(instance).toString());
            BillingGateway.init(this);
        }

        LocalDataAccess.initDB(instance);

        // Cancels the notification with id 3482; any failure is only logged, so startup continues.
        try {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(3482);
        } catch (Exception e) {
            Timber.e(e, "tray cleanup failed");
        }
    }

    /**
     * Tests FLAG_EXTERNAL_STORAGE in this package's own ApplicationInfo, returning false if the
     * package lookup fails.
     */
    public boolean isInstalledOnSdCard() {
        boolean isMounted;

        final PackageManager pm = getPackageManager();
        try {
            final PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            final ApplicationInfo ai = pi.applicationInfo;
            isMounted = (ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        } catch (final PackageManager.NameNotFoundException nfe) {
            isMounted = false;
        }

        return isMounted;
    }

    /**
     * Discards every log call, so the channels that plant it emit nothing through Timber.
     */
    @SuppressWarnings("SameParameterValue")
    private static class ReleaseTree extends Timber.Tree {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            //dont log anything on release build
        }
    }

    /**
     * Prefixes each message with the current Date and the tag, appends it to the log file, then
     * logs to logcat as DebugTree does; with a throwable and tag "upgrade" the line reads "<date>
     * [upgrade] ECXEPTION: <message>", followed by the throwable on a new line.
     */
    private static class BetaTree extends Timber.DebugTree {
        final String LOG_FORMAT = "%s [%s] %s";
        final String LOG_FORMAT_TROWABLE = "%s [%s] ECXEPTION: %s\n%s";

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            String mes;
            if (t == null) {
                mes = String.format(Locale.US, LOG_FORMAT, new Date(), tag, message);
            } else {
                mes = String.format(Locale.US, LOG_FORMAT_TROWABLE, new Date(), tag, message, t);
            }
            FileLogUtil.INSTANCE.appendLog(mes);//log to file
            super.log(priority, tag, message, t);
        }
    }

    /**
     * Plain debug tree that logs to logcat only, with no file copy.
     */
    private static class AlphaTree extends Timber.DebugTree {
    }

    /**
     * Release 9, manufacturer "Maker" and model "X1" give "Android 9 Maker X1"; a model "Maker X1"
     * starts with the manufacturer, so it is left out, giving "Android 9 Maker". The prefix test
     * is case-sensitive.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        StringBuilder bld = new StringBuilder();
        bld.append("Android ").append(Build.VERSION.RELEASE);
        bld.append(" ").append(manufacturer);
        if (!model.startsWith(manufacturer))
            bld.append(" ").append(model);
        return bld.toString();
    }

    /**
     * Reads versionName from the package manager, falling back to "UNKNOWN" if this package cannot
     * be found.
     */
    public String getVersionName() {
        String s;

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            s = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            s = "UNKNOWN";
        }

        return s;
    }

    public String getDeviceAndAppVersionName() {
        // Joins the two, for example "Android 9 Maker X1, App <version>".
        return String.format("%s, App %s", getDeviceName(), getVersionName());
    }

    /**
     * Starts empty rather than null; the getter returns the stored list itself, so callers share
     * one instance.
     */
    private List<RM_RaceTrackConfiguration> raceConfigs = new ArrayList<>();

    public List<RM_RaceTrackConfiguration> getRaceConfigs() {
        return raceConfigs;
    }

    public void setRaceConfigs(List<RM_RaceTrackConfiguration> raceConfigs) {
        this.raceConfigs = raceConfigs;
    }

    /**
     * Starts at RM_ServerVersion.ZERO, so readers never see null before a setter runs.
     */
    private RM_ServerVersion serverVersion = RM_ServerVersion.ZERO;

    public RM_ServerVersion getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(RM_ServerVersion serverVersion) {
        this.serverVersion = serverVersion;
    }

    private RM_RaceTrack selectedRm_RaceTrack;

    public RM_RaceTrack getSelectedRm_RaceTrack() {
        return selectedRm_RaceTrack;
    }

    public void setSelectedRm_RaceTrack(RM_RaceTrack selectedRm_RaceTrack) {
        this.selectedRm_RaceTrack = selectedRm_RaceTrack;
    }

    private NewAccountCumulativeData accountCumulativeData;

    public NewAccountCumulativeData getAccountCumulativeData() {
        return accountCumulativeData;
    }

    public void setAccountCumulativeData(NewAccountCumulativeData accountCumulativeData) {
        this.accountCumulativeData = accountCumulativeData;
    }

    /**
     * Kept on the application object so it is reachable across screens; null until a setter stores
     * one.
     */
    private AsyncTask<?, ?, ?> cacheAllTracksAsyncTask;

    public AsyncTask<?, ?, ?> getCacheAllTracksAsyncTask() {
        return cacheAllTracksAsyncTask;
    }

    public void setCacheAllTracksAsyncTask(AsyncTask<?, ?, ?> cacheAllTracksAsyncTask) {
        this.cacheAllTracksAsyncTask = cacheAllTracksAsyncTask;
    }

    /**
     * Held only in memory, so it returns to false on every new process.
     */
    private boolean isStartTipShown = false;

    public boolean isStartTipShown() {
        return isStartTipShown;
    }

    public void setStartTipShown(boolean startTipShown) {
        isStartTipShown = startTipShown;
    }
}
