/*
 * Holds the signed-in user's session, details, driver profile and vehicle, each in a static field
 * backed by a private SharedPreferences file. Each getter fills its field from the preferences on
 * first use and returns that object afterwards. Each save method writes the object's values with
 * apply and then replaces the field, and does nothing for null. fillFromServer saves what the
 * server returned and marks the data fresh, clearUserDetails empties the fields and stored keys,
 * and migrateFromLegacy moves values from an older preferences file once, guarded by a flag kept
 * in this file.
 */
package com.dalnevan.trackattack.data.datastore;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalnevan.trackattack.data.remote.RM_DriverProfile;
import com.dalnevan.trackattack.data.remote.RM_GenericEntity;
import com.dalnevan.trackattack.data.remote.RM_UserDetails;
import com.dalnevan.trackattack.data.remote.RM_UserSession;
import com.dalnevan.trackattack.data.remote.RM_Vehicle;
import com.dalnevan.trackattack.utils.PreferenceStorage;

public final class UserDataCache {

    private static final String PREFS_FILE = "rtusco";

    private final static String VEHICLE_NAME = "crd_vn";
    private final static String VEHICLE_ID = "crd_vid";
    /**
     * Session, details, profile and vehicle all write this one key, so whichever was saved last
     * decides the user ID that all of them read back.
     */
    private final static String USER_ID = "crd_dpi";
    private final static String VEHICLE_PIC = "veh_pic";
    private final static String VEHICLE_CLASS = "veh_cla";
    private final static String VEHICLE_DESC = "veh_desc";
    private final static String VEHICLE_DRIVETRAIN = "veh_dri";
    private final static String VEHICLE_MAKE = "veh_make";
    private final static String VEHICLE_MODEL = "veh_mod";
    private final static String VEHICLE_YEAR = "veh_ye";
    private final static String DRIVER_TAG = "crd_dt";
    private final static String SESSION_ID = "crd_si";
    private final static String SESSION_EXPIRESON = "crd_se";
    private final static String USERDET_EMAIL = "crd_e";
    private final static String USERDET_F_NAME = "crd_fn";
    private final static String USERDET_L_NAME = "crd_ln";
    private final static String DRIVERP_EXP_LEVEL = "dp_exp";
    private final static String DRIVERP_PIC = "dp_pic";
    private final static String DRIVERP_NOTES = "dp_notes";
    private final static String DRIVERP_TRACKSDRIVEN = "dp_tracks";
    private final static String DRIVERP_TRACKDAYS = "dp_tdays";
    private final static String DRIVERP_TRACKMILES = "dp_tmil";
    private final static String DRIVERP_MAXSPEED = "dp_maxspeed";
    private final static String DRIVERP_MINSPEED = "dp_minspeed";

