package com.dalnevan.trackattack.data.upload;

import com.dalnevan.trackattack.data.FileDataAccess;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.AzureBlobHelper;
import com.dalnevan.trackattack.data.remote.RM_Race;

import java.io.File;
import java.util.Date;

/**
 * Runs the upload stages in order: session metadata, then GPS, then motion. Each stage acts only
 * when the local status shows the previous stage finished. Otherwise it reports whether its own
 * stage was already passed.
 */
public class UploadWorker {

	private final RM_Race race;
	private final RM_RaceDataUpload upload;

	public UploadWorker(RM_Race race, RM_RaceDataUpload upload) {
		this.upload = upload;
		this.race = race;
	}

	public boolean uploadBlock(DataBlock block, VideoFileForUpload videoFile) {
		return AzureBlobHelper.putBlock(
				block,
				upload,
				videoFile);
	}

	public boolean uploadGPSData() {
		boolean gpsDataFileUploadedSuccessfully = true;
		DataUploadStatus fallBackStatus = upload.getLocalUploadStatus();

		// A leftover GPSUploading status means the process stopped mid-transfer. It is treated as
		// "metadata done" so the file is sent again.
		if (fallBackStatus == DataUploadStatus.GPSUploading) {
			// upload was interrupted last time, set status to allow upload retry.
			fallBackStatus = DataUploadStatus.SessionMetadataUploaded;
		}

		// process only if the session metadata has just been uploaded
		if (fallBackStatus != DataUploadStatus.SessionMetadataUploaded) {
            // succeed only if the GPS data was already uploaded
			gpsDataFileUploadedSuccessfully = (fallBackStatus.code >= DataUploadStatus.GPSUploaded.code);
		} else {
            // only try to upload if the GPS data file exists. If not, just pretend we uploaded everything
            File gpsDataFile = new File(FileDataAccess.getRaceFolder(race), "GPSRecords.txt");
            if (gpsDataFile.exists()) {
                // save uploading status
                upload.setLocalUploadStatus(DataUploadStatus.GPSUploading);
                // The in-progress status is saved before the transfer so that an interruption is
                // detected on the next run.
                LocalDataAccess.update(upload, false);

                // upload file
                gpsDataFileUploadedSuccessfully = AzureBlobHelper.putGpsFile(gpsDataFile, race.getRaceID());

                // save result
                if (gpsDataFileUploadedSuccessfully) {
                    upload.setLocalUploadStatus(DataUploadStatus.GPSUploaded);
                    upload.setRaceDataUploadStatusID(RM_RaceDataUpload.RM_RaceDataUploadStatus_GPSDataUploadComplete);
                    // The local save comes before the server upsert, whose result is ignored. A
                    // failed upsert does not undo local progress.
                    LocalDataAccess.update(upload, false);

                    // update the server - fail or not doesn't matter
                    AzureGateway2.upsert(upload);
                } else {
                    // Restores SessionMetadataUploaded so the next call retries this file.
                    upload.setLocalUploadStatus(fallBackStatus);
                    LocalDataAccess.update(upload, false);
                }
            } else {
                // mark as uploaded
                upload.setLocalUploadStatus(DataUploadStatus.GPSUploaded);
                // A missing GPS file is not an error. The stage is marked done so the motion stage
                // can run.
                upload.setRaceDataUploadStatusID(RM_RaceDataUpload.RM_RaceDataUploadStatus_GPSDataUploadComplete);
                LocalDataAccess.update(upload, false);

                // update the server - fail or not doesn't matter
                AzureGateway2.upsert(upload);
            }
        }

		return gpsDataFileUploadedSuccessfully;
	}

