/*
 * Holds the status flags for one race, identified by a race ID. The flags record whether the race
 * is queued for upload or deletion, whether it came from the server, whether it must be uploaded
 * regardless, and which of its GPS, video and motion data have been deleted. Every flag starts
 * false. createAllNegative builds such an instance with only the ID set, and isAllDeleted combines
 * the three data-deletion flags.
 */
package com.dalnevan.trackattack.data;

public class RaceMarkers {
    private String raceID;
    private boolean sheduledForUpload = false;
    private boolean sheduledForDeletion = false;
    private boolean arrivedFromServer = false;
    private boolean forceUpload = false;
    private boolean gpsDeleted = false;
    private boolean videoDeleted = false;
    private boolean motionDeleted = false;
    /**
     * Kept apart from sheduledForDeletion, so a race can be marked for server-side deletion and
     * local deletion independently.
     */
    private boolean isSheduledForDeletionFromServer = false;

    public RaceMarkers() {
    }

    public String getRaceID() {
        return raceID;
    }

    public void setRaceID(String raceID) {
        this.raceID = raceID;
    }

    public boolean isSheduledForUpload() {
        return sheduledForUpload;
    }

    public void setSheduledForUpload(boolean sheduledForUpload) {
        this.sheduledForUpload = sheduledForUpload;
    }

    public boolean isForceUpload() {
        return forceUpload;
    }

    public void setForceUpload(boolean forceUpload) {
        this.forceUpload = forceUpload;
    }

    public boolean isSheduledForDeletion() {
        return sheduledForDeletion;
    }

    public void setSheduledForDeletion(boolean sheduledForDeletion) {
        this.sheduledForDeletion = sheduledForDeletion;
    }

    public boolean isGpsDeleted() {
        return gpsDeleted;
    }

    public void setGpsDeleted(boolean gpsDeleted) {
        this.gpsDeleted = gpsDeleted;
    }

    public boolean isVideoDeleted() {
        return videoDeleted;
    }

    public void setVideoDeleted(boolean videoDeleted) {
        this.videoDeleted = videoDeleted;
    }

    public boolean isMotionDeleted() {
        return motionDeleted;
    }

    public void setMotionDeleted(boolean motionDeleted) {
        this.motionDeleted = motionDeleted;
    }

    public boolean isArrivedFromServer() {
        return arrivedFromServer;
    }

    public void setArrivedFromServer(boolean arrivedFromServer) {
        this.arrivedFromServer = arrivedFromServer;
    }

    public boolean isSheduledForDeletionFromServer() {
        return isSheduledForDeletionFromServer;
    }

    public void setSheduledForDeletionFromServer(boolean sheduledForDeletionFromServer) {
        isSheduledForDeletionFromServer = sheduledForDeletionFromServer;
    }

    @Override
    public String toString(){
        StringBuilder bld = new StringBuilder();
        // Each flag prints as "+" when true and "-" when false, with a trailing space, e.g.
        // "sheduledForUpload:+ sheduledForDeletion:- arrivedFromServer:- forceUpload:- ". The ID,
        // the data-deletion flags and the server-deletion flag are not included.
        bld.append("sheduledForUpload:").append(sheduledForUpload ? "+ " : "- ")
           .append("sheduledForDeletion:").append(sheduledForDeletion ? "+ " : "- ")
           .append("arrivedFromServer:").append(arrivedFromServer ? "+ " : "- ")
           .append("forceUpload:").append(forceUpload ? "+ " : "- ");
        return bld.toString();
    }

    public boolean isAllDeleted() {
        // True only when GPS, motion and video are all marked deleted; if, say, video is still
        // present, the result is false.
        return gpsDeleted && motionDeleted && videoDeleted;
    }

    /**
     * Returns a fresh instance with every flag false and only the given ID set; a null ID stays
     * null.
     */
    public static RaceMarkers createAllNegative(String raceID){
        RaceMarkers rm = new RaceMarkers();
        rm.setRaceID(raceID);
        return rm;
    }
}
