package com.dalnevan.trackattack.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.CamcorderProfile;
import android.preference.PreferenceManager;

import com.android.billing.util.Purchase;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.data.upgrade.UpgradePack;
import com.dalnevan.trackattack.data.upgrade.UpgradesList;
import com.dalnevan.trackattack.recording.RaceViewType;
import com.dalnevan.trackattack.recording.SoundAlarmMode;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is responsible to provide utility methods for dealing with shared preferences.
 */
public final class PreferenceStorage {

    /**
     * File name of the secondary preferences. Renaming it, or any of the key strings below, makes
     * previously stored values unreachable.
     */
    public static final String ADDITIONAL_PREFS = "additional_prefs3";

    private static final String KEY_TOS_DISPLAYED = "t";

    private static final String KEY_SHOW_GOPRO_NOT_CONNECTED_WARNING = "gopro_not_connected";
    private static final String KEY_TRIAL_SESSION_STARTS = "trs";

    private static final String KEY_SDCARD_WARN_DISPLAYED = "sdcwd";

    private static final String KEY_PURCHASE_PREFFIX_ITEMTYPE = "itemtype_";

    private static final String KEY_PURCHASE_PREFFIX_JSON = "json_";

    private static final String KEY_PURCHASE_PREFFIX_SIG = "sig_";

    private static final String KEY_PT_ENABLED = "crd_pte";

    private static final String KEY_SOUND_ALARM_MODE = "sound_alarm_mode";

    private static final String KEY_RACE_VIEW_TYPE = "rvt";
    private static final String KEY_CSV_SEPARATOR = "csv";

    private static final String KEY_USED_GPS_SET = "used_gps_set";

    private static final String KEY_CRITICAL_DATA_LAST_UPDATE = "cdlu";

    private static final String KEY_RACES_RECREATED = "races_recreated";

    /**
     * This method allows to know, if races recreation is needed (old races may be not valid
     * anymore).
     *
     * @param ctx Run context.
     * @return True if migration done.
     */
    public static boolean areRacesPorted(final Context ctx) {
        // An unset key reads as true, so an installation that never called onRacesPorted is
        // treated as already ported.
        final SharedPreferences sPrefs = ctx.getSharedPreferences(ADDITIONAL_PREFS,
                Context.MODE_PRIVATE);
        return sPrefs.getBoolean(KEY_RACES_RECREATED, true);
    }

    /**
     * Call when races are recreated.
     *
     * @param ctx Run context.
     */
    public static void onRacesPorted(final Context ctx) {
        final SharedPreferences sPrefs = ctx.getSharedPreferences(ADDITIONAL_PREFS,
                Context.MODE_PRIVATE);
        sPrefs.edit().putBoolean(KEY_RACES_RECREATED, true).apply();
    }

    private PreferenceStorage() {
    }

    /**
     * Allows to check if need to show GoPro not connected warning.
     *
     * @param ctx Run context.
     * @return True if need to show warning.
     */
    public static boolean getGoProNotConnected(final Context ctx) {
        final SharedPreferences sPrefs = ctx.getSharedPreferences(ADDITIONAL_PREFS,
                Context.MODE_PRIVATE);
        // True here means the warning should be shown, and an unset key also reads as true.
        return sPrefs.getBoolean(KEY_SHOW_GOPRO_NOT_CONNECTED_WARNING, true);
    }

    /**
     * Enable this to show gopro not coonected warning on recording recording view.
     *
     * @param ctx Run context.
     */
    public static void showGoProNotConnected(final Context ctx) {
        final SharedPreferences sPrefs = ctx.getSharedPreferences(ADDITIONAL_PREFS,
                Context.MODE_PRIVATE);
        sPrefs.edit().putBoolean(KEY_SHOW_GOPRO_NOT_CONNECTED_WARNING, true).apply();
    }

    /**
     * Removes need to display GoPro not connected warning on the recording view.
     *
     * @param ctx Run context.
     */
    public static void removeGoProNotConnected(final Context ctx) {
        final SharedPreferences sPrefs = ctx.getSharedPreferences(ADDITIONAL_PREFS,
                Context.MODE_PRIVATE);
        sPrefs.edit().putBoolean(KEY_SHOW_GOPRO_NOT_CONNECTED_WARNING, false).apply();
    }

