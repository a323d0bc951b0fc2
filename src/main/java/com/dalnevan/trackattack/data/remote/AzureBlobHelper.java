/*
 * Moves race files between the device and the server's file store over plain HTTP through
 * AzureDataAccessHttpRaw.send, reporting each outcome as a boolean or a name instead of throwing.
 * A video goes up in two steps: putBlock sends each DataBlock's byte range as a separately named
 * block, then commitBlocks sends the list of block ids that joins them into one blob. Both use the
 * same blob name and the same blockId encoding, so they must agree. GPS and motion files go up and
 * come back whole under names built from the race ID, and pictures are stored under fresh random
 * names.
 */
package com.dalnevan.trackattack.data.remote;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import com.dalnevan.trackattack.data.upload.DataBlock;
import com.dalnevan.trackattack.data.upload.RM_RaceDataUpload;
import com.dalnevan.trackattack.data.upload.VideoFileForUpload;
import com.dalnevan.trackattack.utils.SDCardUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import timber.log.Timber;

/**
 * The server's file store: video files sent block by block and then committed, the GPS and motion
 * files of a race, and profile and vehicle pictures.
 */
public final class AzureBlobHelper {

    private AzureBlobHelper() {
    }

    /**
     * Sends bytes startByte..startByte+blockSize of the video file as one block of its blob.
     */
    public static boolean putBlock(DataBlock block, RM_RaceDataUpload upload, VideoFileForUpload videoFile) {
        // The buffer is exactly the block's size, and readFully throws an IOException if the file
        // ends before filling it, so a short file yields false rather than a partial block.
        byte[] bytes = new byte[(int) block.getBlockSize()];
        try {
            RandomAccessFile file = new RandomAccessFile(videoFile.getFile(), "r");
            try {
                file.seek(block.getStartByte());
                file.readFully(bytes);
            } finally {
                file.close();
            }
        } catch (IOException e) {
            Timber.e(e, "Block %d of %s not read", block.getBlockId(), videoFile.getPath());
            return false;
        }
        // Base64 may contain '+', '/' and '=', so the id is URL-encoded here; the part from sas()
        // begins with '&' because the query already has '?comp=block'.
        return AzureDataAccessHttpRaw.send("PUT", AzureConstants.VIDEOS_URL + videoFile.generateBlobName()
                + "?comp=block&blockid=" + AzureDataAccessHttpRaw.encode(blockId(block)) + sas(upload), bytes) != null;
    }

    /**
     * Joins the upload's blocks, in block id order, into the video file's blob.
     */
    public static boolean commitBlocks(VideoFileForUpload videoFile, RM_RaceDataUpload upload) {
        // Sorted on a copy, so the upload's own list keeps its order.
        List<DataBlock> blocks = new ArrayList<>(upload.getBlocks());
        Collections.sort(blocks, new Comparator<DataBlock>() {
            @Override
            public int compare(DataBlock lhs, DataBlock rhs) {
                return lhs.getBlockId() - rhs.getBlockId();
            }
        });
        StringBuilder blockList = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><BlockList>");
        for (DataBlock block : blocks) {
            // Each id is built the same way as in putBlock, so the list names exactly the uploaded
            // blocks; Base64 ids need no XML escaping.
            blockList.append("<Latest>").append(blockId(block)).append("</Latest>");
        }
        blockList.append("</BlockList>");
        return AzureDataAccessHttpRaw.send("PUT", AzureConstants.VIDEOS_URL + videoFile.generateBlobName()
                + "?comp=blocklist" + sas(upload), blockList.toString().getBytes()) != null;
    }

    public static boolean putGpsFile(File gpsFile, String raceId) {
        return putFile(gpsFile, AzureConstants.DATA_URL + raceId + "gps.txt");
    }

    public static boolean putMotionDataFile(File motionFile, String raceId) {
        return putFile(motionFile, AzureConstants.DATA_URL + raceId + "motion.txt");
    }

    /**
     * Writes the race's GPS file (the race's GPS data URL, else "<raceId>gps.txt") to target.
     */
    public static boolean downloadGpsData(File target, String raceId, RM_Race race) {
        // With no race or no GPS data URL, raceId "r1" falls back to "r1gps.txt", the name
        // putGpsFile uploads under; either way the name is appended to DATA_URL.
        String name = race != null && !TextUtils.isEmpty(race.getGPSDataUrl()) ? race.getGPSDataUrl() : raceId + "gps.txt";
        return download(target, AzureConstants.DATA_URL + name);
    }

    public static boolean downloadMotionData(File target, String raceId) {
        return download(target, AzureConstants.DATA_URL + raceId + "motion.txt");
    }

    /**
     * Stores the picture as a JPEG under a new name and returns that name, or null on failure.
     */
    public static String putBitmap(Bitmap bitmap) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG quality 90 of 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // A random UUID name, so each call stores a new picture rather than replacing an old one;
        // only the name is returned, not the full URL.
        String name = UUID.randomUUID().toString() + ".jpg";
        return AzureDataAccessHttpRaw.send("PUT", AzureConstants.IMAGES_URL + name, jpeg.toByteArray()) != null ? name : null;
    }

    /**
     * Fixed width, so every block id of a blob has the same length, as the store requires.
     */
    private static String blockId(DataBlock block) {
        // Block 7 becomes "000007", six ASCII bytes that Base64 turns into eight characters with
        // no padding or line break; ids up to 999999 keep this width.
        return Base64.encodeToString(String.format(Locale.US, "%06d", block.getBlockId()).getBytes(), Base64.NO_WRAP);
    }

    private static String sas(RM_RaceDataUpload upload) {
        // Empty when there is no upload or no signature, so the URL keeps only its own query.
        return upload == null || TextUtils.isEmpty(upload.getSasSig()) ? "" : "&" + upload.getSasSig();
    }

    private static boolean putFile(File file, String url) {
        try {
            // The whole file is held in memory and sent as one PUT body.
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            FileInputStream in = new FileInputStream(file);
            try {
                SDCardUtils.copyFile(in, content);
            } finally {
                in.close();
            }
            return AzureDataAccessHttpRaw.send("PUT", url, content.toByteArray()) != null;
        } catch (IOException e) {
            Timber.e(e, "%s not read", file);
            return false;
        }
    }

    private static boolean download(File target, String url) {
        // A failed or non-2xx GET returns before target is opened, so an existing target file is
        // left as it was.
        byte[] content = AzureDataAccessHttpRaw.send("GET", url, null);
        if (content == null) {
            return false;
        }
        try {
            // Opening the stream empties any existing target; a 2xx answer with an empty body
            // leaves an empty file and returns true.
            FileOutputStream out = new FileOutputStream(target);
            try {
                out.write(content);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            Timber.e(e, "%s not written", target);
            return false;
        }
    }
}
