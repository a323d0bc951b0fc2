/*
 * Uploads a race's recorded video in blocks from a background intent service, after first sending
 * the race's GPS and motion data. onHandleIntent picks one race through prepareVideoUpload,
 * repairs lap GPS indices and builds the per-file list if needed. Then, for each unfinished file,
 * it starts VideoBlockUploader threads and waits on a latch until they stop. Workers claim pending
 * blocks from the local database under a shared static lock, upload them, record the results and
 * resize later blocks from the measured upload time. Once every file is committed and no blocks
 * remain, finalizeVideoUpload marks the race done, and the finally block schedules the next
 * attempt.
 */
package com.dalnevan.trackattack.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import com.dalnevan.trackattack.data.FileDataAccess;
import com.dalnevan.trackattack.data.RaceMarkers;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.datastore.LocationStore;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.AzureBlobHelper;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.data.remote.RM_RaceVideo;
import com.dalnevan.trackattack.data.upload.DataBlock;
import com.dalnevan.trackattack.data.upload.DataUploadStatus;
import com.dalnevan.trackattack.data.upload.RM_RaceDataUpload;
import com.dalnevan.trackattack.data.upload.UploadWorker;
import com.dalnevan.trackattack.data.upload.VideoFileForUpload;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoUploadService extends IntentService {

    private static final Object VIDEO_UPLOADER_LOCKER = new Object();
    private static final int NUM_VIDEO_UPLOAD_WORKERS = 1;
    /**
     * Points to the running service while it processes a race, so that the static onResetUpload
     * can reach the live workers.
     */
    private static VideoUploadService INSTANCE;

    /**
     * Counts consecutive successful blocks whose upload time fell outside the 4–6 s window and
     * whose resized length differed by more than 20% from the block before last. It is shared by
     * all workers of this service instance.
     */
    private AtomicInteger unoptimalBlocksInTheRow = new AtomicInteger(0);
    private static final int MAX_UNOPTIMAL_BLOCKS_IN_THE_ROW = 5;

    private static final int WIFI_WAIT_INTERVAL = 10 * 1000; // 10 seconds
    /**
     * An upload lasting between MIN and MAX counts as well sized. Outside that range, the next
     * size is scaled so that a block would take about OPT_BLOCK_UPL_TIME.
     */
    private static final long MIN_BLOCK_UPL_TIME = 4000; // 4 sec
    private static final long MAX_BLOCK_UPL_TIME = 6000; // 6 sec
    private static final long OPT_BLOCK_UPL_TIME = 5000; // 5 sec

    /**
     * Block uploaders for the file in progress. They are rebuilt for each file and cleared after
     * it, and onResetUpload reads them from other threads.
     */
    private List<VideoBlockUploader> uploaders;
    /**
     * Video files of the race being processed, as loaded from or written to the local database.
     */
    private List<VideoFileForUpload> videoFiles;

    public VideoUploadService() {
        super("VideoUploadService");
    }

    /**
     * Broadcasts a status-changed intent that carries the race ID, then sends the upload record
     * through AzureGateway2.upsert. The upsert result is not checked here.
     */
    private void notifyUploadProgressChanged(RM_RaceDataUpload upload) {
        Intent broadcast = new Intent("com.dalnevan.trackattack.BROADCAST_UPLOAD_STATUS_CHANGED");
        broadcast.putExtra("com.dalnevan.trackattack.UPLOAD_RACE_ID", upload.getRaceID());
        sendBroadcast(broadcast);
        AzureGateway2.upsert(upload);
    }

    /**
     * Picks one upload in priority order. First comes one whose status lies between Starting and
     * Completing and that is still scheduled. Next comes one with all metadata uploaded, not yet
     * Completed, scheduled and forced. Last comes the same without the forced condition. Returns
     * null when nothing qualifies, for example when no race is scheduled.
     */
    private RM_RaceDataUpload findSiutableRaceForVideoUpload() {
        // Get a list of races that are being uploaded now
        List<RM_RaceDataUpload> allUploads = LocalDataAccess.getRaceDataUploads();
        for (RM_RaceDataUpload uploading : allUploads) {
            // Filter on upload status first
            if (uploading.getLocalUploadStatus().code >= DataUploadStatus.Starting.code && uploading.getLocalUploadStatus().code <= DataUploadStatus.Completing.code) {
                RaceMarkers rm = LocalDataAccess.getRaceMarkers(uploading.getRaceID());
                if (rm.isSheduledForUpload()) {
                    return uploading;
                }
            }
        }

        // If came here we should search for any upload which is either forced or scheduled
        for (RM_RaceDataUpload uploading : allUploads) {
            if (uploading.getLocalUploadStatus().isAllMetadataUploaded() &&
                    uploading.getLocalUploadStatus().code < DataUploadStatus.Completed.code) {
                RaceMarkers rm = LocalDataAccess.getRaceMarkers(uploading.getRaceID());
                if (rm.isSheduledForUpload() && rm.isForceUpload())
                    return uploading;
            }
        }

        // This third pass also accepts unforced uploads, so among uploads that pass this status
        // check a forced one is always chosen before an unforced one.
        for (RM_RaceDataUpload uploading : allUploads) {
            if (uploading.getLocalUploadStatus().isAllMetadataUploaded() &&
                    uploading.getLocalUploadStatus().code < DataUploadStatus.Completed.code) {
                RaceMarkers rm = LocalDataAccess.getRaceMarkers(uploading.getRaceID());
                if (rm.isSheduledForUpload()) {
                    return uploading;
                }
            }
        }

        return null;
    }

    /**
     * Returns the chosen upload ready for block transfer, or null. GPS and motion data go first
     * through UploadWorker. If the status on this object has not reached MotionUploaded after
     * those calls, null is returned and the race waits for a later run.
     */
    private RM_RaceDataUpload prepareVideoUpload() {
        RM_RaceDataUpload upload = findSiutableRaceForVideoUpload();
        if (upload!=null) {
            UploadWorker uw = new UploadWorker(LocalDataAccess.getRace(upload.getRaceID()), upload);

            // Each stage is skipped once the status code shows it is done, so a rerun resumes at
            // the first unfinished stage.
            if (upload.getLocalUploadStatus().code < DataUploadStatus.GPSUploaded.code) {
                uw.uploadGPSData();
            }
            if (upload.getLocalUploadStatus().code < DataUploadStatus.MotionUploaded.code) {
                uw.uploadMotionData();
            }
            if (upload.getLocalUploadStatus().code >= DataUploadStatus.MotionUploaded.code) {

                // Make sure in progress blocks reset to new
                upload = LocalDataAccess.getRaceDataUpload(upload.getRaceID(), true);
                // Blocks left in a started state by an interrupted earlier run are reset so that
                // workers can claim them again, and each reset block is saved on its own.
                List<DataBlock> resetBlocks = upload.resetStartedDatablocks();
                for (DataBlock reset : resetBlocks) {
                    LocalDataAccess.updateBlockStatus(reset, upload);
                }

                // Split all files into blocks if not done yet
                if (upload.getBlocks().size() == 0 || upload.getRetry() > MAX_UNOPTIMAL_BLOCKS_IN_THE_ROW) {
                    // Blocks are rebuilt when none exist or after more than five failed finalize
                    // or commit attempts recorded in retry. They are computed for the first file
                    // that is not Completed, and curFile stays null if all files are Completed.
                    VideoFileForUpload curFile = null;
                    videoFiles = LocalDataAccess.getVideoFiles(upload.getRaceID());
                    for (VideoFileForUpload vfu : videoFiles) {
                        if (vfu.getUploadStatus() != DataUploadStatus.Completed) {
                            curFile = vfu;
                            break;
                        }
                    }

                    //Calculate Data blocks
                    UploadWorker.RecalculateDataBlocksforExistingRaceDataUpload(upload, DataBlock.DEFAULT_BLOCK_SIZE_BYTES, true, curFile);

                    // Give video upload a chance
                    upload.setRetry(0);
                    // Retry is cleared so the rebuild is not repeated on the next run. Saves after
                    // a block recalculation pass true throughout this class, while plain status
                    // saves pass false.
                    LocalDataAccess.update(upload, true);
                }

                // Calculated total video size if not done yet
                File video = FileDataAccess.getRaceLocalVideoLegacy(upload);
                // The size is set only when the legacy single-file path resolves to a file;
                // otherwise the stored size is left as it is.
                if (video != null) {
                    upload.setVideoSize(video.length());
                    LocalDataAccess.update(upload, false);
                }

                // Make sure percentage is calculated properly
                upload.calculatePercentageProgress(0, 0);
                // Zero is passed for the other files' uploaded and pending bytes here;
                // onHandleIntent supplies the per-file figures later.
                LocalDataAccess.update(upload, false);

                // Update the upload status to indicate that upload is starting
                notifyUploadProgressChanged(upload);

                return upload;
            }
        }

        return null;
    }

    /**
     * Fills in missing lap GPS indices. A lap needs repair if either its start or finish index is
     * null or 0. The location store is loaded once, only when the first such lap appears, and each
     * boundary time is mapped to the index of the closest recorded location.
     */
    private void fixLapIndices(RM_Race race) {
        LocationStore ls = null;
        // Make sure all laps have valid GPS Indices
        for (RM_RaceLap lap : race.getLaps()) {
            if (lap.getStIndex()==null || lap.getStIndex()==0 ||
                    lap.getfIndex()==null || lap.getfIndex()==0) {
                if (ls == null) {
                    ls = new LocationStore(race);
                    ls.load();
                }

                lap.setStIndex(ls.getIndex(ls.getClosest(lap.getStart().getTime())));
                lap.setfIndex(ls.getIndex(ls.getClosest(lap.getFinish().getTime())));

                // A lap is sent to the cloud and the race saved only when both new indices are
                // positive.
                if (lap.getStIndex()>0 && lap.getfIndex()>0) {
                    // Update lap and send lap info to the cloud immediately to make sure it is there
                    AzureGateway2.upsert(lap);
                    LocalDataAccess.update(race);
                }
            }
        }
    }

    /**
     * Clears the race's force and schedule markers first, so the selection passes and the worker
     * loop stop picking this race. It then moves the status to Completing and notifies listeners.
     */
    private void finalizeVideoUpload(RM_RaceDataUpload upload) {
        // Mark race as upload is not pending anymore
        RaceMarkers rm = LocalDataAccess.getRaceMarkers(upload.getRaceID());
        rm.setForceUpload(false);
        rm.setSheduledForUpload(false);
        LocalDataAccess.update(rm);

        upload.setLocalUploadStatus(DataUploadStatus.Completing);
        LocalDataAccess.update(upload, false);

        // Update the upload status to indicate that upload is completing
        notifyUploadProgressChanged(upload);

        // Finalize race upload to cloud
        upload.setRaceDataUploadStatusID(RM_RaceDataUpload.RM_RaceDataUploadStatus_UploadComplete);
        // Completed, the completion time and 100% are recorded only after the cloud upsert
        // succeeds. On failure the local status stays Completing and retry is incremented.
        boolean success = AzureGateway2.upsert(upload);
        if (success) {
            upload.setCompleteOn(new Date());
            upload.setLocalUploadStatus(DataUploadStatus.Completed);
            upload.setPercentageComplete(100);
            LocalDataAccess.update(upload, false);

            // Update the upload status to indicate that upload is done
            notifyUploadProgressChanged(upload);

        } else {
            upload.setRetry(upload.getRetry()+1);
            LocalDataAccess.update(upload, false);
        }
    }

    /**
     * Wi-Fi counts only when the radio is on and connected to a network.
     */
    public static boolean isWifiConnected(WifiManager wifiManager) {
        // The connection info is checked for null before its supplicant state is read. Because &&
        // short-circuits, a disabled radio skips both calls.
        return wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo() != null &&
                wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED;
    }

    /**
     * Stops the workers of a given race: each uploader whose race ID matches sets its reset flag
     * and leaves its loop at the next check, after any block in flight finishes. Does nothing when
     * there is no instance or uploader list.
     */
    public static void onResetUpload(RM_RaceDataUpload upload) {
        if (INSTANCE == null || INSTANCE.uploaders == null)
            return;

        for (int i=0; i<INSTANCE.uploaders.size(); i++) {
            INSTANCE.uploaders.get(i).onUploadReset(upload);
        }
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. Alarms are cancelled before
     * anything else and re-created in the finally block, so every exit, including the returns for
     * no session or no work, schedules the next attempt.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Cancel any existing alarms
        UploadHelper.cancelVideoUploadAlarms(VideoUploadService.this);

        try {
            // Do not even start upload if no session
            if (!(UserDataCache.getSession(VideoUploadService.this).isSuccellful())) {
                return;
            }

            // Null means no scheduled race is ready for video, and nothing else runs in this pass.
            RM_RaceDataUpload upload = prepareVideoUpload();

            // No tasks for video upload
            if (upload == null)
                return;

            INSTANCE = this;

            RM_Race race = LocalDataAccess.getRace(upload.getRaceID());
            // Lap indices are repaired before any video block is sent.
            fixLapIndices(race);

            // Get video file list
            videoFiles = LocalDataAccess.getVideoFiles(race.getRaceID());

            // Create if not created yet
            if (videoFiles.isEmpty()) {
                // On the first run, one entry is built per race video and stored, so later runs
                // resume from the saved per-file status.
                videoFiles = createFiles(race);
                for (VideoFileForUpload vfu : videoFiles) {
                    LocalDataAccess.upsert(vfu);
                }
            }

            // The status becomes Started and the override flag is cleared in one saved update
            // before any file is processed.
            upload.setLocalUploadStatus(DataUploadStatus.Started);
            upload.setOverrideStatusToStrating(false);

            LocalDataAccess.update(upload, false);

            // ================== Start uploading video files for the race ===================
            for (VideoFileForUpload vfu : videoFiles) {
                // Completed files are skipped, so a rerun after a failed commit continues with the
                // first unfinished file.
                if (vfu.getUploadStatus() != DataUploadStatus.Completed) {
                    // Calculate bytes uploaded already for other files
                    long uploadedBytes = 0;
                    long notUploadedBytes = 0;
                    // Totals for the other files: NEW ones count as still to upload, Completed
                    // ones as done, and files in any other status count in neither. With three 100
                    // MB files where the first is Completed and the third NEW, processing the
                    // second gives 100 MB uploaded and 100 MB pending.
                    for (VideoFileForUpload vfu2 : videoFiles) {
                        if (vfu.getSeq() == vfu2.getSeq())
                            continue;
                        if (vfu2.getUploadStatus() == DataUploadStatus.NEW)
                            notUploadedBytes += vfu2.getSizeBytes();
                        if (vfu2.getUploadStatus() == DataUploadStatus.Completed)
                            uploadedBytes += vfu2.getSizeBytes();
                    }

                    //Calculate Data blocks
                    if (vfu.getUploadStatus()==DataUploadStatus.NEW) {
                        // Blocks are computed for a file only when it is NEW; a file in another
                        // status keeps its saved blocks.
                        UploadWorker.RecalculateDataBlocksforExistingRaceDataUpload(upload, DataBlock.DEFAULT_BLOCK_SIZE_BYTES, true, vfu);
                        LocalDataAccess.update(upload, true);
                    }

                    upload.calculatePercentageProgress(uploadedBytes, notUploadedBytes);
                    // Update the upload status to indicate that upload is starting
                    notifyUploadProgressChanged(upload);

                    // Start workers to upload video data
                    CountDownLatch latch = new CountDownLatch(1);
                    // The latch starts at one, and each worker counts it down when it exits, so
                    // await returns as soon as the first worker finishes. With
                    // NUM_VIDEO_UPLOAD_WORKERS at 1, that is the only worker.
                    ArrayList<Thread> workers = new ArrayList<>();
                    uploaders = new ArrayList<>();
                    for (int i = 0; i < NUM_VIDEO_UPLOAD_WORKERS; i++) {
                        VideoBlockUploader vbu = new VideoBlockUploader(upload, latch, vfu, uploadedBytes, notUploadedBytes);
                        uploaders.add(vbu);

                        Thread thread = new Thread(vbu, "Data block upload worker #" + i);
                        workers.add(thread);
                        thread.start();
                    }

                    // Wait for all workers to finish before proceeding
                    try {
                        // Blocks the service thread until the worker stops, whether because the
                        // blocks are done, a reset arrived, the race was unscheduled or the thread
                        // was interrupted.
                        latch.await();
                    } catch (InterruptedException e) {
                        // On interrupt the instance is cleared and processing stops, and the
                        // finally block still schedules the next attempt.
                        INSTANCE = null;
                        return;
                    }

                    // Do not finalize block commit if canceled or if there are no blocks
                    if (uploaders.size()!=0 && !uploaders.get(0).isExternalReset && !upload.getBlocks().isEmpty()) {
                        // The commit runs only when uploaders exist, no external reset happened
                        // and the upload has blocks. A fresh copy is then reloaded so that the
                        // commit sees the block statuses the worker saved.
                        upload = LocalDataAccess.getRaceDataUpload(upload.getRaceID(), true);

                        // WE can now assemble the video file
                        boolean commitSuccess = AzureBlobHelper.commitBlocks(vfu, upload);
                        // A failed commit increments retry, saves and ends this run without
                        // touching later files. The next run restarts at this file, and after more
                        // than five such failures prepareVideoUpload rebuilds the blocks.
                        if (!commitSuccess) {

                            upload.setRetry(upload.getRetry()+1);
                            LocalDataAccess.update(upload, false);
                            return;
                        }

                        // Only a committed file is marked Completed and saved.
                        vfu.setUploadStatus(DataUploadStatus.Completed);
                        LocalDataAccess.upsert(vfu);
                    }
                    // Cleared so that onResetUpload finds no stale uploaders between files.
                    uploaders.clear();
                }
            }

            // The race is finalized only when every file is Completed and the reloaded upload has
            // no unuploaded blocks; otherwise nothing more happens in this run.
            boolean allFilesUploaded = true;
            for (VideoFileForUpload vfu :videoFiles) {
                if (vfu.getUploadStatus()!=DataUploadStatus.Completed) {
                    allFilesUploaded = false;
                    break;
                }
            }

            // Attempt to update the status to completed as well
            if (allFilesUploaded) {
                upload = LocalDataAccess.getRaceDataUpload(upload.getRaceID(), true);
                // If no outstanding data blocks left then the upload is completed
                if (!upload.hasUnuploadedBlocks()) {
                    finalizeVideoUpload(upload);
                }
            }

            INSTANCE = null;
        } finally {
            // Schedule next attempts for the upload if required
            UploadHelper.setUpVideoUploadAlarms(VideoUploadService.this);
        }
    }

    /**
     * Builds one NEW entry per recorded race video, with its sequence, race ID and a path in the
     * race folder named from the race ID and sequence; race ID 42 with sequence 1 gives 42_1.mp4.
     * The entries are returned unsaved, and the caller stores them.
     */
    private static List<VideoFileForUpload> createFiles(RM_Race race) {
        List<VideoFileForUpload> vids = new ArrayList<>();
        File raceFolder = FileDataAccess.getRaceFolder(race.getRaceID());
        for (RM_RaceVideo vid : race.getVideos()) {
            VideoFileForUpload v = new VideoFileForUpload();

            v.setUploadStatus(DataUploadStatus.NEW);
            v.setSeq(vid.getSeq());
            v.setRaceId(race.getRaceID());
            v.setPath(new File(raceFolder, vid.getRaceID() + "_" + vid.getSeq() + ".mp4").getPath());

            vids.add(v);
        }
        return vids;
    }

    /**
     * Worker loop for one video file. It claims the next free block under VIDEO_UPLOADER_LOCKER,
     * uploads it outside the lock, then records the outcome and progress under the lock again, so
     * the lock is held only around database reads and writes.
     */
    private class VideoBlockUploader implements Runnable {
        private final RM_RaceDataUpload upload;
        private final CountDownLatch latch;
        private final VideoFileForUpload videoFile;
        private final long uploadedBytes;
        private final long notUploadedBytes;
        /**
         * Volatile because onResetUpload sets it from another thread while run reads it at the top
         * of each loop pass.
         */
        private volatile boolean isExternalReset = false;

        public VideoBlockUploader(RM_RaceDataUpload upload, CountDownLatch latch, VideoFileForUpload videoFileForUpload, long uploadedBytes, long notUploadedBytes) {
            this.upload = upload;
            this.latch = latch;
            this.videoFile = videoFileForUpload;
            this.uploadedBytes = uploadedBytes;
            this.notUploadedBytes= notUploadedBytes;
        }

        /**
         * Matches by race ID, so a reset for another race leaves this worker running.
         */
        public void onUploadReset(RM_RaceDataUpload upload) {
            if (this.upload.getRaceID().equals(upload.getRaceID())) {
                isExternalReset = true;
            }
        }

        @Override
        public void run() {
            try {

                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                // Continue until all blocks are uploaded
                while (!isExternalReset) {
                    // Wait for wifi connection unless upload is forced
                    RaceMarkers rm = LocalDataAccess.getRaceMarkers(upload.getRaceID());
                    // Without a Wi-Fi connection, only a forced upload goes ahead. Otherwise the worker
                    // sleeps and checks again.
                    if (isWifiConnected(wifiManager) || rm.isForceUpload()) {

                        // Leaves the loop once the race is no longer scheduled; the finally block
                        // still counts the latch down.
                        if (!rm.isSheduledForUpload()) {
                            break;
                        }

                        // Get index of the next pending video block
                        DataBlock dataBlock = null;
                        // The claim works on a freshly loaded copy while holding the lock. Blocks
                        // in Starting, Started or Completed are skipped, and the first other block
                        // is taken.
                        synchronized (VIDEO_UPLOADER_LOCKER) {
                            RM_RaceDataUpload dbUpdate = LocalDataAccess.getRaceDataUpload(upload.getRaceID(), true);
                            for (int i = 0; i < dbUpdate.getBlocks().size(); i++) {
                                // Check again if block is not being uploaded or uploaded in the meantime
                                if (dbUpdate.getBlocks().get(i).getLocalUploadStatus().code == DataUploadStatus.Starting.code ||
                                        dbUpdate.getBlocks().get(i).getLocalUploadStatus().code == DataUploadStatus.Started.code ||
                                        dbUpdate.getBlocks().get(i).getLocalUploadStatus().code == DataUploadStatus.Completed.code) {
                                    continue;
                                }

                                // Found next block
                                dataBlock = dbUpdate.getBlocks().get(i);
                                break;
                            }

                            // All pending video data blocks are uploaded
                            if (dataBlock == null) {
                                // With no free block left the worker ends, and breaking out of the
                                // synchronized block releases the lock.
                                break;
                            }

                            // Mark block as being uploaded
                            dataBlock.setLocalUploadStatus(DataUploadStatus.Started);
                            dataBlock.setLastUpdated(new Date());
                            // The Started mark is saved before the lock is released, which hides
                            // this block from the next claim.
                            LocalDataAccess.updateBlockStatus(dataBlock, upload);
                        }

                        // Upload video block
                        UploadWorker uw = new UploadWorker(LocalDataAccess.getRace(upload.getRaceID()), upload);

                        long start = System.currentTimeMillis();
                        boolean blockSuccess = uw.uploadBlock(dataBlock, videoFile);
                        // Wall-clock duration of the transfer, used below to size later blocks.
                        long timeToUpload = System.currentTimeMillis() - start;

                        // Update upload and check for completion
                        synchronized (VIDEO_UPLOADER_LOCKER) {

                            // Refresh the upload
                            RM_RaceDataUpload dbUpdate = LocalDataAccess.getRaceDataUpload(upload.getRaceID(), true);

                            // Success marks the block Completed both in the database and in the
                            // reloaded upload, so the later save of that upload keeps the status.
                            if (blockSuccess) {
                                dataBlock.setLocalUploadStatus(DataUploadStatus.Completed);
                                LocalDataAccess.updateBlockStatus(dataBlock, dbUpdate);
                                dbUpdate.updateBlockStatus(dataBlock);

                                boolean optimizeBlocks = false;
                                long newBlockSize = dataBlock.getBlockSize();
                                // Resizing is considered only when the time falls outside the 4–6
                                // s window and unuploaded blocks remain.
                                if ((timeToUpload < MIN_BLOCK_UPL_TIME || timeToUpload > MAX_BLOCK_UPL_TIME) &&
                                        dbUpdate.hasUnuploadedBlocks()) {
                                    // Scales the size to take about 5 s: a 1,000,000-byte block
                                    // that took 2,000 ms gives 5000 × 1,000,000 / 2,000 =
                                    // 2,500,000 bytes, then the cap at MAX_BLOCK_SIZE_BYTES
                                    // applies. A time of 0 gives Infinity, which the cast turns
                                    // into Long.MAX_VALUE, so the cap still applies.
                                    newBlockSize = (long)((double) OPT_BLOCK_UPL_TIME * ((double)dataBlock.getBlockSize()/(double)timeToUpload));
                                    if (newBlockSize > DataBlock.MAX_BLOCK_SIZE_BYTES) {
                                        newBlockSize = DataBlock.MAX_BLOCK_SIZE_BYTES;
                                    }
                                    // The change counts only when the new size differs by more
                                    // than 20% from the block before last: against 1,000,000
                                    // bytes, sizes from 800,000 to 1,200,000 are close enough.
                                    if (((double)newBlockSize / (double)(dbUpdate.getBlockBeforeLastOrNull().getBlockSize()) < 0.8) ||
                                            ((double)newBlockSize / (double)(dbUpdate.getBlockBeforeLastOrNull().getBlockSize()) > 1.2)) {
                                        optimizeBlocks = true;
                                    }
                                }

                                if (optimizeBlocks) {
                                    // Recalculation waits until the counter exceeds
                                    // MAX_UNOPTIMAL_BLOCKS_IN_THE_ROW. Counts 0 to 5 are only
                                    // incremented, so the seventh consecutive mismatch triggers it
                                    // and resets the count.
                                    if (MAX_UNOPTIMAL_BLOCKS_IN_THE_ROW < unoptimalBlocksInTheRow.get()) {
                                        UploadWorker.RecalculateDataBlocksforExistingRaceDataUpload(dbUpdate, newBlockSize, false, videoFile);
                                        // Make sure no other upload thread saved the changes
                                        dbUpdate.updateBlockStatus(dataBlock);
                                        LocalDataAccess.update(dbUpdate, true);
                                        unoptimalBlocksInTheRow.set(0);
                                    } else {
                                        unoptimalBlocksInTheRow.incrementAndGet();
                                    }
                                } else {
                                    // A well-sized block breaks the run.
                                    unoptimalBlocksInTheRow.set(0);
                                }
                            } else {
                                // A failed block returns to NEW for another attempt until its
                                // retry count reaches MAX_UPLOAD_RETRIES. At that point all blocks
                                // of the file are rebuilt at the default size instead.
                                dataBlock.setRetry(dataBlock.getRetry()+1);
                                if (dataBlock.getRetry() < DataBlock.MAX_UPLOAD_RETRIES) {
                                    dataBlock.setLocalUploadStatus(DataUploadStatus.NEW);
                                    LocalDataAccess.updateBlockStatus(dataBlock, dbUpdate);
                                    dbUpdate.updateBlockStatus(dataBlock);
                                } else {
                                    UploadWorker.RecalculateDataBlocksforExistingRaceDataUpload(dbUpdate, DataBlock.DEFAULT_BLOCK_SIZE_BYTES, true, videoFile);
                                    LocalDataAccess.update(dbUpdate, true);
                                }
                            }

                            // Progress includes the other files' totals captured when this worker
                            // was created.
                            dbUpdate.calculatePercentageProgress(uploadedBytes, notUploadedBytes);
                            LocalDataAccess.update(dbUpdate, false);

                            // Update the upload status to indicate overall progress
                            notifyUploadProgressChanged(dbUpdate);
                        }
                    } else {
                        // An interrupt during this sleep ends run through the catch, and the
                        // finally block still counts the latch down.
                        Thread.sleep(WIFI_WAIT_INTERVAL);
                    }
                }

            } catch (InterruptedException e) {
                // Thread is done
            } finally {
                // Signal that this worker is done with the job and prepare for exit
                latch.countDown();
            }
        }
    }
}
