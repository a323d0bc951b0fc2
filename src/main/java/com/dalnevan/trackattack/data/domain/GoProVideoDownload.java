/*
 * Records one video file being downloaded from a camera for a race: where it comes from, which
 * camera and race fragment it belongs to, where it is saved and how far it has got. The full
 * constructor copies these from a race video record and the camera, and starts the state at NEW.
 * The no-argument constructor leaves every field at its default, including a null state, for the
 * setters to fill.
 */
package com.dalnevan.trackattack.data.domain;

import com.torterex.wsdk.domain.camera.GoProCamera;
import com.dalnevan.trackattack.data.remote.RM_RaceVideo;

public class GoProVideoDownload {
    /**
     * Only NEW is assigned in this class; every other state arrives through setDownloadState.
     */
    public enum DownloadState {
        NEW,
        IN_PROGRESS,
        SUCCEED,
        FAILED,
        CANCELED
    }

    private String uri;
    private String cameraName;
    private String cameraGuid;
    private String raceId;
    /**
     * Taken from the race video's sequence number, marking which fragment of the race this file
     * is.
     */
    private int videoFragmentNumber;
    /**
     * Supplied by the caller at construction, not created here.
     */
    private long downloadId;
    private String targetFile;
    private DownloadState downloadState;

    public GoProVideoDownload() { }

    public GoProVideoDownload(RM_RaceVideo raceVideo, String uri, GoProCamera camera, long downloadId, String targetPath) {
        this.uri = uri;
        this.cameraName = camera.getName();
        this.cameraGuid = camera.getGuid();
        this.downloadId = downloadId;
        this.targetFile = targetPath;
        this.raceId = raceVideo.getRaceID();
        this.videoFragmentNumber = raceVideo.getSeq();
        this.downloadState = DownloadState.NEW;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getCameraName() {
        return cameraName;
    }

    public void setCameraName(String cameraName) {
        this.cameraName = cameraName;
    }

    public String getCameraGuid() {
        return cameraGuid;
    }

    public void setCameraGuid(String cameraGuid) {
        this.cameraGuid = cameraGuid;
    }

    public String getRaceId() {
        return raceId;
    }

    public void setRaceId(String raceId) {
        this.raceId = raceId;
    }

    public int getVideoFragmentNumber() {
        return videoFragmentNumber;
    }

    public void setVideoFragmentNumber(int videoFragmentNumber) {
        this.videoFragmentNumber = videoFragmentNumber;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public String getTargetFile() {
        return targetFile;
    }

    public void setTargetFile(String targetFile) {
        this.targetFile = targetFile;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(DownloadState downloadState) {
        this.downloadState = downloadState;
    }
}
