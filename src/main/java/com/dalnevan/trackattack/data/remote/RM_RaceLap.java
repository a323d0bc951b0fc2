/*
 * Represents one lap of a race: its start and finish times and GPS reading indexes, 1-based order,
 * duration in ms, speed summary and links to its video and GPS data. It also carries the race,
 * user and vehicle ids it belongs to. create() builds a lap from two GPS readings, takes speed and
 * distance from an AbstractLocationStore, and folds the lap into the race's totals through
 * RM_Race.fixRaceLapStats(newlap), leaving it to the caller to add the lap to the race.
 * fromOEntity() and toProperties() map the same fields to and from OData properties under matching
 * names.
 */
package com.dalnevan.trackattack.data.remote;

import com.dalnevan.trackattack.data.datastore.AbstractLocationStore;
import com.dalnevan.trackattack.data.domain.GeoCoordinate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.odata4j.core.OEntity;
import org.odata4j.core.OProperties;
import org.odata4j.core.OProperty;

@SuppressWarnings("unused")
public class RM_RaceLap extends RM_GenericEntity {

    public static String TYPE_NAME = "RM_RaceLap";
    public static final String RACE_LAP_ID_FIELD = "LapID";
    private String lapID; // Lap ID
    private Integer stIndex; // Start Index
    private Integer fIndex; // Finish Index
    private Date start; // the timestamp of the start of this lap
    private Date finish; // the timestamp of the finish of this lap
    private Integer order; // the 1 based order of this lap
    private Integer duration; // Duration of this lap in MiliSeconds
    private Double fastest; // fastest calculated speed of this lap
    private Double slowest; // slowest calculated speed of this lap
    private Double average; // Overall calculated average speed
    private String videoUrl; // nullable link to the video
    private String gPSDataUrl; // link to the GPS data

    private Double coveredDistance;
    private String userID;
    private String raceID;
    private String vehicleId;

    /**
     * Start and finish both begin as now, and the fields are assigned directly, so duration stays
     * null until a setter or factory sets it.
     */
    private RM_RaceLap() {
        this.start = new Date();
        this.finish = new Date();
        this.gPSDataUrl = "";
    }

    public String getUUID() {
        return lapID;
    }

    public String getLapID() {
        return lapID;
    }

