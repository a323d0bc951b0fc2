/*
 * Static methods read and write the app's race data on OData services and log in with a plain HTTP
 * POST whose XML answer is parsed into a session. Three consumers in a nested holder are created
 * on first use: one for most race entities, one for the leaderboard view, and one for logins and
 * user details. Tracks and track configurations also go to local storage, which is read when the
 * server gives nothing, while tracks, races and leaderboard pages are kept in static memory
 * caches. Most writes look an entity up by its ID and then create or update it. Failures are
 * logged and returned as null, false or an empty list instead of being thrown.
 */
package com.dalnevan.trackattack.data.azure;

import android.location.Location;
import android.support.v4.util.LruCache;

import com.dalnevan.trackattack.BuildConfig;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.AzureConstants;
import com.dalnevan.trackattack.data.remote.RM_DriverProfile;
import com.dalnevan.trackattack.data.remote.RM_GenericEntity;
import com.dalnevan.trackattack.data.remote.RM_LeaderboardRecord;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.data.remote.RM_RaceTrackConfiguration;
import com.dalnevan.trackattack.data.remote.RM_RaceVideo;
import com.dalnevan.trackattack.data.remote.RM_UserDetails;
import com.dalnevan.trackattack.data.remote.RM_UserSession;
import com.dalnevan.trackattack.data.remote.RM_Vehicle;
import com.dalnevan.trackattack.data.upload.RM_RaceDataUpload;
import com.dalnevan.trackattack.utils.NationalUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.core4j.Enumerable;
import org.odata4j.consumer.ODataConsumer;
import org.odata4j.consumer.ODataConsumers;
import org.odata4j.core.Guid;
import org.odata4j.core.OCreateRequest;
import org.odata4j.core.OEntity;
import org.odata4j.core.OLink;
import org.odata4j.core.OModifyRequest;
import org.odata4j.core.OProperties;
import org.odata4j.core.OProperty;
import org.odata4j.edm.EdmSimpleType;
import org.simpleframework.xml.core.Persister;

import timber.log.Timber;

/**
 * The app's gateway to the server: OData entity sets, and the login call.
 */
public final class AzureGateway2 {
    /**
     * Number of records each leaderboard request asks for through top(), so one page holds at most
     * 10 records.
     */
    public static final int LEADERBOARD_PAGE_SIZE = 10;

    /**
     * The LruCache default sizeOf counts each entry as 1, so this cache holds up to 512000 tracks
     * keyed by race track ID before the least recently used ones are evicted.
     */
    private static final LruCache<String, RM_RaceTrack> tracksCache = new LruCache<>(500 * 1024);
    /**
     * Races keyed by race ID, with the same entry counting: up to 128000 races. Every method that
     * changes or deletes a race on the server removes its entry first, so the next getRaceWithLaps
     * reloads it.
     */
    private static final LruCache<String, RM_Race> racesCache = new LruCache<>(125 * 1024);
    /**
     * Leaderboard records keyed by race track ID. getLeaderboard extends the stored list in place
     * as further pages are fetched.
     */
    private static final LruCache<String, List<RM_LeaderboardRecord>> leaderBoardCache = new LruCache<>(500 * 1024);
    /**
     * Set only after the server returns a non-empty list, so an empty or failed fetch leaves it
     * null and the next call asks the server again.
     */
    private static List<RM_RaceTrackConfiguration> raceTrackConfigCache;

    /**
     * All members are static, so no instance is needed.
     */
    private AzureGateway2() {
    }