    private static SharedPreferences getSharedPrefs(final Context ctx) {
        // MODE_PRIVATE limits the file to this app.
        return ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * clearUserDetails leaves this key in place, so signing out does not rerun the migration.
     */
    private final static String IS_MIGRATED = "is_migrated";

    // Copies personal data from the legacy preferences file once, then clears the old entries
    public static void migrateFromLegacy(final Context ctx) {
        // The flag is read from the new file, so a finished migration returns here before the
        // legacy file is opened.
        if (getSharedPrefs(ctx).getBoolean(IS_MIGRATED, false)) {
            return;
        }

        final SharedPreferences legaccyPrefs = ctx.getSharedPreferences("additional_prefs3", Context.MODE_PRIVATE);
        // The legacy file uses the same key names, so the FromPrefs readers parse it; because
        // those readers never return null, missing legacy values are stored as empty strings or
        // zero.
        saveProfile(driverProfileFromPrefs(legaccyPrefs), ctx);
        saveSession(userSessionFromPrefs(legaccyPrefs), ctx);
        saveUserDetails(userDetailsFromPrefs(legaccyPrefs), ctx);
        saveVehicle(vehicleFromPrefs(legaccyPrefs), ctx);
        PreferenceStorage.clearAllPersonalDataAfterMigration(ctx);

        // commit writes the flag synchronously, unlike the apply calls in the save methods, so it
        // is on disk when this method returns.
        getSharedPrefs(ctx).edit().putBoolean(IS_MIGRATED, true).commit();
    }

    private static RM_UserSession cachedSession = null;
    private static RM_UserDetails cachedDetails = null;
    private static RM_DriverProfile cachedProfile = null;
    private static RM_Vehicle cachedVehicle = null;
    /**
     * Set only by fillFromServer and never reset in this class, so it tells whether server data
     * arrived during this process's lifetime.
     */
    private static boolean isFresh = false;

    private UserDataCache() {

    }

    public static void fillFromServer(RM_UserDetails details,
                                      RM_Vehicle vehicle,
                                      RM_DriverProfile profile,
                                      Context ctx) {
        // Each part is saved on its own, so a null part keeps its earlier stored and cached values
        // while isFresh still becomes true.
        if (details != null) {
            saveUserDetails(details, ctx);
        }
        if (vehicle != null) {
            saveVehicle(vehicle, ctx);
        }
        if (profile != null) {
            saveProfile(profile, ctx);
        }

        isFresh = true;
    }

    public static boolean isFresh() {
        return isFresh;
    }

    public static boolean isLoggedIn(Context ctx) {
        // Loads the session from preferences when needed; after clearUserDetails this is the one
        // built from default values.
        return getSession(ctx).isSuccellful();
    }

    public static void clearUserDetails(Context ctx) {
        cachedDetails = null;
        cachedProfile = null;
        cachedSession = null;
        cachedVehicle = null;

        // apply updates the in-memory preferences at once and the disk later, so with the fields
        // already null the next getter rebuilds its object from defaults.
        getSharedPrefs(ctx).edit()
                .remove(VEHICLE_NAME)
                .remove(VEHICLE_ID)
                .remove(USER_ID)
                .remove(VEHICLE_PIC)
                .remove(VEHICLE_CLASS)
                .remove(VEHICLE_DESC)
                .remove(VEHICLE_DRIVETRAIN)
                .remove(VEHICLE_MAKE)
                .remove(VEHICLE_MODEL)
                .remove(VEHICLE_YEAR)
                .remove(DRIVER_TAG)
                .remove(SESSION_ID)
                .remove(SESSION_EXPIRESON)
                .remove(USERDET_EMAIL)
                .remove(USERDET_F_NAME)
                .remove(USERDET_L_NAME)
                .remove(DRIVERP_EXP_LEVEL)
                .remove(DRIVERP_PIC)
                .remove(DRIVERP_NOTES)
                .remove(DRIVERP_TRACKSDRIVEN)
                .remove(DRIVERP_TRACKDAYS)
                .remove(DRIVERP_TRACKMILES)
                .remove(DRIVERP_MAXSPEED)
                .remove(DRIVERP_MINSPEED)
                .apply();
    }

    public static RM_UserSession getSession(final Context ctx) {
        // The preferences are read only while the field is null; afterwards the same object is
        // returned until a save replaces it.
        if (cachedSession == null) {
            cachedSession = userSessionFromPrefs(getSharedPrefs(ctx));
        }

        return cachedSession;
    }

    public static void saveSession(final RM_UserSession session, final Context ctx) {
        if (session == null) {
            return;
        }

        final SharedPreferences prefs = getSharedPrefs(ctx);
        // The expiry is stored as epoch milliseconds from the Date and read back as a long, with 0
        // when absent.
        prefs.edit().putString(USER_ID, session.getUserId())
                .putString(DRIVER_TAG, session.getDriverTag())
                .putString(SESSION_ID, session.getSessionID())
                .putLong(SESSION_EXPIRESON, session.getValidTo().getTime())
                .apply();

        // The field keeps the caller's object itself, so later changes to it are seen by
        // getSession without another save.
        cachedSession = session;
    }

    public static RM_UserDetails getUserDetails(final Context ctx) {
        if (cachedDetails == null) {
            cachedDetails = userDetailsFromPrefs(getSharedPrefs(ctx));
        }

        return cachedDetails;
    }

    public static void saveUserDetails(final RM_UserDetails details, final Context ctx) {
        if (details == null) {
            return;
        }

        final SharedPreferences prefs = getSharedPrefs(ctx);
        prefs.edit().putString(USER_ID, details.getUserID())
                .putString(USERDET_EMAIL, details.getEmail())
                .putString(USERDET_F_NAME, details.getFirstName())
                .putString(USERDET_L_NAME, details.getLastName())
                .apply();

        cachedDetails = details;
    }

    public static RM_DriverProfile getProfile(final Context ctx) {
        if (cachedProfile == null) {
            cachedProfile = driverProfileFromPrefs(getSharedPrefs(ctx));
        }

        return cachedProfile;
    }

    public static void saveProfile(final RM_DriverProfile profile, final Context ctx) {
        if (profile == null) {
            return;
        }

        final SharedPreferences prefs = getSharedPrefs(ctx);
        // Track miles and speeds are narrowed to float because SharedPreferences has no double
        // type, so precision beyond float is lost on reload.
        prefs.edit().putString(USER_ID, profile.getUserID())
                .putString(DRIVERP_EXP_LEVEL, profile.getExperienceLevel())
                .putString(DRIVERP_PIC, profile.getPicUrl())
                .putString(DRIVERP_NOTES, profile.getNotes())
                .putInt(DRIVERP_TRACKSDRIVEN, profile.getDifferentTracksDriven())
                .putInt(DRIVERP_TRACKDAYS, profile.getTrackDays())
                .putFloat(DRIVERP_TRACKMILES, (float)profile.getTrackMiles())
                .putFloat(DRIVERP_MAXSPEED, (float) profile.getMaxSpeed())
                .putFloat(DRIVERP_MINSPEED, (float)profile.getMinSpeed())
                .apply();

        cachedProfile = profile;
    }

    public static RM_Vehicle getVehicle(final Context ctx) {
        if (cachedVehicle == null) {
            cachedVehicle = vehicleFromPrefs(getSharedPrefs(ctx));
        }

        return cachedVehicle;
    }

    public static void saveVehicle(final RM_Vehicle vehicle, final Context ctx) {
        if (vehicle == null) {
            return;
        }

        final SharedPreferences prefs = getSharedPrefs(ctx);
        // Also rewrites the shared USER_ID key with the vehicle's user ID.
        prefs.edit().putString(VEHICLE_NAME, vehicle.getName())
                .putString(VEHICLE_ID, vehicle.getVehicleID())
                .putString(USER_ID, vehicle.getUserID())
                .putString(VEHICLE_PIC, vehicle.getPicUrl())
                .putString(VEHICLE_CLASS, vehicle.getClas())
                .putString(VEHICLE_DESC, vehicle.getDescription())
                .putString(VEHICLE_DRIVETRAIN, vehicle.getDrivetrain())
                .putString(VEHICLE_MAKE, vehicle.getMake())
                .putString(VEHICLE_MODEL, vehicle.getModel())
                .putString(VEHICLE_YEAR, vehicle.getYear())
                .apply();

        cachedVehicle = vehicle;
    }

    /**
     * Absent keys become empty strings, so a vehicle that was never saved comes back as an object
     * with blank fields rather than null.
     */
    private static RM_Vehicle vehicleFromPrefs(final SharedPreferences prefs) {
        final RM_Vehicle vehicle = new RM_Vehicle();

        vehicle.setName(prefs.getString(VEHICLE_NAME, ""));
        vehicle.setVehicleID(prefs.getString(VEHICLE_ID, ""));
        vehicle.setUserID(prefs.getString(USER_ID, ""));
        vehicle.setPicUrl(prefs.getString(VEHICLE_PIC, ""));
        vehicle.setClas(prefs.getString(VEHICLE_CLASS, ""));
        vehicle.setDescription(prefs.getString(VEHICLE_DESC, ""));
        vehicle.setDrivetrain(prefs.getString(VEHICLE_DRIVETRAIN, ""));
        vehicle.setMake(prefs.getString(VEHICLE_MAKE, ""));
        vehicle.setModel(prefs.getString(VEHICLE_MODEL, ""));
        vehicle.setYear(prefs.getString(VEHICLE_YEAR, ""));

        return vehicle;
    }

    private static RM_DriverProfile driverProfileFromPrefs(final SharedPreferences prefs) {
        final RM_DriverProfile driverProfile = new RM_DriverProfile();

        driverProfile.setUserID(prefs.getString(USER_ID, ""));
        driverProfile.setExperienceLevel(prefs.getString(DRIVERP_EXP_LEVEL, ""));
        driverProfile.setPicUrl(prefs.getString(DRIVERP_PIC, ""));
        driverProfile.setNotes(prefs.getString(DRIVERP_NOTES, ""));
        // Counts, distances and speeds default to 0 when absent.
        driverProfile.setDifferentTracksDriven(prefs.getInt(DRIVERP_TRACKSDRIVEN, 0));
        driverProfile.setTrackDays(prefs.getInt(DRIVERP_TRACKDAYS, 0));
        driverProfile.setTrackMiles(prefs.getFloat(DRIVERP_TRACKMILES, 0));
        driverProfile.setMaxSpeed(prefs.getFloat(DRIVERP_MAXSPEED, 0));
        driverProfile.setMinSpeed(prefs.getFloat(DRIVERP_MINSPEED, 0));

        return driverProfile;
    }

    private static RM_UserDetails userDetailsFromPrefs(final SharedPreferences prefs) {
        final RM_UserDetails userDetails = new RM_UserDetails();
        userDetails.setUserID(prefs.getString(USER_ID, ""));
        userDetails.setEmail(prefs.getString(USERDET_EMAIL, ""));
        userDetails.setFirstName(prefs.getString(USERDET_F_NAME, ""));
        userDetails.setLastName(prefs.getString(USERDET_L_NAME, ""));

        return userDetails;
    }

    private static RM_UserSession userSessionFromPrefs(final SharedPreferences prefs) {
        // Fills and returns RM_UserSession.EMPTY rather than a new object; the session ID and user
        // ID fall back to RM_GenericEntity.EMPTY_UUID and the expiry to 0.
        final RM_UserSession session = RM_UserSession.EMPTY;
        session.setDriverTag(prefs.getString(DRIVER_TAG, ""));
        session.setSessionId(prefs.getString(SESSION_ID, RM_GenericEntity.EMPTY_UUID));
        session.setUserId(prefs.getString(USER_ID, RM_GenericEntity.EMPTY_UUID));
        session.setValidTo(prefs.getLong(SESSION_EXPIRESON, 0));

        return session;
    }

}
