/*
 * Holds one recorded race and converts it to and from OData entity properties: who drove it, which
 * vehicle and track, its timing, the start GPS point, summary speed stats, and its laps and
 * videos. A race is built by create() for a new session, by createEmpty(), or by fromOEntity()
 * from server data. updateTheLaps() and fixRaceStats() then fill the calculated fields (covered
 * distance, fastest lap, fastest/slowest/average speed) from the laps or, when there are none,
 * from an AbstractLocationStore. RM_RaceLap.create() feeds a just-made lap into
 * fixRaceLapStats(newlap) before the caller adds it to the list. The race owns the laps and videos
 * lists, and getLaps()/getVideos() sort them in place and hand out that same list.
 */
package com.dalnevan.trackattack.data.remote;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.data.datastore.AbstractLocationStore;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.data.domain.GeoCoordinate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.odata4j.core.OEntity;
import org.odata4j.core.OLink;
import org.odata4j.core.OProperties;
import org.odata4j.core.OProperty;

@SuppressWarnings("unused")
public class RM_Race extends RM_GenericEntity {

    public static final String RACE_ID_FIELD = "RaceID";
    public static final String TYPE_NAME = "RM_Race";
    /**
     * Used by toString(). The pattern gives a month abbreviation, a two-digit day, the year, and
     * hour.minute with a dot instead of a colon. One instance is shared by all races.
     */
    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat RACE_NAME_TIMEFORMAT = new SimpleDateFormat("MMM dd yyyy HH.mm");
    public static final String USER_ID_FIELD = "UserID";
    private String raceID; //id
    private String userID;
    private String vehicleId;
    private String raceTrackID; // for circuit races define this.
    private String name; // for lap based races the name of the track is the name of the race.
    private String description;
    private String device;

    /**
     * Defaults to construction time, so calculateCurrentDuration() on a fresh race counts from
     * when the object was made.
     */
    private Date startedOn = new Date();
    private Date completedOn;
    private Integer duration;
    private Date videoStartedOn;
    private Integer maxGPSReadingCount;
    /**
     * Starts at 1 until setStartGpsReading() or server data replaces it.
     */
    private Integer startGPSIndex = 1;
    private Double startGPSLatitude;
    private Double startGPSLongtitude;
    private Integer latDir;
    private Integer longDir;
    private Integer fastestLapMS;

    private RM_RaceTrack track;
    private String videoUrl;
    private String gPSDataUrl;
    private String motionDataUrl;

    // calculated properties
    private Double coveredDistance;
    /**
     * These start at 0, but fixRaceLapStats() resets fastest and slowest to null before scanning
     * the laps, so both end up null when there are no laps.
     */
    private Double fastest = 0d;
    private Double slowest = 0d;
    private Double average = 0d;

    /**
     * Never reassigned, so the list is never null; updateTheLaps() clears and refills it in place.
     */
    private final List<RM_RaceLap> laps = new ArrayList<RM_RaceLap>();
    private final List<RM_RaceVideo> videos = new ArrayList<RM_RaceVideo>();

    private RM_RaceVideoType videoTypeID;
    private RM_RaceVideoOrientation videoOrientationID;

    /**
     * Private, so instances come only from createEmpty(), create() and fromOEntity().
     */
    private RM_Race() {
    }

    public RM_RaceVideoType getVideoTypeID() {
        return videoTypeID;
    }

    public void setVideoTypeID(RM_RaceVideoType videoType) {
        this.videoTypeID = videoType;
    }

    public RM_RaceVideoOrientation getVideoOrientationID() {
        return videoOrientationID;
    }

    public void setVideoOrientationID(RM_RaceVideoOrientation videoOrientationID) {
        this.videoOrientationID = videoOrientationID;
    }

    /**
     * Same value as getRaceID().
     */
    public String getUUID() {
        return raceID;
    }

    public String getRaceID() {
        return raceID;
    }

