/*
 * Builds paths under a TrackAttack folder on the SD card that SDCardUtils picks: a folder per race
 * ID, a temp folder, and stacktrace and LOGS folders holding files named by timestamp. The helpers
 * return null when no card is available, and looking up a folder also creates it. Video lookups
 * return a file only if it exists, named either raceID.mp4 or raceID_seq.mp4. hasAnythingToUpload
 * weighs a race's upload status against which local files exist to decide whether any upload work
 * remains.
 */
package com.dalnevan.trackattack.data;

import android.os.Environment;

import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceVideo;
import com.dalnevan.trackattack.data.upload.DataUploadStatus;
import com.dalnevan.trackattack.data.upload.RM_RaceDataUpload;
import com.dalnevan.trackattack.data.upload.VideoFileForUpload;
import com.dalnevan.trackattack.utils.SDCardUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FileDataAccess {

    public static final String TRACK_ATTACK_FOLDER_NAME = "TrackAttack";
    public static final String SD_CARD_TEMP_FOLDER_NAME = "temp";

    private FileDataAccess() {
    }

    /**
     * Deletes each file directly inside the race folder and then the folder itself. Subfolders are
     * not entered, and File.delete does not remove a folder that still holds anything.
     */
    public static void dropRaceObjects(RM_Race race){
        File raceFolder = getRaceFolder(race);
        if (raceFolder == null) {
            return;
        }
        File[] raceFiles = raceFolder.listFiles();
        // listFiles returns null if the path is not a folder or an I/O error occurs.
        if (raceFiles != null) {
            for (File f : raceFiles) {
                f.delete();
            }
        }

        raceFolder.delete();
    }
    public static File getRaceFolder(RM_Race race){
        return getRaceFolder(race.getRaceID());
    }
    public static File getRaceFolder(RM_RaceDataUpload raceUpload){
        return getRaceFolder(raceUpload.getRaceID());
    }
    public static File getRaceFolder(String raceId) {
        // The race ID is passed to the card choice; the temp and log helpers pass null instead.
        SDCardUtils.SDCardInfo sdInfo = SDCardUtils.getPrefferedSDCard(raceId);

        if (sdInfo == null) {
            return null;
        }

        File trackAttackFolder = new File(sdInfo.rootPath, TRACK_ATTACK_FOLDER_NAME);
        File currentRaceFolder = new File(trackAttackFolder, raceId);
        // mkdirs can fail, which is why hasAnythingToUpload checks exists() on the folder it gets
        // back.
        if (!currentRaceFolder.exists()) {
            currentRaceFolder.mkdirs();
        }

        return currentRaceFolder;
    }
	
	/**
     * Gets a folder for temporary files on the preferred SD card.
     * @return folder object or null if no SD card is available
     */
    public static File getSDCardTempFolder() {
        SDCardUtils.SDCardInfo sdInfo = SDCardUtils.getPrefferedSDCard(null);
        File tempFolder = null;
        if (sdInfo != null) {
            File trackAttackFolder = new File(sdInfo.rootPath, TRACK_ATTACK_FOLDER_NAME);
            tempFolder = new File(trackAttackFolder, SD_CARD_TEMP_FOLDER_NAME);
            if (!tempFolder.exists()) {
                tempFolder.mkdirs();
            }
        }
        return tempFolder;
    }

    /** Returns a single File object that points to the race video file in the race folder.
     *  Video file is a single *.mp4 file.
     *  If such file doesn't exist - null returned;
     */
    public static File getRaceLocalVideoLegacy(RM_RaceDataUpload upload) {
        if (upload == null)
            return null;
        return getRaceLocalVideoLegacy(upload.getRaceID());
    }
    public static File getRaceLocalVideoLegacy(RM_Race race) {
        return getRaceLocalVideoLegacy(race.getRaceID());
    }
    public static File getRaceLocalVideoLegacy(String raceID) {
        File folder = getRaceFolder(raceID);
        File videoFile = null;

        if (folder != null) {
            // Legacy naming: a single video per race named after the race ID alone.
            videoFile = new File(folder, raceID + ".mp4");
            if (!videoFile.exists())
                videoFile = null;
        }
        return videoFile;
    }


    public static File getRaceLocalVideo(RM_RaceVideo video) {
        File folder = getRaceFolder(video.getRaceID());
        File videoFile = null;

        if (folder != null) {
            // Sequenced naming: race "abc" with seq 2 maps to abc_2.mp4.
            videoFile = new File(folder, video.getRaceID() + "_" + video.getSeq() + ".mp4");
            if (!videoFile.exists())
                videoFile = null;
        }
        return videoFile;
    }

    /**
     * Same naming as above, but built from an upload-side object, and null input gives null.
     */
    public static File getRaceLocalVideo(VideoFileForUpload raceVideo) {
        if (raceVideo == null)
            return null;
        File folder = getRaceFolder(raceVideo.getRaceId());

        File videoFile = null;

        if (folder != null) {
            videoFile = new File(folder, raceVideo.getRaceId() + "_" + raceVideo.getSeq() + ".mp4");
            if (!videoFile.exists())
                videoFile = null;
        }
        return videoFile;
    }

    public static File getRaceLocalVideoLegacy(RM_RaceVideo video) {
        File folder = getRaceFolder(video.getRaceID());
        File videoFile = null;

        if (folder != null) {
            videoFile = new File(folder, video.getRaceID() + ".mp4");
            if (!videoFile.exists())
                videoFile = null;
        }
        return videoFile;
    }

    public static File getStackTraceLogFile() {
        File result = null;
        // Files are only created when primary external storage is mounted.
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            SDCardUtils.SDCardInfo card = SDCardUtils.getPrefferedSDCard(null);
            if (card != null) {
                File trackAttack = new File(card.rootPath, FileDataAccess.TRACK_ATTACK_FOLDER_NAME);
                File stackTraceFolder = new File(trackAttack, "stacktrace");

                if (!stackTraceFolder.exists()) {
                    stackTraceFolder.mkdirs();
                }
                // The timestamp goes down to milliseconds and its fields run from year down, so
                // file names sort in time order.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss.SSS", Locale.getDefault());

                result = new File(stackTraceFolder, formatter.format(new Date()) +
                        ".txt");
            }
        }
        return result;
    }

    public static File getLogFile() {
        File result = null;
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            SDCardUtils.SDCardInfo card = SDCardUtils.getPrefferedSDCard(null);
            if (card != null) {
                File trackAttack = new File(card.rootPath, FileDataAccess.TRACK_ATTACK_FOLDER_NAME);
                File logsFolder = new File(trackAttack, "LOGS");

                if (!logsFolder.exists()) {
                    logsFolder.mkdirs();
                }
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss.SSS", Locale.getDefault());

                // The ".log.txt" suffix sets these files apart from the stack-trace files.
                result = new File(logsFolder, formatter.format(new Date()) + ".log.txt");
            }
        }
        return result;
    }

    public static boolean hasAnythingToUpload(RM_RaceDataUpload upload) {
        // Status codes are compared as numbers; a code of Completed or higher means nothing is
        // left to upload.
        if (upload.getLocalUploadStatus().code >= DataUploadStatus.Completed.code)
            return false; // race already uploaded to Azure.

        File localFolder = getRaceFolder(upload);
        if (localFolder == null || !localFolder.exists())
            return false; // local folder doesn't exists, error in processing.
        // if race has video not uploaded to server yet

        File video = FileDataAccess.getRaceLocalVideoLegacy(upload);
        Boolean result = false;
        // While the status is below Completed, a legacy single video file alone is enough to
        // return true.
        if (upload.getLocalUploadStatus().code < DataUploadStatus.Completed.code &&
                video != null) {
            result = true;
        } else {
            //if race has motion data (for GPS), which was not uploaded yet
            result = (new File(getRaceFolder(upload), "MotionRecords.txt")).exists() &&
                    (upload.getLocalUploadStatus().code < DataUploadStatus.MotionUploaded.code);
            // Motion records are checked first. Only when they are missing or past MotionUploaded
            // are the GPS records checked.
            if (result) {
                result = true;
            } else {
                // For example, a race with only GPSRecords.txt and a status below GPSUploaded
                // returns true.
                result = (new File(getRaceFolder(upload), "GPSRecords.txt")).exists() &&
                        (upload.getLocalUploadStatus().code < DataUploadStatus.GPSUploaded.code);
            }
        }
        return result;
    }

}
