/*
 * Holds one byte range of a race video for chunked upload: where it starts, how long it is, its
 * local upload status, a retry count and when it last changed. Blocks are built and re-sized in
 * UploadWorker and kept in order in RM_RaceDataUpload's block list.
 */
package com.dalnevan.trackattack.data.upload;

import java.util.Date;

public class DataBlock {

    /**
     * 262144 bytes; MIN is 4096 bytes, and UploadWorker clamps a requested block size into the
     * MIN..MAX range.
     */
    public static final long DEFAULT_BLOCK_SIZE_BYTES = 256 * 1024;
    public static final long MIN_BLOCK_SIZE_BYTES = 4 * 1024;
    public static final long MAX_BLOCK_SIZE_BYTES = 4094304L;
    public static final int MAX_UPLOAD_RETRIES = 9;

    private int blockId;
    private long startByte;
    private long blockSize;

    /**
     * A new block starts as NEW, a status that resetStartedDatablocks leaves untouched.
     */
    private DataUploadStatus localUploadStatus = DataUploadStatus.NEW;

    private int retry;

    private Date LastUpdated = new Date();

    public int getBlockId() {
        return blockId;
    }

    public void setBlockId(int blockId) {
        this.blockId = blockId;
    }

    public long getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(long blockSize) {
        this.blockSize = blockSize;
    }

    public DataUploadStatus getLocalUploadStatus() {
        return localUploadStatus;
    }

    public void setLocalUploadStatus(DataUploadStatus localUploadStatus) {
        this.localUploadStatus = localUploadStatus;
    }

    public Date getLastUpdated() {
        return LastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        LastUpdated = lastUpdated;
    }

    public int getRetry() {
        return retry;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }

    public long getStartByte() {
        return startByte;
    }

    public void setStartByte(long startByte) {
        this.startByte = startByte;
    }
}