    /**
     * Also derives the data file names by appending suffixes to the id, e.g. "abc" gives
     * "abcgps.txt" and "abcmotion.txt", replacing any names set before. A custom name must
     * therefore be set after this call.
     */
    public void setRaceID(String raceID) {
        this.raceID = raceID;
        this.gPSDataUrl = this.raceID + "gps.txt";
        this.motionDataUrl = this.raceID + "motion.txt";
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getRaceTrackID() {
        return raceTrackID;
    }

    public void setRaceTrackID(String raceTrackID) {
        this.raceTrackID = raceTrackID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public Date getStartedOn() {
        return startedOn;
    }

    public void setStartedOn(Date startedOn) {
        this.startedOn = startedOn;
    }

    public Date getCompletedOn() {
        return completedOn;
    }

    public void setCompletedOn(Date completedOn) {
        this.completedOn = completedOn;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Date getVideoStartedOn() {
        return videoStartedOn;
    }

    public void setVideoStartedOn(Date videoStartedOn) {
        this.videoStartedOn = videoStartedOn;
    }

    public Integer getMaxGPSReadingCount() {
        return maxGPSReadingCount;
    }

    public void setMaxGPSReadingCount(Integer maxGPSReadingCount) {
        this.maxGPSReadingCount = maxGPSReadingCount;
    }

    public Integer getStartGPSIndex() {
        return startGPSIndex;
    }

    public void setStartGPSIndex(Integer startGPSIndex) {
        this.startGPSIndex = startGPSIndex;
    }

    public Double getStartGPSLatitude() {
        return startGPSLatitude;
    }

    public void setStartGPSLatitude(Double startGPSLatitude) {
        this.startGPSLatitude = startGPSLatitude;
    }

    public Double getStartGPSLongtitude() {
        return startGPSLongtitude;
    }

    public void setStartGPSLongtitude(Double startGPSLongtitude) {
        this.startGPSLongtitude = startGPSLongtitude;
    }

    public Integer getLatDir() {
        return latDir;
    }

    public void setLatDir(Integer latDir) {
        this.latDir = latDir;
    }

    public Integer getLongDir() {
        return longDir;
    }

    public void setLongDir(Integer longDir) {
        this.longDir = longDir;
    }

    public Integer getFastestLapMS() {
        return fastestLapMS;
    }

    public void setFastestLapMS(Integer fastestTimeMS) {
        this.fastestLapMS = fastestTimeMS;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * The stored value is only a file name; the player needs the file store's video path in front of it.
     */
    public String getVideoUrlForPlayer() {
        return AzureConstants.VIDEOS_URL + videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    @SuppressWarnings("WeakerAccess")
    public String getGPSDataUrl() {
        return gPSDataUrl;
    }

    public String getMotionDataUrl() {
        return motionDataUrl;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setgPSDataUrl(String gPSDataUrl) {
        this.gPSDataUrl = gPSDataUrl;
    }

    public void setMotionDataUrl(String motionDataUrl) {
        this.motionDataUrl = motionDataUrl;
    }

    /**
     * Sorts the shared list in place by order on every call and returns that list itself, so
     * callers change the race's laps through it. A pair where either order is null compares as
     * equal.
     */
    public List<RM_RaceLap> getLaps() {
        if (laps != null && !laps.isEmpty()) {
            Collections.sort(laps, new Comparator<RM_RaceLap>() {
                @Override
                public int compare(RM_RaceLap raceLap, RM_RaceLap raceLap2) {
                    return raceLap.getOrder() != null && raceLap2.getOrder() != null
                            ? raceLap.getOrder().compareTo(raceLap2.getOrder())
                            : 0;
                }
            });
        }
        return laps;
    }

    /**
     * Same in-place sort as getLaps(), keyed on seq, with a null seq comparing as equal.
     */
    public List<RM_RaceVideo> getVideos() {
        if (videos != null && !videos.isEmpty()) {
            Collections.sort(videos, new Comparator<RM_RaceVideo>() {
                @Override
                public int compare(RM_RaceVideo raceVideo, RM_RaceVideo raceVideo2) {
                    return raceVideo.getSeq() != null && raceVideo2.getSeq() != null
                            ? raceVideo.getSeq().compareTo(raceVideo2.getSeq())
                            : 0;
                }
            });
        }
        return videos;
    }

    public RM_RaceTrack getTrack() {
        return track;
    }

    public void setTrack(RM_RaceTrack track) {
        this.track = track;
    }

    /**
     * Reads the list directly, without the sort that getLaps() does.
     */
    public boolean hasLaps() {
        return !laps.isEmpty();
    }

    public Double getCoveredDiatance() {
        return coveredDistance;
    }

    public void setCoveredDistance(Double covered) {
        this.coveredDistance = covered;
    }

    public Double getFastest() {
        return fastest;
    }

    public void setFastest(Double fastest) {
        this.fastest = fastest;
    }

    public Double getSlowest() {
        return slowest;
    }

    public void setSlowest(Double slowest) {
        this.slowest = slowest;
    }

    public Double getAverage() {
        return average;
    }

    public void setAverage(Double average) {
        this.average = average;
    }

    @Override
    protected String getCreatedOnName() {
        return null;
    }

    @Override
    protected String getUpdatedOnName() {
        return null;
    }

    /**
     * Replaces the laps with rawLaps in the given order, numbering them 1, 2, 3 and so on, then
     * recomputes the lap stats. The start GPS point is taken from the reading at the first lap's
     * start index, so an empty list or a null store leaves the previous start reading.
     */
    public void updateTheLaps(List<RM_RaceLap> rawLaps, AbstractLocationStore locations) {
        this.laps.clear();
        int order = 1;
        for (RM_RaceLap lap : rawLaps) {
            lap.setOrder(order);
            this.laps.add(lap);
            order++;
        }
        this.fixRaceLapStats();

        if (!rawLaps.isEmpty() && locations != null) {
            setStartGpsReading(locations.get(rawLaps.get(0).getStIndex()), locations);
        }
    }

    /**
     * Recomputes the stats over the current laps only.
     */
    public void fixRaceLapStats() {
        this.fixRaceLapStats(null);
    }

    /**
     * Recomputes covered distance, fastest lap time and fastest/slowest/average speed from the
     * laps, plus newlap when given. newlap is counted without being added, so it must not already
     * be in laps or it is counted twice.
     */
    public void fixRaceLapStats(RM_RaceLap newlap) {
        // Covered distance becomes the sum of lap distances, and fastestLapMS the smallest lap
        // duration.
        coveredDistance = 0d;
        fastestLapMS = null;
        for (RM_RaceLap lap : laps) {
            if (fastestLapMS == null) {
                this.fastestLapMS = lap.getDuration();
            } else if (this.fastestLapMS > lap.getDuration()) {
                this.fastestLapMS = lap.getDuration();
            }
            coveredDistance += lap.getCoveredDiatance();
        }

        if (newlap != null) {
            if (fastestLapMS == null) {
                fastestLapMS = newlap.getDuration();
            } else if (fastestLapMS > newlap.getDuration()) {
                this.fastestLapMS = newlap.getDuration();
            }
            coveredDistance += newlap.getCoveredDiatance();
        }


        // fastest ends as the highest per-lap top speed and slowest as the lowest per-lap low
        // speed. average is the plain mean of lap averages, not weighted by lap length or time.
        average = 0d;
        fastest = null;
        slowest = null;
        for (RM_RaceLap lap : laps) {
            this.average += lap.getAverage();
            if (this.fastest == null || this.fastest < lap.getFastest()) {
                this.fastest = lap.getFastest();
            }


            if (this.slowest == null || this.slowest > lap.getSlowest()) {
                this.slowest = lap.getSlowest();
            }

        }
        // getLaps() also re-sorts the list here. Example: lap averages 10 and 20 with a new lap of
        // 30 give total 3 and an average of 60 / 3 = 20.
        int total = getLaps().size();
        if (newlap != null) {
            total += 1;
            this.average += newlap.getAverage();
            if (this.fastest == null || this.fastest < newlap.getFastest()) {
                this.fastest = newlap.getFastest();
            }
            if (this.slowest == null || this.slowest > newlap.getSlowest()) {
                this.slowest = newlap.getSlowest();
            }
        }
        // With no laps and no new lap this is 0.0 / 0, which is NaN for a double.
        this.average = this.average / total;
    }


    /**
     * Sets duration from the clock times. Then, only when a location store is given, it records
     * the store's coordinate count and rebuilds the lap stats. A race without laps takes its
     * distance and speeds from the store's stats for this race instead.
     */
    public void fixRaceStats(AbstractLocationStore locations) {

        // The millisecond count is cast to int, which holds up to about 24.8 days.
        duration = (int) calculateCurrentDuration();

        if (locations != null) {
            this.maxGPSReadingCount = locations.getCoordinates().size();

            // Runs before the no-laps branch. With no laps it leaves average at NaN and
            // fastest/slowest at null, and the store's values then overwrite them.
            this.fixRaceLapStats();
            if (!hasLaps()) {
                final AbstractLocationStore.LocationStats stats = locations.getStats(this);
                this.coveredDistance = stats.getCoveredDistance();
                this.average = stats.getAvgSpeed();
                this.fastest = stats.getTopSpeed();
                this.slowest = stats.getLowSpeed();
            }
        }

    }

    /**
     * Stores the point's coordinates and looks its index back up in the store, so geo should be a
     * reading held by locations.
     */
    public void setStartGpsReading(GeoCoordinate geo, AbstractLocationStore locations) {
        this.startGPSLatitude = geo.getLatitude();
        this.startGPSLongtitude = geo.getLongitude();
        this.startGPSIndex = locations.getIndex(geo);
    }

    /**
     * Returns elapsed milliseconds: completion minus start for a finished race, now minus start
     * for a race in progress, and 0 without a start. For example, a start at t=10,000 and
     * completion at t=160,000 give 150,000.
     */
    public long calculateCurrentDuration() {
        return startedOn != null && completedOn != null
                ? completedOn.getTime() - startedOn.getTime()
                : startedOn != null
                ? System.currentTimeMillis() - startedOn.getTime()
                : 0;
    }


    public static RM_Race createEmpty() {
        return new RM_Race();
    }

    /**
     * Makes a new race with a random UUID, the current session's user id, the cached vehicle and
     * the device/app label. With a reference track it copies the track's id and name; otherwise
     * the name is the fun-run string resource and raceTrackID stays null. Data file names are
     * derived from the id as in setRaceID(), the video type starts as NONE and the orientation as
     * NORMAL.
     */
    public static RM_Race create(RM_RaceTrack referenceTrack, Context context) {
        RM_Race result = new RM_Race();
        result.raceID = UUID.randomUUID().toString();

        if (referenceTrack != null) {
            result.track = referenceTrack;
            result.raceTrackID = referenceTrack.getRaceTrackID();
            result.name = referenceTrack.getName();
        } else {
            result.name = context.getString(R.string.rm_raceconfig_funrun); // means that the track is not know or do not exists, so we used this as a place holder
        }

        result.userID = UserDataCache.getSession(context).getUserId();
        result.device = TrackAttackApp.getInstance().getDeviceAndAppVersionName();

        result.vehicleId = UserDataCache.getVehicle(context).getVehicleID();

        result.gPSDataUrl = result.raceID + "gps.txt";
        result.motionDataUrl = result.raceID + "motion.txt";

        result.setVideoTypeID(RM_RaceVideoType.NONE);
        result.setVideoOrientationID(RM_RaceVideoOrientation.NORMAL);

        return result;
    }


    /**
     * Starts from the first lap whatever its duration, then lets a later lap replace it only when
     * that lap's duration is non-null, non-zero and shorter. For example, durations 65,000, 0 and
     * 61,000 select the third lap. The list is walked in its current order without sorting, and
     * the result is null when there are no laps.
     */
    public RM_RaceLap getFastestLap() {
        RM_RaceLap result = null;

        if (laps.isEmpty()) {
            return result;
        }

        for (int i = 0; i < laps.size(); i++) {
            if (result == null) {
                result = laps.get(i);
            } else if (laps.get(i).getDuration() != null
                    && laps.get(i).getDuration() != 0
                    && (result.getDuration() == null
                    || laps.get(i).getDuration() < result.getDuration())) {
                result = laps.get(i);
            }
        }

        return result;
    }

    /**
     * Returns the first lap whose start-to-finish range contains timestamp, both ends inclusive. A
     * time before the first lap's start, in a gap between laps or after the last finish gives
     * null. The early check treats the first element as the earliest lap.
     */
    public RM_RaceLap getLap(long timestamp) {
        RM_RaceLap result = null;
        if (laps.isEmpty() || laps.get(0) == null) {
            return result;
        }

        if (laps.get(0).getStart().getTime() <= timestamp) {
            for (RM_RaceLap lap : laps) {
                if (lap.getStart().getTime() <= timestamp && lap.getFinish().getTime() >= timestamp) {
                    result = lap;
                    break;
                }
            }
        }

        return result;
    }

    public RM_RaceLap getFirstLap() {
        return laps.isEmpty()
                ? null
                : laps.get(0);
    }

    public RM_RaceLap getLastLap() {
        return laps.isEmpty()
                ? null
                : laps.get(laps.size() - 1);
    }

    /**
     * Works like getLap() but never returns null while laps exist. Before the first lap's start it
     * gives the first lap, and when no range contains the time it falls back to the last lap. For
     * example, laps covering 0–60 s and 60–120 s give the second lap for 150 s and the first lap
     * for -5 s.
     */
    public RM_RaceLap getClothestLap(long timestamp) {
        RM_RaceLap result = null;
        if (laps.isEmpty()) {
            return null;
        }

        if (laps.get(0).getStart().getTime() <= timestamp) {
            for (RM_RaceLap lap : laps) {
                if (lap.getStart().getTime() <= timestamp && lap.getFinish().getTime() >= timestamp) {
                    result = lap;
                    break;
                }
            }
            if (result == null) {
                result = laps.get(laps.size() - 1);
            }
        } else {
            result = laps.get(0);
        }

        return result;
    }

    /**
     * With laps, this is true only if every lap has a non-empty video URL, and the race's own
     * videoUrl is ignored. Without laps, the race's videoUrl decides.
     */
    public boolean hasVideoLinks() {
        boolean result = true;
        if (!laps.isEmpty()) {
            for (RM_RaceLap lap : laps) {
                if (lap.getVideoUrl() == null || lap.getVideoUrl().length() == 0) {
                    result = false;
                    break;
                }
            }
        } else {
            result = this.videoUrl != null && this.videoUrl.length() > 0;
        }

        return result;
    }

    /**
     * Acts only when from has the same race id. It copies the race video URL and, for each local
     * lap, the video URL of the remote lap with the same lap id, even a null one. Local laps with
     * no match keep their URL, and no other field is touched.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public void updateDataFromRemote(RM_Race from) {
        if (from != null && from.getRaceID().equals(raceID)) {
            this.videoUrl = from.videoUrl;
            for (RM_RaceLap myLap : laps) {
                for (RM_RaceLap fromLap : from.laps) {
                    if (myLap.getLapID().equals(fromLap.getLapID())) {
                        myLap.setVideoUrl(fromLap.getVideoUrl());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Writes one name=value line per scalar field in declaration order, ending with the lap count
     * and no trailing newline. The motion data URL, speed stats, track and videos are left out.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public String fullDump() {
        final StringBuilder builder = new StringBuilder();
        builder.append("raceID").append('=').append(raceID).append('\n');
        builder.append("userID").append('=').append(userID).append('\n');
        builder.append("vehicleId").append('=').append(vehicleId).append('\n');
        builder.append("raceTrackID").append('=').append(raceTrackID).append('\n');
        builder.append("name").append('=').append(name).append('\n');
        builder.append("description").append('=').append(description).append('\n');
        builder.append("device").append('=').append(device).append('\n');
        builder.append("startedOn").append('=').append(startedOn).append('\n');
        builder.append("completedOn").append('=').append(completedOn).append('\n');
        builder.append("duration").append('=').append(duration).append('\n');
        builder.append("videoStartedOn").append('=').append(videoStartedOn).append('\n');
        builder.append("maxGPSReadingCount").append('=').append(maxGPSReadingCount).append('\n');
        builder.append("startGPSIndex").append('=').append(startGPSIndex).append('\n');
        builder.append("startGPSLatitude").append('=').append(startGPSLatitude).append('\n');
        builder.append("startGPSLongtitude").append('=').append(startGPSLongtitude).append('\n');
        builder.append("latDir").append('=').append(latDir).append('\n');

        builder.append("longDir").append('=').append(longDir).append('\n');
        builder.append("fastestLapMS").append('=').append(fastestLapMS).append('\n');
        builder.append("videoUrl").append('=').append(videoUrl).append('\n');
        builder.append("gPSDataUrl").append('=').append(gPSDataUrl).append('\n');

        builder.append("laps").append('=').append(laps == null ? "0" : laps.size());


        return builder.toString();
    }

    /**
     * Shows the race as its start time formatted with RACE_NAME_TIMEFORMAT.
     */
    @Override
    public String toString() {
        return RACE_NAME_TIMEFORMAT.format(getStartedOn());
    }

    /**
     * Laps come from the expanded RM_RaceLap link, videos from an expanded RM_RaceVideos link
     * when the server sent one.
     */
    public static RM_Race fromOEntity(final OEntity entity) {
        // A null entity maps to a null race.
        if (entity == null)
            return null;

        final RM_Race race = new RM_Race();
        // Each scalar field is read under the same property name that toProperties() writes.
        race.raceID = string(entity, RACE_ID_FIELD);
        race.userID = string(entity, USER_ID_FIELD);
        race.vehicleId = string(entity, "VehicleID");
        race.raceTrackID = string(entity, "RaceTrackID");
        race.name = string(entity, "Name");
        race.description = string(entity, "Description");
        race.device = string(entity, "Device");
        race.startedOn = date(entity, "StartedOn");
        race.completedOn = date(entity, "CompletedOn");
        race.videoStartedOn = date(entity, "VideoStartedOn");
        race.duration = integer(entity, "Duration");
        race.maxGPSReadingCount = integer(entity, "MaxGPSReadingCount");
        race.startGPSIndex = integer(entity, "StartGPSIndex");
        race.latDir = integer(entity, "LatDir");
        race.longDir = integer(entity, "LongDir");
        race.fastestLapMS = integer(entity, "FastestLapMS");
        race.startGPSLatitude = dbl(entity, "StartGPSLatitude");
        race.startGPSLongtitude = dbl(entity, "StartGPSLongtitude");
        race.videoUrl = string(entity, "VideoUrl");
        race.gPSDataUrl = string(entity, "GPSDataUrl");
        race.motionDataUrl = string(entity, "MotionDataUrl");
        race.coveredDistance = dbl(entity, "CoveredDistance");
        race.fastest = dbl(entity, "Fastest");
        race.slowest = dbl(entity, "Slowest");
        race.average = dbl(entity, "Average");
        // Stored numeric ids are turned back into the enum values through fromCode().
        race.videoTypeID = RM_RaceVideoType.fromCode(integer(entity, "VideoTypeID"));
        race.videoOrientationID = RM_RaceVideoOrientation.fromCode(integer(entity, "VideoOrientationID"));

        // Laps are added in the order the server sent them and keep their stored order numbers;
        // they are neither renumbered nor re-summed here.
        for (OEntity lap : related(entity, RM_RaceLap.TYPE_NAME))
            race.laps.add(RM_RaceLap.fromOEntity(lap));

        for (OEntity video : related(entity, RM_RaceVideo.TYPE_NAME))
            race.videos.add(RM_RaceVideo.fromOEntity(video));

        return race;
    }

    /**
     * Returns the related entities of the named link. It returns a new empty list when the link is
     * missing, is not expanded, holds null, or getLink throws, so callers can loop without checks.
     */
    private static List<OEntity> related(final OEntity entity, final String link) {
        try {
            final List<OEntity> list = entity.getLink(link, OLink.class).getRelatedEntities();
            if (list != null)
                return list;
        } catch (Exception e) {
            // not expanded
        }
        return new ArrayList<>();
    }

    @Override
    protected List<OProperty<?>> toProperties() {
        // Only scalar fields are written; the track, laps and videos are not part of these
        // properties.
        final List<OProperty<?>> props = new ArrayList<>();
        // The four id fields go out through guid(), and the rest as string, datetime, int32 or
        // double properties.
        props.add(guid(RACE_ID_FIELD, raceID));
        props.add(guid(USER_ID_FIELD, userID));
        props.add(guid("VehicleID", vehicleId));
        props.add(guid("RaceTrackID", raceTrackID));
        props.add(OProperties.string("Name", name));
        props.add(OProperties.string("Description", description));
        props.add(OProperties.string("Device", device));
        props.add(OProperties.datetime("StartedOn", startedOn));
        props.add(OProperties.datetime("CompletedOn", completedOn));
        props.add(OProperties.datetime("VideoStartedOn", videoStartedOn));
        props.add(OProperties.int32("Duration", duration));
        props.add(OProperties.int32("MaxGPSReadingCount", maxGPSReadingCount));
        props.add(OProperties.int32("StartGPSIndex", startGPSIndex));
        props.add(OProperties.int32("LatDir", latDir));
        props.add(OProperties.int32("LongDir", longDir));
        props.add(OProperties.int32("FastestLapMS", fastestLapMS));
        props.add(OProperties.double_("StartGPSLatitude", startGPSLatitude));
        props.add(OProperties.double_("StartGPSLongtitude", startGPSLongtitude));
        props.add(OProperties.string("VideoUrl", videoUrl));
        props.add(OProperties.string("GPSDataUrl", gPSDataUrl));
        props.add(OProperties.string("MotionDataUrl", motionDataUrl));
        props.add(OProperties.double_("CoveredDistance", coveredDistance));
        props.add(OProperties.double_("Fastest", fastest));
        props.add(OProperties.double_("Slowest", slowest));
        props.add(OProperties.double_("Average", average));
        // Enums are sent as their numeric id, or as null when unset.
        props.add(OProperties.int32("VideoTypeID", videoTypeID == null ? null : videoTypeID.id));
        props.add(OProperties.int32("VideoOrientationID", videoOrientationID == null ? null : videoOrientationID.id));
        return props;
    }
}