    /**
     * This method will return true, if Tos was already displayed.
     *
     * @param ctx Context.
     * @return True if displayed.
     */
    public static boolean isTosDisplayed(final Context ctx) {
        return ctx
                .getSharedPreferences(ADDITIONAL_PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_TOS_DISPLAYED, false);
    }

    /**
     * This method allows to confirm, that Tos was displayed.
     *
     * @param ctx Context.
     */
    public static void setTosDisplayed(final Context ctx) {
        final SharedPreferences sPrefs = ctx.getSharedPreferences(ADDITIONAL_PREFS,
                Context.MODE_PRIVATE);
        sPrefs.edit().putBoolean(KEY_TOS_DISPLAYED, true).apply();
    }

    /**
     * This method will return true, if SD card warning was already displayed.
     *
     * @param ctx Context.
     * @return True if displayed.
     */
    public static boolean isSDCardWarnDisplayed(final Context ctx) {
        return ctx
                .getSharedPreferences(ADDITIONAL_PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_SDCARD_WARN_DISPLAYED, false);
    }

    /**
     * This method allows to confirm, that SD card warning was displayed.
     *
     * @param ctx Context.
     */
    public static void setSDCardWarnDisplayed(final Context ctx) {
        final SharedPreferences sPrefs = ctx.getSharedPreferences(ADDITIONAL_PREFS,
                Context.MODE_PRIVATE);
        sPrefs.edit().putBoolean(KEY_SDCARD_WARN_DISPLAYED, true).apply();
    }

    // Keys stored in the default shared preferences
    private static final String PREF_SESSION_AUTOSAVE = "pref_session_autosave_key";
    private static final String PREF_METRIC_IMPERIAL_KEY = "pref_metric_imperial_key";
    private static final String PREF_VIDEO_QUALITY_KEY = "pref_video_quality_key";
    private static final String PREF_AUTO_START_LIMIT_KEY = "pref_auto_start_limit_key";
    private static final String PREF_AUTO_START_KEY = "pref_auto_start_key";
    private static final String PREF_AUTO_DELETE_VIDEO_KEY = "pref_auto_delete_video_key";

    /**
     * This method allows to check is autoStart feature enabled
     *
     * @param ctx Run context.
     * @return True if enabled, otherwise - false.
     */
    public static boolean isAutoStartSet(final Context ctx) {
        final SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sPrefs.getBoolean(PREF_AUTO_START_KEY, false);
    }


    /**
     * This method allows to enable or disable automatic start for recording.
     *
     * @param ctx   Run context.
     * @param value True to enable, false - to disable.
     */
    public static void setAutoStart(final Context ctx, final boolean value) {
        final SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        sPrefs.edit().putBoolean(PREF_AUTO_START_KEY, value).apply();
    }

    /**
     * This method returns preferred speed threshold to auto-start recording, in the current units.
     *
     * @param ctx Run context
     * @return Value in mph or kmph.
     */
    public static int getAutoStartTriggerValue(final Context ctx) {
        final SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Defaults to 15 in whichever units are currently selected.
        return sPrefs.getInt(PREF_AUTO_START_LIMIT_KEY, 15);
    }

    /**
     * This method will return trigger value for autorecording in meters per second.
     *
     * @param ctx Run context.
     * @return Value in MPS.
     */
    public static double getAutoStartTriggerValueMPS(final Context ctx) {
        // The stored int has no unit of its own and is read with the current unit flag, so
        // switching units does not rescale it. For example, 15 stored under imperial becomes 15
        // km/h after switching to metric.
        final int value = getAutoStartTriggerValue(ctx);
        return isImperialUnits(ctx) ? NationalUtils.mphToMps(value) : NationalUtils.kmphToMps(value);
    }

    /**
     * This methods returns auto start trigger value with the current units.
     *
     * @param ctx Context.
     * @return Trigger string.
     */
    public static String getAutoStartTriggerValueText(final Context ctx) {
        final int value = getAutoStartTriggerValue(ctx);
        return value + " " + getCurrentUnits(ctx);
    }

