/*
 * Lists the upload stages with codes declared in ascending order, so progress is tested by
 * comparing codes; for example a code of at least 50 means GPS data is done.
 */
package com.dalnevan.trackattack.data.upload;

public enum DataUploadStatus {
    NONE(0),
    NEW(1),
    SessionMetadataUploading(20),
    SessionMetadataUploaded(30),
    GPSUploading(40),
    GPSUploaded(50),
    MotionUploading(55),
    MotionUploaded(56),
    Starting(60),
    Started(70),
    Canceling(80),
    Cancelled(90),
    ExceededRetries(100),
    Completing(110),
    Completed(120);

    public final int code;
    DataUploadStatus(int code) {
        this.code = code;
    }

    /**
     * Maps a stored code back to its constant, e.g. 55 gives MotionUploading; an unknown code
     * gives NONE.
     */
    public static DataUploadStatus create(int value) {
        for (DataUploadStatus s : DataUploadStatus.values()) {
            if (value == s.code) {
                return s;
            }
        }
        return NONE;
    }

    /**
     * Returns true once the session metadata has been uploaded.
     */
    public boolean isAllMetadataUploaded() {
        return this.code >= SessionMetadataUploaded.code;
    }
}