	public boolean uploadMotionData() {
		boolean motionDataFileUploadedSuccessfully = true;
		DataUploadStatus fallBackStatus = upload.getLocalUploadStatus();

		// Same recovery as the GPS stage: a leftover MotionUploading status is retried from
		// GPSUploaded.
		if (fallBackStatus == DataUploadStatus.MotionUploading) {
			// upload was interrupted last time
			fallBackStatus = DataUploadStatus.GPSUploaded;
		}

		// process only if the GPS data has just been uploaded
		if (fallBackStatus != DataUploadStatus.GPSUploaded) {
			// succeed only if the motion data was already uploaded
			motionDataFileUploadedSuccessfully = (fallBackStatus.code >= DataUploadStatus.MotionUploaded.code);
		} else {
            // only try to upload if the motion data file exists. If not, just pretend we uploaded everything
            File motionDataFile = new File(FileDataAccess.getRaceFolder(race), "MotionRecords.txt");
            if (motionDataFile.exists()) {
                // save uploading status
                upload.setLocalUploadStatus(DataUploadStatus.MotionUploading);
                // This is saved first so an interrupted transfer is retried on the next run.
                LocalDataAccess.update(upload, false);

                // upload file
                motionDataFileUploadedSuccessfully = AzureBlobHelper.putMotionDataFile(motionDataFile, race.getRaceID());

                // save result
                if (motionDataFileUploadedSuccessfully) {
                    upload.setLocalUploadStatus(DataUploadStatus.MotionUploaded);
                    upload.setRaceDataUploadStatusID(RM_RaceDataUpload.RM_RaceDataUploadStatus_MotionDataUploadComplete);
                    LocalDataAccess.update(upload, false);

                    // update the server - fail or not doesn't matter
                    AzureGateway2.upsert(upload);
                } else {
                    upload.setLocalUploadStatus(fallBackStatus);
                    LocalDataAccess.update(upload, false);
                }
            } else {
                // mark as uploaded
                upload.setLocalUploadStatus(DataUploadStatus.MotionUploaded);
                // A missing motion file is marked as uploaded so the pipeline can continue.
                upload.setRaceDataUploadStatusID(RM_RaceDataUpload.RM_RaceDataUploadStatus_MotionDataUploadComplete);
                LocalDataAccess.update(upload, false);

                // update the server - fail or not doesn't matter
                AzureGateway2.upsert(upload);
            }
        }

		return motionDataFileUploadedSuccessfully;
	}

	public boolean uploadSessionMetaData() {
		DataUploadStatus fallBackStatus = upload.getLocalUploadStatus();
		boolean metaDataUploadedSuccessfully;

		if (fallBackStatus == DataUploadStatus.SessionMetadataUploading) {
			// upload was interrupted last time - update status as upload will be re-attempted
			fallBackStatus = DataUploadStatus.NEW;
		}

		// exit if already uploaded, or started uploading gps data
		if (fallBackStatus != DataUploadStatus.NEW
                && fallBackStatus != DataUploadStatus.NONE
                && fallBackStatus != DataUploadStatus.SessionMetadataUploading) {
			// Any other status, including cancelled or completed ones, is reported as success
			// without contacting the server.
			metaDataUploadedSuccessfully = true;
        } else {
            // save uploading status before upload
            upload.setLocalUploadStatus(DataUploadStatus.SessionMetadataUploading);
            // The in-progress status is persisted first so an interrupted run restarts from NEW.
            LocalDataAccess.update(upload, false);

            // upload metadata
            metaDataUploadedSuccessfully = AzureGateway2.upsert(race);
            if (metaDataUploadedSuccessfully) {
                // The race must be upserted before the upload record. Both must succeed before
                // SessionMetadataUploaded is saved.
                metaDataUploadedSuccessfully = AzureGateway2.upsert(upload);

                // save if succeeded
                if (metaDataUploadedSuccessfully) {
                    upload.setLocalUploadStatus(DataUploadStatus.SessionMetadataUploaded);
                    LocalDataAccess.update(upload, false);
                } else {
                    // on metadata success, data failure - retry
                    upload.setLocalUploadStatus(fallBackStatus);
                    // Restores NEW or NONE, so the whole metadata step, including the race upsert,
                    // runs again.
                    LocalDataAccess.update(upload, false);
                }
            } else {
                // on metadata failure - retry
                upload.setLocalUploadStatus(fallBackStatus);
                LocalDataAccess.update(upload, false);
            }

        }

		return metaDataUploadedSuccessfully;
	}

