/*
 * Describes one numbered video file of a race: its path, race ID, sequence number and upload
 * status, with helpers that open the file, measure it and build its blob name.
 */
package com.dalnevan.trackattack.data.upload;

import java.io.File;

public class VideoFileForUpload {

    private String path;
    private String raceId;
    private int seq;
    private DataUploadStatus uploadStatus;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public DataUploadStatus getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(DataUploadStatus uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public String getRaceId() {
        return raceId;
    }

    public void setRaceId(String raceId) {
        this.raceId = raceId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public File getFile () {
        return new File(path);
    }

    public long getSizeBytes() {
        // File.length returns 0 for a missing file, so calculateTotalVideoSize adds nothing for
        // it.
        return getFile().length();
    }

    public String generateBlobName() {
        // Example: race "r1" with seq 2 gives "r1_2.mp4".
        return raceId + "_" + seq + ".mp4";
    }
}