    /**
     * This method sets trigger value of what minimum speed needs to be reached to start recording.
     *
     * @param ctx   Run context.
     * @param value Preferred value in the current units.
     */
    public static void setAutoStartTrigger(final Context ctx, int value) {
        final SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        sPrefs.edit().putInt(PREF_AUTO_START_LIMIT_KEY, value).apply();
    }

    /**
     * Allows to get the recording video quality preference
     *
     * @param ctx Run context.
     * @return Integer profile id.
     */
    public static int getVideoQualityProfile(final Context ctx) {
        int qual = PreferenceManager.getDefaultSharedPreferences(ctx).getInt(
                PREF_VIDEO_QUALITY_KEY, -1);
        if (qual == -1) {
            // -1 marks an unset preference. The fallback is the first available profile: 480P when
            // the device has it, otherwise 720P or 1080P, or QUALITY_LOW when none of the three
            // exist. The list is never empty, so get(0) always has an element.
            qual = getAvailableCamcoderProfiles().get(0);
        }
        return qual;
    }

    /**
     * Allows to set video quality preference.
     *
     * @param ctx   Run context.
     * @param value Profile id.
     */
    public static void setVideoQualityProfile(final Context ctx, final int value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putInt(PREF_VIDEO_QUALITY_KEY, value).apply();
    }

