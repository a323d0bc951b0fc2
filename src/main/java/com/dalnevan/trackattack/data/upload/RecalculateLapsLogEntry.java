/*
 * Records which Status step a race has reached in lap recalculation, storing the step as the enum
 * ordinal so it can be kept as a plain int; create starts a race at DELETE_LAPS.
 */
package com.dalnevan.trackattack.data.upload;

public class RecalculateLapsLogEntry {

    public enum Status {
        DELETE_LAPS, UPLOAD_LAPS, UPDATE_UPLOAD, FINISHED;
    }

    private String raceID;

    private int status;

    public String getRaceID() {
        return raceID;
    }

    public void setRaceID(String raceID) {
        this.raceID = raceID;
    }

    public Status getStatus() {
        Status status = Status.DELETE_LAPS;
        try {
            // An out-of-range stored int, such as 4 or -1, throws and is swallowed, so it reads as
            // DELETE_LAPS; reordering the enum would change what stored ints mean.
            status = Status.values()[this.status];
        } catch (Exception ignore) {
            // just return delete_laps
        }
        return status;
    }

    public void setStatus(Status status) {
        this.status = status.ordinal();
    }

    public int getStatusInt() {
        return status;
    }

    public void setStatusInt(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "[" + this.getStatus() + "] " + this.getRaceID();
    }

    public static RecalculateLapsLogEntry create(String newRaceId) {
        RecalculateLapsLogEntry obj = new RecalculateLapsLogEntry();
        obj.raceID = newRaceId;
        obj.setStatus(Status.DELETE_LAPS);
        return obj;
    }
}