    /**
     * Escapes single quotes for use inside an OData string literal.
     */
    private static String escapeLiteral(String value) {
        // Doubling each quote keeps a value like O'Neil from ending the literal: it becomes
        // O''Neil, and the filter reads UserName eq 'O''Neil'. A null stays null, which
        // String.format then writes as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Deletes every entity of the set that matches the filter. True when none is left, including
     * when there was none.
     */
    private static boolean deleteAll(final ODataConsumer consumer, final String entitySet, final String filter) {
        // One query finds the matches, then each is deleted with its own request, so a failure
        // partway leaves the earlier deletes done and returns false. A filter matching nothing
        // skips the loop and returns true.
        try {
            final Enumerable<OEntity> en = consumer.getEntities(entitySet).filter(filter).execute();

            for (final OEntity entityObj : en)
                consumer.deleteEntity(entityObj).execute();

            return true;
        } catch (Exception e) {
            Timber.e(e, "Delete %s", entitySet);
            return false;
        }
    }

    /**
     * Never null: a refused or failed login gives a new session whose IDs are EMPTY_UUID, so
     * isSuccellful() is false.
     */
    public static RM_UserSession login(final String login, final String pass) {
        // Kept outside the try so that the finally block can disconnect it whatever happened.
        HttpURLConnection connection = null;

        try {
            // The credentials go in the request body, so that no URL carries the password.
            final byte[] form = ("userName=" + URLEncoder.encode(login, "UTF-8")
                    + "&password=" + URLEncoder.encode(pass, "UTF-8")).getBytes("UTF-8");
            // API_URL is joined directly with login, so it is expected to end where the path can
            // continue.
            connection = (HttpURLConnection) new URL(AzureConstants.API_URL + "login").openConnection();
            connection.setRequestMethod("POST");
            // setDoOutput lets the form be written as the POST body before the response code is
            // read.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            final OutputStream out = connection.getOutputStream();
            out.write(form);
            out.close();

            // Any other status, 201 included, skips parsing and falls through to the failed
            // session below.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                final InputStream in = connection.getInputStream();

                try {
                    // Simple XML's Persister maps the response body onto RM_UserSession.
                    final RM_UserSession session = new Persister().read(RM_UserSession.class, in);

                    // A parsed session missing either ID is treated like a refused login and falls
                    // through to the failed session.
                    if (session != null && session.getUserId() != null && session.getSessionID() != null)
                        return session;
                } finally {
                    // Closes the stream even when parsing throws; the exception then reaches the
                    // outer catch.
                    in.close();
                }
            }
        } catch (Exception e) {
            Timber.e(e, "Login");
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        // Built when the status is not 200, when parsing throws, or when an ID is missing, so
        // callers can test the result without a null check.
        final RM_UserSession failed = new RM_UserSession();
        failed.setUserId(RM_GenericEntity.EMPTY_UUID);
        failed.setSessionId(RM_GenericEntity.EMPTY_UUID);
        return failed;
    }

    public static List<RM_RaceTrackConfiguration> getRaceTrackConfigurations() {
        // An empty cached list counts as no cache.
        if (raceTrackConfigCache != null && !raceTrackConfigCache.isEmpty()) return raceTrackConfigCache;

        List<RM_RaceTrackConfiguration> result = new ArrayList<>();

        try {
            final Enumerable<OEntity> en = RaceDataConsumerHolder.consumer.getEntities("RM_RaceTrackConfiguration").execute();

            for (final OEntity oEntity : en)
                result.add(RM_RaceTrackConfiguration.create(oEntity));
        } catch (Exception e) {
            // On failure the locally stored configurations are returned and neither the cache nor
            // local storage is changed.
            Timber.e("Get track configs", e);

            return LocalDataAccess.getTrackConfigs();
        }

        // Only a non-empty server answer replaces the memory cache and local storage; an empty one
        // is returned as it is.
        if (!result.isEmpty()) {
            raceTrackConfigCache = result;
            LocalDataAccess.update(result);
        }

        return result;
    }

    public static List<RM_RaceTrack> getTracks(int offset, int pageSize) {
        final List<RM_RaceTrack> result = new ArrayList<>();

        try {
            // skip(offset).top(pageSize) gives one page: offset 20 and pageSize 10 ask for records
            // 21 to 30 in server order.
            final Enumerable<OEntity> en = RaceDataConsumerHolder.consumer.getEntities(RM_RaceTrack.TYPE_NAME).skip(offset).top(pageSize).execute();

            for (final OEntity entityObj : en)
                result.add(RM_RaceTrack.fromOEntity(entityObj));
        } catch (Exception e) {
            // Tracks added before a failure stay in the returned list; this page is neither cached
            // nor stored locally.
            Timber.e("GettrackPage", e);
        }

        return result;
    }

    /**
     * Queries a box of RM_RaceTrack.MILES_NEARBY around the location, with lower bounds included
     * and upper bounds excluded. Returns an empty list for a null location.
     */
    public static List<RM_RaceTrack> getNearbyTracks(Location location, int configId) {
        List<RM_RaceTrack> result = new ArrayList<>();

        if (location == null)
            return result;

        // Built only to carry configId into the filter and into the local fallback query.
        final RM_RaceTrackConfiguration trackConfig = new RM_RaceTrackConfiguration(configId, null, null, 0);

        try {
            // The box is the location plus or minus this delta on each axis: with a delta of 0.5
            // degrees, a latitude of 47.606211 gives bounds 47.106211 and 48.106211.
            Location latLonDelta = NationalUtils.toLatLonDelta(RM_RaceTrack.MILES_NEARBY);
            double minLatitude = location.getLatitude() - latLonDelta.getLatitude();
            double maxLatitude = location.getLatitude() + latLonDelta.getLatitude();
            double minLongitude = location.getLongitude() - latLonDelta.getLongitude();
            double maxLongitude = location.getLongitude() + latLonDelta.getLongitude();

            // Locale.US keeps the decimal point a dot in the query. The d suffix makes each bound a
            // Double literal: 47.606211 is sent as 47.606211d.
            final String filter = String.format(Locale.US,
                "StartLatitude ge %.6fd and StartLatitude lt %.6fd and StartLongitude ge %.6fd and StartLongitude lt %.6fd and ConfigurationID eq %d",
                minLatitude, maxLatitude, minLongitude, maxLongitude, trackConfig.getConfigurationID());

            // One request brings every track inside the box for this configuration, with no
            // paging.
            final Enumerable<OEntity> en = RaceDataConsumerHolder.consumer.getEntities(RM_RaceTrack.TYPE_NAME).filter(filter).execute();

            for (final OEntity entityObj : en)
                result.add(RM_RaceTrack.fromOEntity(entityObj));
        } catch (Exception e) {
            Timber.e("Get nearby tracks", e);
        }

        // Server results are cached and stored locally so that later getTrack calls and offline
        // fallbacks find them.
        for (RM_RaceTrack track : result) {
            tracksCache.put(track.getRaceTrackID(), track);
            LocalDataAccess.update(track);
        }

        // Local storage is searched only when nothing came from the server, whether the query
        // failed before any track was read or found none; tracks read before a failure are
        // returned as they are.
        if (result.isEmpty())
            try {
                result = LocalDataAccess.getNearbyTracks(location, trackConfig);
            } catch (Exception e) {
                Timber.wtf(e, "Weird...");
            }

        return result;
    }

    public static RM_RaceTrack getTrack(String trackId) {
        // Reads through the memory cache and local storage first.
        return getTrack(trackId, false);
    }

    /**
     * forceRemote skips the memory cache and local storage and reads the server.
     */
    public static RM_RaceTrack getTrack(String trackId, boolean forceRemote) {
        // A null or empty ID returns null without any lookup.
        if (trackId == null || trackId.length() == 0)
            return null;

        // The lookup order is memory cache, then local storage, then server; a track found locally
        // is returned without being put into the memory cache.
        RM_RaceTrack result = forceRemote ? null : tracksCache.get(trackId);

        if (result == null && !forceRemote)
            result = LocalDataAccess.getTrack(trackId);

        if (result != null)
            return result;

        final List<RM_RaceTrack> list = new ArrayList<>();

        try {
            // The ID goes into a guid literal, so it has to be in GUID form for the server to
            // match it.
            final String filter = String.format(Locale.US, "RaceTrackID eq guid'%s'", trackId);
            final Enumerable<OEntity> en = RaceDataConsumerHolder.consumer.getEntities(RM_RaceTrack.TYPE_NAME).filter(filter).execute();

            for (final OEntity entityObj : en)
                list.add(RM_RaceTrack.fromOEntity(entityObj));
        } catch (Exception e) {
            Timber.e("Get track", e);
        }

        // Even with forceRemote, what the server returns refreshes the cache and local storage.
        for (RM_RaceTrack track : list) {
            tracksCache.put(track.getRaceTrackID(), track);
            LocalDataAccess.update(track);
        }

        // Only the first match is returned, and null means none was found or the request failed.
        return list.isEmpty() ? null : list.get(0);
    }

    public static RM_RaceTrack saveTrack(final RM_RaceTrack track, final RM_RaceTrackConfiguration trackConfig) {
        RM_RaceTrack result = null;

        try {
            final OCreateRequest<OEntity> request = RaceDataConsumerHolder.consumer.createEntity(RM_RaceTrack.TYPE_NAME);
            // fill writes the track's fields, with the given configuration, into the create
            // request.
            track.fill(request, trackConfig);

            final OEntity newTrack = request.execute();

            // The result is built from the entity the server sent back, not from the track passed
            // in.
            result = RM_RaceTrack.fromOEntity(newTrack);

            if (result != null)
                tracksCache.put(result.getRaceTrackID(), result);

            LocalDataAccess.update(result);
        } catch (Exception e) {
            Timber.e("Save track", e);
            // Any failure, including one while caching or storing, gives null.
            result = null;
        }

        return result;
    }

    /**
     * Creates the track when the server has none with its ID, otherwise updates it. Either way
     * the track is cached and stored locally.
     */
    public static boolean upsert(final RM_RaceTrack track) {
        try {
            final String filter = String.format(Locale.US, "RaceTrackID eq guid'%s'", track.getRaceTrackID());
            final OEntity entity = RaceDataConsumerHolder.consumer.getEntities(RM_RaceTrack.TYPE_NAME).filter(filter).execute().firstOrNull();

            // With no server entity the track is created through saveTrack without a configuration
            // and is cached there.
            if (entity == null)
                return saveTrack(track, null) != null;

            final OModifyRequest<OEntity> request = RaceDataConsumerHolder.consumer.updateEntity(entity);
            // This overload of fill takes no configuration and writes the track's fields into the
            // update request.
            track.fill(request);
            request.execute();

            // The passed-in track, not a server response, is what gets cached and stored after an
            // update.
            tracksCache.put(track.getRaceTrackID(), track);
            LocalDataAccess.update(track);
            return true;
        } catch (Exception e) {
            Timber.e(e, "Upsert track");
            return false;
        }
    }

    /**
     * Deletes the track on the server; alsoLocal drops it from the memory cache and local storage
     * too. True when the server has no such track any more.
     */
    public static boolean deleteTrack(final String trackId, final boolean alsoLocal) {
        // The local copies are removed first, whatever the server delete then returns.
        if (alsoLocal) {
            final RM_RaceTrack local = LocalDataAccess.getTrack(trackId);

            if (local != null)
                LocalDataAccess.drop(local);

            tracksCache.remove(trackId);
        }

        return deleteAll(RaceDataConsumerHolder.consumer, RM_RaceTrack.TYPE_NAME, String.format(Locale.US, "RaceTrackID eq guid'%s'", trackId));
    }

    /**
     * Reads UserName from the first login entry the auth service has for the user ID.
     */
    public static String grabDriverTagByUserID(String userID, String defaultTag) {
        // Returned when no login is found, it has no UserName or a null one, or the request fails.
        String result = defaultTag;

        try {
            final String filter = String.format(Locale.US, "%s eq guid'%s'", RM_DriverProfile.USER_ID_FIELD, userID);
            final Enumerable<OEntity> enDB = RaceDataConsumerHolder.authConsumer.getEntities("RM_UserLogin").filter(filter).execute();
            final OEntity entity = enDB.firstOrNull();

            if (entity != null) {
                final OProperty<String> prop = entity.getProperty("UserName", String.class);

                if (prop != null) {
                    final String val = prop.getValue();

                    if (val != null)
                        result = val;
                }
            }
        } catch (Exception e) {
            Timber.e("Get driver tag by user id", e);
        }

        return result;
    }

    /**
     * Adds the login (user name and password) of an existing user. False when the name is taken
     * or the request fails.
     */
    public static boolean createLoginEntry(final String login, final String pass, final String userId) {
        try {
            // A name that is already in use stops here, so two entries never get the same user
            // name through this method.
            if (isLoginExist(login))
                return false;

            final OCreateRequest<OEntity> request = RaceDataConsumerHolder.authConsumer.createEntity("RM_UserLogin");
            // UserID is sent as a GUID-typed property, while the user name and password are plain
            // strings.
            request.properties(OProperties.string("UserName", login),
                    OProperties.simple("UserID", EdmSimpleType.GUID, Guid.fromString(userId)),
                    OProperties.string("Password", pass));

            return request.execute() != null;
        } catch (Exception e) {
            Timber.e(e, "Create login");
            return false;
        }
    }

    /**
     * Deletes the user's logins; true when none is left.
     */
    public static boolean deleteLoginEntry(final String userId) {
        // Every login row with this user ID goes, however many there are.
        return deleteAll(RaceDataConsumerHolder.authConsumer, "RM_UserLogin", String.format(Locale.US, "UserID eq guid'%s'", userId));
    }

    public static RM_DriverProfile getDriverProfile(final RM_UserSession session) {
        // A session from a failed login carries EMPTY_UUID as its user ID, so no real profile
        // should match.
        return getDriverProfile(session.getUserId());
    }

    public static RM_DriverProfile getDriverProfile(final String userId) {
        RM_DriverProfile result = null;

        try {
            final String filter = String.format(Locale.US, "%s eq guid'%s'", RM_DriverProfile.USER_ID_FIELD, userId);
            final Enumerable<OEntity> enDB = RaceDataConsumerHolder.consumer.getEntities(RM_DriverProfile.TYPE_NAME).filter(filter).execute();

            // count() and then first() read the result; null means no profile or a failed request.
            if (enDB.count() != 0)
                result = RM_DriverProfile.fromOEntity(enDB.first());
        } catch (Exception e) {
            Timber.e("Get profile", e);
            result = null;
        }

        return result;
    }

    public static RM_UserDetails getUserDetailsBySession(final RM_UserSession session) {
        // Reads the user ID from the session and looks the details up on the auth service.
        return getUserDetailsById(session.getUserId());
    }

    public static RM_UserDetails getUserDetailsById(final String userId) {
        RM_UserDetails result = null;

        try {
            final String filter = String.format(Locale.US, "%s eq guid'%s'", RM_UserDetails.USER_ID_FIELD, userId);
            // User details live on the auth service, while driver profiles are read through the
            // race data consumer.
            final Enumerable<OEntity> enDB = RaceDataConsumerHolder.authConsumer.getEntities(RM_UserDetails.TYPE_NAME).filter(filter).execute();

            if (enDB.count() != 0)
                result = RM_UserDetails.fromOEntity(enDB.first());
        } catch (Exception e) {
            Timber.e("Get user details", e);
            result = null;
        }

        return result;
    }

    public static RM_UserDetails getUserDetailsByEmail(final String email) {
        RM_UserDetails result = null;

        try {
            // Unlike the ID lookups, the e-mail goes into a quoted string literal, so
            // escapeLiteral doubles its quotes first.
            final String filter = String.format(Locale.US, "%s eq '%s'", RM_UserDetails.EMAIL_FIELD, escapeLiteral(email));
            final Enumerable<OEntity> enDB = RaceDataConsumerHolder.authConsumer.getEntities(RM_UserDetails.TYPE_NAME).filter(filter).execute();

            if (enDB.count() != 0)
                result = RM_UserDetails.fromOEntity(enDB.first());
        } catch (Exception e) {
            Timber.e("Get user details by email", e);
            result = null;
        }

        return result;
    }

    /**
     * Upsert by user ID: a missing profile is first created with only its user ID, then all fields
     * are written by a second request. False on any failure.
     */
    public static boolean upsert(final RM_DriverProfile profile) {
        boolean result = true;

        try {
            final String filter = String.format(Locale.US, "%s eq guid'%s'", RM_DriverProfile.USER_ID_FIELD, profile.getUserID());

            final Enumerable<OEntity> enDB = RaceDataConsumerHolder.consumer.getEntities(RM_DriverProfile.TYPE_NAME).filter(filter).execute();
            OEntity entity = enDB.firstOrNull();

            // The create request carries only the user ID; the other fields arrive with the update
            // below.
            if (entity == null) {
                final OCreateRequest<OEntity> create = RaceDataConsumerHolder.consumer.createEntity(RM_DriverProfile.TYPE_NAME);
                create.properties(OProperties.simple(RM_DriverProfile.USER_ID_FIELD, EdmSimpleType.GUID, Guid.fromString(profile.getUserID())));
                entity = create.execute();
            }

            // The update runs for both the found and the newly created entity. If it fails after a
            // create, the server keeps a profile holding only the user ID and false is returned.
            final OModifyRequest<OEntity> request = RaceDataConsumerHolder.consumer.updateEntity(entity);
            profile.fill(request);
            request.execute();
        } catch (Exception e) {
            Timber.e("Update profile", e);
            result = false;
        }

        return result;
    }

    /**
     * Creates the details when none exist for the user ID, otherwise updates them. False on
     * failure.
     */
    public static boolean upsert(final RM_UserDetails details) {
        boolean result = true;

        try {
            final String filter = String.format(Locale.US, "%s eq guid'%s'", RM_UserDetails.USER_ID_FIELD, details.getUserID());

            final Enumerable<OEntity> enDB = RaceDataConsumerHolder.authConsumer.getEntities(RM_UserDetails.TYPE_NAME).filter(filter).execute();
            final OEntity entity = enDB.firstOrNull();

            if (entity == null)
                result = create(details) != null;
            else {
                final OModifyRequest<OEntity> request = RaceDataConsumerHolder.authConsumer.updateEntity(entity);
                details.fill(request);
                request.execute();
            }
        } catch (Exception e) {
            Timber.e("Update user details", e);
            result = false;
        }

        return result;
    }

    private static RM_UserDetails create(final RM_UserDetails details) {
        // On success the passed object itself is returned, not one built from the server's answer.
        RM_UserDetails result = details;

        try {
            final OCreateRequest<OEntity> request = RaceDataConsumerHolder.authConsumer.createEntity(RM_UserDetails.TYPE_NAME);
            details.fill(request);
            final OEntity entity = request.execute();

            // A null entity from the server counts as a failure.
            if (entity == null)
                result = null;
        } catch (Exception e) {
            Timber.e("Create user details", e);
            result = null;
        }

        return result;
    }

    /**
     * Upsert by vehicle ID. A new vehicle is created with its vehicle and user IDs, then filled by
     * a second request. False on failure.
     */
    public static boolean upsert(final RM_Vehicle vehicle) {
        boolean result = true;

        try {
            // The lookup key is the vehicle ID, while getVehicle looks vehicles up by user ID.
            final String filter = String.format(Locale.US, "%s eq guid'%s'", RM_Vehicle.VEHICLE_ID_FIELD, vehicle.getVehicleID());

            final Enumerable<OEntity> enDB = RaceDataConsumerHolder.consumer.getEntities(RM_Vehicle.TYPE_NAME).filter(filter).execute();
            OEntity entity = enDB.firstOrNull();

            if (entity == null) {
                final OCreateRequest<OEntity> create = RaceDataConsumerHolder.consumer.createEntity(RM_Vehicle.TYPE_NAME);
                // Both IDs are set on create so the new vehicle is linked to its user before the
                // full fill.
                create.properties(OProperties.simple(RM_Vehicle.VEHICLE_ID_FIELD, EdmSimpleType.GUID, Guid.fromString(vehicle.getVehicleID())));
                create.properties(OProperties.simple(RM_Vehicle.USER_ID_FIELD, EdmSimpleType.GUID, Guid.fromString(vehicle.getUserID())));
                entity = create.execute();
            }

            // As with driver profiles, a failed update after a create leaves a vehicle holding
            // only its two IDs.
            final OModifyRequest<OEntity> request = RaceDataConsumerHolder.consumer.updateEntity(entity);
            vehicle.fill(request);
            request.execute();
        } catch (Exception e) {
            Timber.e("Update vehicle", e);
            result = false;
        }

        return result;
    }

    public static RM_Vehicle getVehicle(final RM_UserSession session) {
        // Reads the session's user ID and passes it to the user ID lookup.
        return getVehicle(session.getUserId());
    }

    public static RM_Vehicle getVehicle(final String userId) {
        RM_Vehicle result = null;

        try {
            final String filter = String.format(Locale.US, "%s eq guid'%s'", RM_Vehicle.USER_ID_FIELD, userId);
            final Enumerable<OEntity> en = RaceDataConsumerHolder.consumer.getEntities(RM_Vehicle.TYPE_NAME).filter(filter).execute();

            // First vehicle with a real ID wins; otherwise the last one found is returned
            for (final OEntity entityObj : en) {
                // With vehicles A, holding EMPTY_UUID, and B, holding a real ID, B is returned;
                // with A alone, A is returned; with none, null.
                result = RM_Vehicle.fromOEntity(entityObj);

                if (!RM_Vehicle.EMPTY_UUID.equals(result.getVehicleID()))
                    break;
            }
        } catch (Exception e) {
            Timber.e("getVehicle", e);
            result = null;
        }

        return result;
    }

    /**
     * Exact match on UserName in the auth service's login set; a failed request gives false.
     */
    public static boolean isLoginExist(final String login) {
        boolean result = false;

        try {
            final String filter = String.format(Locale.US, "%s eq '%s'", "UserName", escapeLiteral(login));
            final Enumerable<OEntity> enDB = RaceDataConsumerHolder.authConsumer.getEntities("RM_UserLogin").filter(filter).execute();

            if (enDB.count() > 0)
                result = true;
        } catch (Exception e) {
            result = false;
            Timber.e("login", e);
        }

        return result;
    }

    public static RM_RaceDataUpload getRmRaceDataUpload(final String raceID) {
        RM_RaceDataUpload result = null;

        try {
            // Only the first upload record for the race is returned.
            final String filter = String.format(Locale.US, "%s eq guid'%s'", "RaceID", raceID);
            final Enumerable<OEntity> enDB = RaceDataConsumerHolder.consumer.getEntities("RM_RaceDataUpload").filter(filter).execute();

            if (enDB.count() != 0)
                result = RM_RaceDataUpload.fromOEntity(enDB.first());
        } catch (Exception e) {
            Timber.e("get upload", e);
            result = null;
        }

        return result;
    }

    public static List<RM_RaceDataUpload> getUploadsList(final String userId) {
        List<RM_RaceDataUpload> result;

        try {
            final String filter = String.format(Locale.US, "%s eq guid'%s'", RM_RaceDataUpload.USER_ID_FIELD, userId);
            final Enumerable<OEntity> enDB = RaceDataConsumerHolder.consumer.getEntities("RM_RaceDataUpload").filter(filter).execute();

            result = new ArrayList<>();

            // Records that convert to null are skipped; after a failure the list built so far is
            // discarded and an empty one is returned.
            for (final OEntity entity : enDB) {
                final RM_RaceDataUpload upload = RM_RaceDataUpload.fromOEntity(entity);

                if (upload != null)
                    result.add(upload);
            }
        } catch (Exception e) {
            Timber.e("Get uploads", e);

            result = new ArrayList<>();
        }

        return result;
    }

    /**
     * The laps are loaded with the race through expand, then deleted one request at a time. If one
     * delete fails, the laps already deleted stay gone and false is returned. No race with this ID
     * means no laps are left, so true.
     */
    public static boolean deleteLaps(final String raceID) {
        boolean result = true;
        // The cached race is dropped first, so it is reloaded on the next read even when the
        // delete fails.
        racesCache.remove(raceID);

        try {
            final String filter = String.format(Locale.US, "%s eq guid'%s'", "RaceID", raceID);
            // expand brings the race's laps back inside the same response, so no separate lap
            // query is needed.
            final Enumerable<OEntity> enDB = RaceDataConsumerHolder.consumer.getEntities("RM_Race").filter(filter).expand(RM_RaceLap.TYPE_NAME).execute();

            final OEntity entity = enDB.firstOrNull();

            if (entity != null) {
                // The laps are reached through the race's link named after RM_RaceLap.TYPE_NAME.
                final List<OEntity> list = entity.getLink(RM_RaceLap.TYPE_NAME, OLink.class).getRelatedEntities();

                for (final OEntity lap : list)
                    RaceDataConsumerHolder.consumer.deleteEntity(lap).execute();
            }
        } catch (Exception e) {
            Timber.e("delete laps", e);
            result = false;
        }

        return result;
    }

    public static List<RM_Race> getRacesList(final RM_UserSession session, final int skip, final int pageSize) {
        // Passes the session's user ID to the ID overload.
        return getRacesList(session.getUserId(), skip, pageSize);
    }

    public static List<RM_Race> getRacesList(final String userId, final int skip, final int pageSize) {
        List<RM_Race> result;

        try {
            final String filter = String.format(Locale.US, "%s eq guid'%s'", "UserID", userId);
            // Newest races come first by StartedOn; skip 10 with pageSize 10 gives the second page
            // of ten. Laps come inside each race.
            final Enumerable<OEntity> enDB = RaceDataConsumerHolder.consumer.getEntities("RM_Race").filter(filter)
                    .skip(skip).top(pageSize).orderBy("StartedOn desc").expand(RM_RaceLap.TYPE_NAME).execute();

            result = new ArrayList<>();

            for (final OEntity entity : enDB) {
                final RM_Race race = RM_Race.fromOEntity(entity);

                if (race != null)
                    result.add(race);
            }
        } catch (Exception e) {
            // Any failure returns an empty list, even if some races were already read.
            Timber.e("get races page", e);

            result = new ArrayList<>();
        }

        return result;
    }

    /**
     * Only found races are cached, so a missing ID queries the server again each time. The race's
     * videos are read with it.
     */
    public static RM_Race getRaceWithLaps(String raceID) {
        // A cache hit returns the stored race, and with it the videos read on the first load.
        RM_Race result = racesCache.get(raceID);

        if (result != null)
            return result;

        try {
            final String filter = String.format(Locale.US, "%s eq guid'%s'", "RaceID", raceID);
            // The laps come with the race through expand, while videos need their own query below.
            final Enumerable<OEntity> enDB = RaceDataConsumerHolder.consumer.getEntities("RM_Race").filter(filter).expand(RM_RaceLap.TYPE_NAME).execute();

            if (enDB.count() > 0)
                result = RM_Race.fromOEntity(enDB.first());

            // Videos are queried only when the race came back without any, and they are appended
            // to the race's own list.
            if (result != null && result.getVideos().isEmpty()) {
                final String videoFilter = String.format(Locale.US, "%s eq guid'%s'", RM_RaceVideo.RACE_ID_FIELD, raceID);

                for (final OEntity video : RaceDataConsumerHolder.consumer.getEntities(RM_RaceVideo.TYPE_NAME).filter(videoFilter).execute())
                    result.getVideos().add(RM_RaceVideo.fromOEntity(video));
            }

            // Caching happens after the videos are added, so later hits include them.
            if (result != null)
                racesCache.put(raceID, result);
        } catch (Exception e) {
            Timber.e("get race err", e);
            result = null;
        }

        return result;
    }

    public static boolean update(final RM_Race race) {
        boolean result = false;

        try {
            // No server race with this ID means nothing is changed and false is returned.
            final String filter = String.format(Locale.US, "%s eq guid'%s'", "RaceID", race.getRaceID());
            final Enumerable<OEntity> enDB = RaceDataConsumerHolder.consumer.getEntities("RM_Race").filter(filter).execute();
            final OEntity entity = enDB.firstOrNull();

            if (entity != null) {
                final OModifyRequest<OEntity> request = RaceDataConsumerHolder.consumer.updateEntity(entity);
                race.fill(request);
                request.execute();

                // Each lap and video is upserted after the race update; their results do not
                // change the return value.
                for (RM_RaceLap lap : race.getLaps())
                    insert(lap, race);

                for (RM_RaceVideo vid : race.getVideos())
                    AzureGateway2.insertRMRaceVideo(vid);

                result = true;
            }
        } catch (Exception e) {
            Timber.e("Race upload", e);
        }

        return result;
    }

    public static boolean upsert(final RM_Race race) {
        boolean result = true;
        // The cached race is dropped before any request, so the next read loads it from the
        // server.
        racesCache.remove(race.getRaceID());

        try {
            String filter = String.format(Locale.US, "%s eq guid'%s'", "RaceID", race.getRaceID());
            final Enumerable<OEntity> enDB = RaceDataConsumerHolder.consumer.getEntities("RM_Race").filter(filter).execute();
            final OEntity entity = enDB.firstOrNull();

            if (entity != null) {
                // update repeats the lookup and returns its own result.
                result = update(race);
            } else {
                final OCreateRequest<OEntity> request = RaceDataConsumerHolder.consumer.createEntity("RM_Race");
                race.fill(request);
                final OEntity entity2 = request.execute();

                // Laps are sent only when the server returned the created race.
                if (entity2 != null)
                    for (RM_RaceLap lap : race.getLaps())
                        insert(lap, race);

                // Videos are sent whether or not the race create returned an entity.
                for (RM_RaceVideo vid : race.getVideos())
                    AzureGateway2.insertRMRaceVideo(vid);

                if (entity2 == null)
                    result = false;
            }
        } catch (Exception e) {
            Timber.e("Race upload", e);

            result = false;
        }

        return result;
    }

    /**
     * The race parameter is not read here.
     */
    public static boolean update(final RM_RaceLap lap, final RM_Race race) {
        boolean result = false;

        try {
            // The lap is found by LapID; a lap missing on the server gives false.
            final String filter = String.format(Locale.US, "%s eq guid'%s'", "LapID", lap.getLapID());
            final Enumerable<OEntity> enDB = RaceDataConsumerHolder.consumer.getEntities(RM_RaceLap.TYPE_NAME).filter(filter).execute();
            final OEntity entity = enDB.firstOrNull();

            if (entity != null) {
                final OModifyRequest<OEntity> request = RaceDataConsumerHolder.consumer.updateEntity(entity);
                lap.fill(request);
                request.execute();
                result = true;
            }
        } catch (Exception e) {
            Timber.e("Race & racelap update", e);
        }

        return result;
    }

    public static boolean insert(final RM_RaceLap lap, final RM_Race race) {
        boolean result = true;

        try {
            final String filter = String.format(Locale.US, "%s eq guid'%s'", "LapID", lap.getLapID());
            final Enumerable<OEntity> enDB = RaceDataConsumerHolder.consumer.getEntities(RM_RaceLap.TYPE_NAME).filter(filter).execute();
            final OEntity entity = enDB.firstOrNull();

            // An existing lap is updated instead of created, so sending the same lap twice leaves
            // one record.
            if (entity != null) {
                result = update(lap, race);
            } else {
                final OCreateRequest<OEntity> request = RaceDataConsumerHolder.consumer.createEntity(RM_RaceLap.TYPE_NAME);
                lap.fill(request);
                final OEntity entity2 = request.execute();

                if (entity2 == null)
                    result = false;
            }
        } catch (Exception e) {
            Timber.e("Race & lap insert", e);
            result = false;
        }

        return result;
    }

    public static boolean upsert(final RM_RaceLap lap) {
        // Passes null for the race.
        return insert(lap, null);
    }

    /**
     * Upsert by race ID and sequence: an existing video entry is updated.
     */
    public static boolean insertRMRaceVideo(final RM_RaceVideo video) {
        try {
            // A video is identified by race ID and sequence together: sequence 2 of a race gives a
            // filter ending in eq 2.
            final String filter = String.format(Locale.US, "%s eq guid'%s' and %s eq %d", RM_RaceVideo.RACE_ID_FIELD, video.getRaceID(), RM_RaceVideo.SEQ_FIELD, video.getSeq());
            final OEntity entity = RaceDataConsumerHolder.consumer.getEntities(RM_RaceVideo.TYPE_NAME).filter(filter).execute().firstOrNull();

            if (entity != null) {
                final OModifyRequest<OEntity> request = RaceDataConsumerHolder.consumer.updateEntity(entity);
                video.fill(request);
                request.execute();
                return true;
            }

            final OCreateRequest<OEntity> request = RaceDataConsumerHolder.consumer.createEntity(RM_RaceVideo.TYPE_NAME);
            video.fill(request);
            // A null answer to the create counts as a failure.
            return request.execute() != null;
        } catch (Exception e) {
            Timber.e(e, "Race video insert");
            return false;
        }
    }

    public static boolean update(final RM_RaceDataUpload upload) {
        boolean result = false;

        try {
            // Upload records are keyed by race ID, so each race is expected to have one.
            final String filter = String.format(Locale.US, "%s eq guid'%s'", "RaceID", upload.getRaceID());
            final Enumerable<OEntity> enDB = RaceDataConsumerHolder.consumer.getEntities("RM_RaceDataUpload").filter(filter).execute();
            final OEntity entity = enDB.firstOrNull();

            if (entity != null) {
                final OModifyRequest<OEntity> request = RaceDataConsumerHolder.consumer.updateEntity(entity);
                upload.fill(request);
                request.execute();
                result = true;
            }
        } catch (Exception e) {
            Timber.e("Upload update", e);
        }

        return result;
    }

    public static boolean upsert(final RM_RaceDataUpload upload) {
        boolean result = true;

        try {
            // No upload for the race means a create, otherwise update() repeats the lookup and
            // writes the fields.
            final String filter = String.format(Locale.US, "%s eq guid'%s'", "RaceID", upload.getRaceID());
            final Enumerable<OEntity> enDB = RaceDataConsumerHolder.consumer.getEntities("RM_RaceDataUpload").filter(filter).execute();
            final OEntity entity = enDB.firstOrNull();

            if (entity != null) {
                result = update(upload);
            } else {
                final OCreateRequest<OEntity> request = RaceDataConsumerHolder.consumer.createEntity("RM_RaceDataUpload");
                upload.fill(request);
                final OEntity entity2 = request.execute();

                if (entity2 == null)
                    result = false;
            }
        } catch (Exception e) {
            Timber.e("Upload insert", e);
            result = false;
        }

        return result;
    }

    /**
     * Deletes every details record with this user ID; true when none is left.
     */
    public static boolean deleteUserDetails(final String userId) {
        // Runs on the auth service, where the user details live.
        return deleteAll(RaceDataConsumerHolder.authConsumer, RM_UserDetails.TYPE_NAME, String.format(Locale.US, "%s eq guid'%s'", RM_UserDetails.USER_ID_FIELD, userId));
    }

    /**
     * Deletes this vehicle; true when it is gone.
     */
    public static boolean deleteVehicle(final String vehicleId) {
        // Filters on the vehicle ID, so only that vehicle is deleted.
        return deleteAll(RaceDataConsumerHolder.consumer, RM_Vehicle.TYPE_NAME, String.format(Locale.US, "%s eq guid'%s'", RM_Vehicle.VEHICLE_ID_FIELD, vehicleId));
    }

    /**
     * Deletes every profile record with this user ID; true when none is left.
     */
    public static boolean deleteDriverProfile(final String userId) {
        // Every profile row with this user ID is deleted, however many there are.
        return deleteAll(RaceDataConsumerHolder.consumer, RM_DriverProfile.TYPE_NAME, String.format(Locale.US, "%s eq guid'%s'", RM_DriverProfile.USER_ID_FIELD, userId));
    }

    /**
     * Deletes the user's race with its laps, videos and upload record. True when none of them is
     * left.
     */
    public static boolean deleteRaceForever(final String userId, final String raceId) {
        final String raceFilter = String.format(Locale.US, "RaceID eq guid'%s'", raceId);
        // The cached race is dropped before the ownership check, whatever follows.
        racesCache.remove(raceId);

        try {
            // A race with this ID held by another user stops everything and returns false, as does
            // a failed check.
            if (RaceDataConsumerHolder.consumer.getEntities(RM_Race.TYPE_NAME)
                    .filter(raceFilter + String.format(Locale.US, " and UserID ne guid'%s'", userId)).execute().firstOrNull() != null)
                return false;
        } catch (Exception e) {
            Timber.e(e, "Check race owner");
            return false;
        }

        // The upload record, videos, laps and then the race are deleted in that order; && stops at
        // the first failure, so the race record goes last and only if every earlier step left
        // nothing. Its filter again requires the given user ID.
        return unsafeRaceDataUpload(raceId)
                && deleteAll(RaceDataConsumerHolder.consumer, RM_RaceVideo.TYPE_NAME, raceFilter)
                && deleteAll(RaceDataConsumerHolder.consumer, RM_RaceLap.TYPE_NAME, raceFilter)
                && deleteAll(RaceDataConsumerHolder.consumer, RM_Race.TYPE_NAME, raceFilter + String.format(Locale.US, " and UserID eq guid'%s'", userId));
    }

    public static boolean unsafeDeleteRaceVideo(final String raceId, final int seq) {
        // Deletes one video by race ID and sequence without checking which user holds the race.
        return deleteAll(RaceDataConsumerHolder.consumer, RM_RaceVideo.TYPE_NAME, String.format(Locale.US, "%s eq guid'%s' and %s eq %d", RM_RaceVideo.RACE_ID_FIELD, raceId, RM_RaceVideo.SEQ_FIELD, seq));
    }

    public static boolean unsafeDeleteLap(final String lapId) {
        // Deletes one lap by its ID without touching the race cache.
        return deleteAll(RaceDataConsumerHolder.consumer, RM_RaceLap.TYPE_NAME, String.format(Locale.US, "%s eq guid'%s'", RM_RaceLap.RACE_LAP_ID_FIELD, lapId));
    }

    public static boolean unsafeRaceDataUpload(final String raceId) {
        // Deletes every upload record for the race, with no ownership check.
        return deleteAll(RaceDataConsumerHolder.consumer, RM_RaceDataUpload.TYPE_NAME, String.format(Locale.US, "%s eq guid'%s'", RM_RaceDataUpload.RACE_ID_FIELD, raceId));
    }

    public static boolean unsafeDeleteRace(final String raceId) {
        // Drops the cached race first, then deletes it by ID without checking which user holds it.
        racesCache.remove(raceId);
        return deleteAll(RaceDataConsumerHolder.consumer, RM_Race.TYPE_NAME, String.format(Locale.US, "%s eq guid'%s'", RM_Race.RACE_ID_FIELD, raceId));
    }

    /**
     * The cache holds every record fetched so far for a track. A skip of 0 or below returns that
     * whole list if it is not empty. Otherwise the first skip records (none, for 0 or below) are
     * passed over, and a fetch returns only records the cache did not already hold.
     */
    public static List<RM_LeaderboardRecord> getLeaderboard(String raceTrackId, int skip, boolean clear) {
        List<RM_LeaderboardRecord> result;

        // clear drops the whole cached list, so the call below starts the track's list anew.
        if (clear) {
            leaderBoardCache.remove(raceTrackId);
        }

        List<RM_LeaderboardRecord> cached = leaderBoardCache.get(raceTrackId);

        // Example: a first call with skip 0 fetches and caches ten records; a call with skip 10
        // appends the next new records and returns only those; a later call with skip 0 returns
        // all twenty from the cache.
        if (skip < 1 && cached != null && !cached.isEmpty())
            return cached;

        try {
            final String filter = String.format(Locale.US, "RACETRACKID eq guid'%s'", raceTrackId);
            // Records are sorted by Duration ascending, so the shortest come first, and each
            // request asks for one page of LEADERBOARD_PAGE_SIZE.
            final Enumerable<OEntity> enDB = RaceDataConsumerHolder.consumerV5_2.getEntities("RMV_LeaderBoard_V1").filter(filter).orderBy("Duration")
                    .skip(skip < 1 ? 0 : skip).top(LEADERBOARD_PAGE_SIZE).execute();

            List<RM_LeaderboardRecord> leaderBoard = new ArrayList<>();

            for (final OEntity entity : enDB) {
                final RM_LeaderboardRecord record = RM_LeaderboardRecord.fromOEntity(entity);

                if (record != null)
                    leaderBoard.add(record);
            }

            // Append only records not cached yet; start a new cache entry otherwise
            if (cached != null && !cached.isEmpty()) {
                // Removing by index shifts the following records down, so i is stepped back to
                // check the record that moved into this slot. contains relies on the record's
                // equals.
                for (int i = 0; i < leaderBoard.size(); i++)
                    if (cached.contains(leaderBoard.get(i))) {
                        leaderBoard.remove(i);
                        i--;
                    }

                // The list stored in the cache is extended in place, so no put is needed.
                cached.addAll(leaderBoard);
            } else {
                // Replaces a missing or empty entry with this page, which becomes the start of the
                // track's cached list.
                leaderBoardCache.remove(raceTrackId);
                leaderBoardCache.put(raceTrackId, leaderBoard);
            }

            // Only the records that were new to the cache are returned.
            result = leaderBoard;
        } catch (Exception e) {
            Timber.e("get leaderboard", e);

            // A failure returns an empty list and leaves the cache as it was.
            result = new ArrayList<>();
        }

        return result;
    }

    /**
     * {@link ODataConsumer} requests are synchronous.
     */
    private static class RaceDataConsumerHolder {
        /**
         * The holder's static block runs on the first use of any of these fields, so the consumers
         * are created when a request first needs them. Serves most race data entity sets.
         */
        static ODataConsumer consumer;
        /**
         * Serves only the leaderboard view read by getLeaderboard.
         */
        static ODataConsumer consumerV5_2;
        /**
         * Serves logins and user details.
         */
        static ODataConsumer authConsumer;

        static {
            // An exception here is logged, and the consumer that failed and any after it stay
            // null.
            try {
                consumer = ODataConsumers.create(AzureConstants.SERVICE_RaceDataService_V2);
                consumerV5_2 = ODataConsumers.newBuilder(AzureConstants.SERVICE_RaceDataService_V5_2).build();
                authConsumer = ODataConsumers.create(AzureConstants.SERVICE_RaceAuthenticationService);
            } catch (Exception e) {
                Timber.wtf(e, "Initialization failed");
            }

            // Runs even after a failed creation, and turns odata4j's request and response dumping
            // on only for builds whose type reports alpha.
            ODataConsumer.dump.all(BuildConfig.APP_BUILD_TYPE.isAlpha());
        }
    }
}