    /**
     * Allows to check is defauil display digit units are imperial( miles, feet).
     *
     * @param ctx Run context.
     * @return True if imperial, false - if metric.
     */
    public static boolean isImperialUnits(final Context ctx) {
        // Imperial is the default until the user chooses otherwise.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(
                PREF_METRIC_IMPERIAL_KEY, true);
    }

    /**
     * This method will return string, which depends on currently selected preferences.
     *
     * @param ctx Run context.
     * @return "mph" or "kmph" string.
     */
    public static String getCurrentUnits(final Context ctx) {
        return isImperialUnits(ctx) ? ctx.getString(R.string.common_mph) : ctx
                .getString(R.string.common_kmph);
    }

    /**
     * Sets which units( metric or imperial) shall be preferred to display data.
     *
     * @param ctx   Run context.
     * @param value True if Imperial( miles, feet), False - metric( km, meters).
     */
    public static void setImperialUnits(final Context ctx, final boolean value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean(PREF_METRIC_IMPERIAL_KEY, value).apply();
    }

    /**
     * Allows to check if user wants to autosave session after finish.
     *
     * @param ctx Run context.
     * @return True if preference is enabled, false - otherwise.
     */
    public static boolean isSessionAutosaveEnabled(final Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(PREF_SESSION_AUTOSAVE,
                true);
    }

    /**
     * Allows to enable/disable session autosaving.
     *
     * @param ctx   Run context.
     * @param value True if want to enable, false - otherwise.
     */
    public static void setSessionAutosave(final Context ctx, final boolean value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean(PREF_SESSION_AUTOSAVE, value).apply();
    }

    /**
     * Allows to check if user wants to auto delete video file after saving session.
     *
     * @param ctx Run context.
     * @return True if preference is enabled, false - otherwise.
     */
    public static boolean getAutodeleteVideo(final Context ctx) {
        // Defaults to true, like session autosave.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(
                PREF_AUTO_DELETE_VIDEO_KEY, true);
    }

    /**
     * Allows to enable/disable auto deleting of video file after saving session.
     *
     * @param ctx   Run context.
     * @param value True if want to enable, false - otherwise.
     */
    public static void setAutodeleteVideo(final Context ctx, final boolean value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean(PREF_AUTO_DELETE_VIDEO_KEY, value).apply();
    }

    /**
     * This method clears stored personal data, such as user name and vehicle.
     *
     * @param context Run context.
     */
    public static void clearAllPersonalDataAfterMigration(final Context context) {
        // These removed keys are literal names with no constants in this class. Only
        // ADDITIONAL_PREFS is touched; the default preferences keep their values.
        context.getSharedPreferences(ADDITIONAL_PREFS, Context.MODE_PRIVATE).edit().remove("crd_si")
                .remove("crd_se").remove("crd_dpi").remove("crd_dt").remove("crd_e")
                .remove("crd_fn").remove("crd_ln").remove("crd_vid").remove("crd_vn").apply();
    }

    /**
     * This method allows to remember addresses of used gps devices. Later it will be possible to
     * choose, which to use.
     *
     * @param ctx Run context.
     * @param gpsName Name of the gps.
     */
    public static void onGpsUsed(final Context ctx, final String gpsName) {
        // Copies into a fresh set instead of adding to the set returned by getStringSet, which
        // must not be modified. Writing a new instance is also what lets the editor record the
        // change. The set keeps each address once, so using the same device again changes nothing.
        final HashSet<String> newSet = new HashSet<>();
        newSet.add(gpsName);
        for (String gpsAddr : ctx.getSharedPreferences(ADDITIONAL_PREFS, Context.MODE_PRIVATE)
                .getStringSet(KEY_USED_GPS_SET, new HashSet<String>())) {
            newSet.add(gpsAddr);
        }

        ctx.getSharedPreferences(ADDITIONAL_PREFS, Context.MODE_PRIVATE).edit()
                .putStringSet(KEY_USED_GPS_SET, newSet).apply();
    }

    /**
     * This method allows to get used before gps mac addresses.
     *
     * @param ctx Run context.
     * @return List of preffered gps device addresses.
     */
    public static Set<String> getKnownGpsDeviceAddreses(final Context ctx) {
        // When the key exists this returns the preferences' own set, which callers must not
        // modify; when it is absent, a new empty set comes back.
        return ctx.getSharedPreferences(ADDITIONAL_PREFS, Context.MODE_PRIVATE).getStringSet(
                KEY_USED_GPS_SET, new HashSet<String>());
    }

    /**
     * Allows to enable or disable Pro timer functionality by default. Also allows to restore last
     * state on App restart.
     *
     * @param context   Run context.
     * @param ptEnabled True to enable, false to disable by default.
     */
    public static void setPTDefaultState(final Context context, final boolean ptEnabled) {
        context.getSharedPreferences(ADDITIONAL_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_PT_ENABLED, ptEnabled).apply();
    }

    /**
     * Allows to get default Pro timer status.
     * @param context Run context.
     * @return True if Pro timer is enabled by default.
     */
    public static boolean getPTDefaultState(final Context context) {
        // Disabled until setPTDefaultState stores true.
        return context.getSharedPreferences(ADDITIONAL_PREFS, Context.MODE_PRIVATE).getBoolean(
                KEY_PT_ENABLED, false);
    }

    /**
     * This methods counts the times a session was saved.
     * @param sessionTypeId
     * @param ctx
     */
    public static void onSessionSave(final int sessionTypeId, final Context ctx) {
        final int currentStarts = getTrialSessionSaves(sessionTypeId, ctx);
        final SharedPreferences sPrefs = ctx.getSharedPreferences(ADDITIONAL_PREFS,
                Context.MODE_PRIVATE);
        // Increments the session type's counter under KEY_TRIAL_SESSION_STARTS + id, so the first
        // call stores 1.
        sPrefs.edit().putInt(KEY_TRIAL_SESSION_STARTS + sessionTypeId, currentStarts + 1).apply();

    }

    /**
     * Inform others, how many times session was saved.
     * @param sessionTypeId
     * @param ctx
     * @return Number of saves.
     */
    public static int getTrialSessionSaves(final int sessionTypeId, final Context ctx) {
        // 0 when no session has been saved yet.
        return ctx
                .getSharedPreferences(ADDITIONAL_PREFS, Context.MODE_PRIVATE).getInt(
                        KEY_TRIAL_SESSION_STARTS + sessionTypeId, 0);
    }

    /**
     * Allows to store the purchases of the upgrade pack, replacing existing ones of the same type.
     * @param pack
     */
    public static void putUpgradePack(Context context, UpgradePack pack) {
        final SharedPreferences  sPrefs = context.getSharedPreferences(ADDITIONAL_PREFS,
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sPrefs.edit();
        // Only slots present in the pack are written. A slot absent here keeps whatever was stored
        // for it earlier, so this method never removes a purchase.
        if (pack.isFreeToLaptimer()) {
            editor.putString(KEY_PURCHASE_PREFFIX_ITEMTYPE + "trial_laptimer", pack.getFreeToLaptimer().getItemType());
            editor.putString(KEY_PURCHASE_PREFFIX_JSON + "trial_laptimer", pack.getFreeToLaptimer().getOriginalJson());
            editor.putString(KEY_PURCHASE_PREFFIX_SIG + "trial_laptimer", pack.getFreeToLaptimer().getSignature());
        }

        if (pack.isFreeToPro()) {
            editor.putString(KEY_PURCHASE_PREFFIX_ITEMTYPE + "trial_pro", pack.getFreeToPro().getItemType());
            editor.putString(KEY_PURCHASE_PREFFIX_JSON + "trial_pro", pack.getFreeToPro().getOriginalJson());
            editor.putString(KEY_PURCHASE_PREFFIX_SIG + "trial_pro", pack.getFreeToPro().getSignature());
        }

        if (pack.isLaptimerToPro()) {
            editor.putString(KEY_PURCHASE_PREFFIX_ITEMTYPE + "laptimer_pro", pack.getLaptimerToPro().getItemType());
            editor.putString(KEY_PURCHASE_PREFFIX_JSON + "laptimer_pro", pack.getLaptimerToPro().getOriginalJson());
            editor.putString(KEY_PURCHASE_PREFFIX_SIG + "laptimer_pro", pack.getLaptimerToPro().getSignature());
        }

        // The per-purchase keys go to ADDITIONAL_PREFS, while the UpgradesList is saved separately
        // into the default preferences; the two writes are not atomic together.
        editor.apply();
        new UpgradesList(pack).saveToPreferences(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public static UpgradesList getUpgradeList(final Context context) {
        return new UpgradesList(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * This method allows to get all stored upgrade packs.
     * @param context Run context.
     * @return Pack object.
     */
    public static UpgradePack getUpgradePack(final Context context) {
        final SharedPreferences  sPrefs = context.getSharedPreferences(ADDITIONAL_PREFS,
                Context.MODE_PRIVATE);
        final UpgradePack pack = new UpgradePack();
        // A purchase slot counts as stored only when its signature is non-empty. The JSON and item
        // type are read with the same suffix, which must match the suffixes written in
        // putUpgradePack.
        String sig = sPrefs.getString(KEY_PURCHASE_PREFFIX_SIG + "trial_laptimer", "");
        if (sig.length() > 0) {
            // Any exception while building the Purchase leaves this slot unset instead of failing
            // the whole pack; the remaining slots are still read.
            try {
                final Purchase p1 = new Purchase(sPrefs.getString(KEY_PURCHASE_PREFFIX_JSON + "trial_laptimer", ""), sPrefs
                        .getString(KEY_PURCHASE_PREFFIX_ITEMTYPE + "trial_laptimer", ""), sig);
                pack.setFreeToLaptimer(p1);
            } catch (Exception e) {}
        }

        sig = sPrefs.getString(KEY_PURCHASE_PREFFIX_SIG + "trial_pro", "");
        if (sig.length() > 0) {
            try {
                final Purchase p2 = new Purchase(sPrefs.getString(KEY_PURCHASE_PREFFIX_JSON + "trial_pro", ""), sPrefs
                        .getString(KEY_PURCHASE_PREFFIX_ITEMTYPE + "trial_pro", ""), sig);
                pack.setFreeToPro(p2);
            } catch (Exception e) {}
        }

        sig = sPrefs.getString(KEY_PURCHASE_PREFFIX_SIG + "laptimer_pro", "");
        if (sig.length() > 0) {
            try {
                final Purchase p13 = new Purchase(sPrefs.getString(KEY_PURCHASE_PREFFIX_JSON + "laptimer_pro", ""), sPrefs
                        .getString(KEY_PURCHASE_PREFFIX_ITEMTYPE + "laptimer_pro", ""), sig);
                pack.setLaptimerToPro(p13);
            } catch (Exception e) {}
        }

        return pack;
    }

    public static SoundAlarmMode getSoundAlarmMode(final Context context) {
        final SharedPreferences  sPrefs = context.getSharedPreferences(ADDITIONAL_PREFS,
                Context.MODE_PRIVATE);
        // The mode is stored as its enum ordinal, with 1 as the default. Reordering or inserting
        // SoundAlarmMode constants changes what saved values mean, and a stored index past the end
        // throws ArrayIndexOutOfBoundsException.
        return SoundAlarmMode.values()[sPrefs.getInt(KEY_SOUND_ALARM_MODE, 1)];
    }

    public static void setSoundAlarmMode(final Context context, final SoundAlarmMode soundAlarmMode) {
        final SharedPreferences  sPrefs = context.getSharedPreferences(ADDITIONAL_PREFS,
                Context.MODE_PRIVATE);
        // Written with commit(), which blocks the calling thread until the write finishes; its
        // boolean result is not checked.
        sPrefs.edit().putInt(KEY_SOUND_ALARM_MODE, soundAlarmMode.ordinal()).commit();
    }

    /**
     * This method will return the race view in the live races.
     * @param context
     * @return Stored race view type.
     */
    public static RaceViewType getRaceDisplayMode(final Context context) {
        final SharedPreferences  sPrefs = context.getSharedPreferences(ADDITIONAL_PREFS,
                Context.MODE_PRIVATE);
        // Same ordinal scheme as the sound alarm mode, with ordinal 0 as the default, so
        // RaceViewType constants must keep their order.
        return RaceViewType.values()[sPrefs.getInt(KEY_RACE_VIEW_TYPE, 0)];
    }

    /**
     * Allows to change race view in the live races.
     * @param context
     * @param raceViewType
     */
    public static void setRaceDisplayMode(final Context context,
                                          final RaceViewType raceViewType) {
        final SharedPreferences  sPrefs = context.getSharedPreferences(ADDITIONAL_PREFS,
                Context.MODE_PRIVATE);
        // Stored by ordinal with a blocking commit(), matching the read in getRaceDisplayMode.
        sPrefs.edit().putInt(KEY_RACE_VIEW_TYPE, raceViewType.ordinal()).commit();
    }

    public static String getCsvSeparator(final Context context) {
        final SharedPreferences  sPrefs = context.getSharedPreferences(ADDITIONAL_PREFS,
                Context.MODE_PRIVATE);
        // A comma when nothing has been stored.
        return sPrefs.getString(KEY_CSV_SEPARATOR, ",");
    }

    public static void setCsvSeparator(final Context context, final String csvSeparator) {
        final SharedPreferences  sPrefs = context.getSharedPreferences(ADDITIONAL_PREFS,
                Context.MODE_PRIVATE);
        sPrefs.edit().putString(KEY_CSV_SEPARATOR, csvSeparator).commit();
    }

    /**
     * Checks availability of video quality recording profiles for this device.
     * @return List of available profile ids.
     */
    @SuppressLint("NewApi")
    public static List<Integer> getAvailableCamcoderProfiles() {
        final List<Integer> profiles = new ArrayList<>();
        // Profiles are added from lowest to highest resolution, so index 0 is the smallest one
        // available.
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
            profiles.add(CamcorderProfile.QUALITY_480P);
        }
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
            profiles.add(CamcorderProfile.QUALITY_720P);
        }
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
            profiles.add(CamcorderProfile.QUALITY_1080P);
        }

        // Guarantees a non-empty list, which the fallback in getVideoQualityProfile relies on.
        if (profiles.isEmpty()) {
            profiles.add(CamcorderProfile.QUALITY_LOW);
            profiles.add(CamcorderProfile.QUALITY_HIGH);
        }

        return profiles;
    }

    /**
     * This method will return last saved critical data update time.
     *
     * @param ctx Run content.
     * @return TimeStamp of last critical data update.
     */
    public static long getCriticalDataLastUpdate(final Context ctx) {
        // 0, the epoch, when no update was ever recorded, so any age check sees it as very old.
        return ctx.getSharedPreferences(ADDITIONAL_PREFS,
                Context.MODE_PRIVATE).getLong(KEY_CRITICAL_DATA_LAST_UPDATE, 0);
    }

    /**
     * Allows to inform, that important data update was performed.
     *
     * @param context Run context.
     */
    public static void onCriticalDataUpdate(final Context context) {
        final SharedPreferences sPrefs = context.getSharedPreferences(ADDITIONAL_PREFS,
                Context.MODE_PRIVATE);
        // Wall-clock milliseconds, so changing the device clock shifts the apparent age.
        sPrefs.edit().putLong(KEY_CRITICAL_DATA_LAST_UPDATE, new Date().getTime()).apply();
    }
}