	public static void RecalculateDataBlocksforExistingRaceDataUpload(RM_RaceDataUpload upload, long blockSize,
                                                                      boolean resetBlocks, VideoFileForUpload videoFileForUpload) {
        long optimalBlockSize = blockSize;
        // The block size is clamped to the MIN to MAX block range before it is used.
        if (optimalBlockSize > DataBlock.MAX_BLOCK_SIZE_BYTES) {
            optimalBlockSize = DataBlock.MAX_BLOCK_SIZE_BYTES;
        }

        if (optimalBlockSize < DataBlock.MIN_BLOCK_SIZE_BYTES) {
            optimalBlockSize = DataBlock.MIN_BLOCK_SIZE_BYTES;
        }

        if (resetBlocks) {
            // start all over
            upload.getBlocks().clear();
        } else {
            // keep the leading blocks that are completed or started
            int lastUntouchedBlockIndex = -1;
            for (int index = 0; index < upload.getBlocks().size(); index++) {
                DataUploadStatus status = upload.getBlocks().get(index).getLocalUploadStatus();
                // Keeps only the leading run of Completed or Started blocks. The first block with
                // any other status ends the run, so later completed blocks are discarded too.
                if (status == DataUploadStatus.Completed || status == DataUploadStatus.Started) {
                    lastUntouchedBlockIndex = index;
                } else {
                    break;
                }
            }

            // remove all the rest
            for (int index = lastUntouchedBlockIndex + 1; index < upload.getBlocks().size(); index++) {
                upload.getBlocks().remove(index);
                // After a removal the list shifts left, so the index is stepped back to the same
                // position. The loop therefore removes every block past the kept run.
                index--;
            }
        }

        // overall size
		File video = FileDataAccess.getRaceLocalVideo(videoFileForUpload);

        if (video == null || !video.exists()) {
            // The blocks have already been cleared or trimmed when this returns.
            return;
        }

        long totalVideoFileSizeBytes = video.length();

		// find the starting point for the new blocks

		DataBlock lastBlock = upload.getLastBlockOrNull();
        // New blocks begin right after the last kept block, and their IDs continue from its ID.
        long oldBlocksSize = (lastBlock == null
                ? 0
                :lastBlock.getStartByte() + lastBlock.getBlockSize());
		int nextBlockId = (lastBlock == null ? 0 : lastBlock.getBlockId() + 1);


		// Lets calculate how many full blocks do we need
		int newRemainingBlockCount = (int)((totalVideoFileSizeBytes - oldBlocksSize) / optimalBlockSize);

		// Calculate how many bytes left for the last block
		long lastBlockRaminder = (totalVideoFileSizeBytes - oldBlocksSize) % optimalBlockSize;

		// If we have anything over, we will add one more block
		if (lastBlockRaminder > 0) {
            // If the kept blocks already reach or pass the end of the file, the count is zero or
            // negative and no blocks are added.
            newRemainingBlockCount++;
        }

		for (int x = 0; x < newRemainingBlockCount; x++){
			// construct block
			DataBlock newBlock = new DataBlock();
			newBlock.setBlockId(nextBlockId);
			newBlock.setLastUpdated(new Date());
			newBlock.setRetry(0);
			newBlock.setLocalUploadStatus(DataUploadStatus.NEW);
			newBlock.setStartByte(oldBlocksSize);

			long newBlckSize;

			// Check if adding a new block will go over the video file total size
			if (totalVideoFileSizeBytes >= oldBlocksSize + optimalBlockSize) {
                // New increased size will be less than the file size
                newBlckSize = optimalBlockSize;
            } else {
                // New increased size will be more than the file size. The size shall go to the end of the file.
                newBlckSize = totalVideoFileSizeBytes - oldBlocksSize;
            }

			newBlock.setBlockSize(newBlckSize);

			// add block to the collection
			upload.getBlocks().add(newBlock);

			// increment block number
			nextBlockId++;

			// increment old blocks size to match newly created block and next start
			oldBlocksSize += newBlckSize;
		}
	}
}