    public void setLapID(String lapID) {
        this.lapID = lapID;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getRaceID() {
        return raceID;
    }

    public void setRaceID(String raceID) {
        this.raceID = raceID;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public Integer getStIndex() {
        return stIndex;
    }

    public void setStIndex(Integer stIndex) {
        this.stIndex = stIndex;
    }

    public Integer getfIndex() {
        return fIndex;
    }

    public void setfIndex(Integer fIndex) {
        this.fIndex = fIndex;
    }

    public Date getStart() {
        return start;
    }

    /**
     * Keeps duration equal to finish minus start whenever finish is set. For example, start 10,000
     * ms and finish 70,000 ms give 60,000. setDuration() writes duration without touching either
     * time.
     */
    public void setStart(Date start) {
        this.start = start;
        if(finish != null) {
            this.duration = (int)(finish.getTime() - this.start.getTime());
        }
    }

    public Date getFinish() {
        return finish;
    }

    /**
     * Does the same recomputation as setStart(), from the other end.
     */
    public void setFinish(Date finish) {
        this.finish = finish;
        if(start != null) {
            this.duration = (int)(this.finish.getTime() - start.getTime());
        }
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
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

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getVideoUrlForPlayer() {
        return AzureConstants.VIDEOS_URL + videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    @SuppressWarnings("WeakerAccess")
    public String getgPSDataUrl() {
        return gPSDataUrl;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void setgPSDataUrl(String gPSDataUrl) {
        this.gPSDataUrl = gPSDataUrl;
    }

    public Double getCoveredDiatance() {
        return coveredDistance;
    }

    public void setCoveredDistance(Double covered) {
        this.coveredDistance = covered;
    }


    @Override
    protected String getCreatedOnName() {
        return null;
    }

    @Override
    protected String getUpdatedOnName() {
        return null;
    }

    public static RM_RaceLap createEmpty() {
        return new RM_RaceLap();
    }

    /**
     * Looks up both readings by their position in the store's coordinate list, then delegates to
     * the GeoCoordinate overload, so locationStore must not be null here.
     */
    public static RM_RaceLap create(int start, int end, AbstractLocationStore locationStore, RM_Race race) {
        return create(locationStore.getCoordinates().get(start), locationStore.getCoordinates().get(end), locationStore, race);
    }

    /**
     * Builds a lap between two readings, with a random id and a duration taken from their
     * timestamps. The race's ids are copied so the lap is linked to it.
     */
    public static RM_RaceLap create(GeoCoordinate start, GeoCoordinate end, AbstractLocationStore locationStore, RM_Race race) {
        RM_RaceLap raceLap = new RM_RaceLap();

        raceLap.start = new Date(start.getTimestamp());
        raceLap.finish = new Date(end.getTimestamp());
        raceLap.lapID = UUID.randomUUID().toString();
        // Sets the order one past the race's current lap count, which assumes the lap is not in
        // the race yet. getLaps() also re-sorts the race's list.
        raceLap.order = race.getLaps().size() + 1;
        raceLap.duration = (int)(end.getTimestamp() - start.getTimestamp());

        raceLap.raceID = race.getRaceID();
        raceLap.userID = race.getUserID();
        raceLap.vehicleId = race.getVehicleId();

        // Without a store, the indexes, speeds and distance stay null.
        if(locationStore != null) {
            raceLap.stIndex = locationStore.getIndex(start);
            raceLap.fIndex = locationStore.getIndex(end);
            final AbstractLocationStore.LocationStats stats = locationStore.getStats(raceLap);
            raceLap.fastest = stats.getTopSpeed();
            raceLap.slowest = stats.getLowSpeed();
            raceLap.average = stats.getAvgSpeed();
            raceLap.coveredDistance = stats.getCoveredDistance();
        }

        // Updates the race's totals as if the lap were already included. The lap itself is not
        // added to race.getLaps(), so the caller adds it, and a later fixRaceLapStats() then
        // counts it from the list.
        race.fixRaceLapStats(raceLap);

        return raceLap;
    }

    /**
     * Follows the same rule as RM_Race.calculateCurrentDuration(): finish minus start, now minus
     * start without a finish, and 0 without a start. Unlike the duration field, the result is not
     * cast to int.
     */
    public long calculateDuration() {
        return this.start != null && this.finish != null
                ? this.finish.getTime() - this.start.getTime()
                : this.start != null
                ? System.currentTimeMillis() - this.start.getTime()
                : 0;
    }

    public static RM_RaceLap fromOEntity(final OEntity entity) {
        if (entity == null)
            return null;

        // The placeholder times from createEmpty() are overwritten by the entity's Start and
        // Finish, and duration is read as stored, not recomputed.
        final RM_RaceLap lap = createEmpty();
        lap.lapID = string(entity, RACE_LAP_ID_FIELD);
        lap.raceID = string(entity, "RaceID");
        lap.userID = string(entity, "UserID");
        lap.vehicleId = string(entity, "VehicleID");
        lap.stIndex = integer(entity, "StIndex");
        lap.fIndex = integer(entity, "FIndex");
        lap.order = integer(entity, "Order");
        lap.duration = integer(entity, "Duration");
        lap.start = date(entity, "Start");
        lap.finish = date(entity, "Finish");
        lap.fastest = dbl(entity, "Fastest");
        lap.slowest = dbl(entity, "Slowest");
        lap.average = dbl(entity, "Average");
        lap.coveredDistance = dbl(entity, "CoveredDistance");
        lap.videoUrl = string(entity, "VideoUrl");
        lap.gPSDataUrl = string(entity, "GPSDataUrl");
        return lap;
    }

    @Override
    protected List<OProperty<?>> toProperties() {
        final List<OProperty<?>> props = new ArrayList<>();
        // Property names match those read in fromOEntity(). The four id fields go through guid(),
        // and the rest are written as typed properties.
        props.add(guid(RACE_LAP_ID_FIELD, lapID));
        props.add(guid("RaceID", raceID));
        props.add(guid("UserID", userID));
        props.add(guid("VehicleID", vehicleId));
        props.add(OProperties.int32("StIndex", stIndex));
        props.add(OProperties.int32("FIndex", fIndex));
        props.add(OProperties.int32("Order", order));
        props.add(OProperties.int32("Duration", duration));
        props.add(OProperties.datetime("Start", start));
        props.add(OProperties.datetime("Finish", finish));
        props.add(OProperties.double_("Fastest", fastest));
        props.add(OProperties.double_("Slowest", slowest));
        props.add(OProperties.double_("Average", average));
        props.add(OProperties.double_("CoveredDistance", coveredDistance));
        props.add(OProperties.string("VideoUrl", videoUrl));
        props.add(OProperties.string("GPSDataUrl", gPSDataUrl));
        return props;
    }
}
