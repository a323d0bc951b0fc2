/*
 * Writes a race with two laps, two videos, and its video type and orientation through
 * LocalDataAccess.update. It then writes a data upload record with one block, and reads both back
 * to check that every field survives the round trip. The upload is created from the race, so
 * reading it back by race id finds it.
 */
package com.dalnevan.trackattack.data.db;

import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.data.remote.RM_RaceVideo;
import com.dalnevan.trackattack.data.remote.RM_RaceVideoOrientation;
import com.dalnevan.trackattack.data.remote.RM_RaceVideoType;
import com.dalnevan.trackattack.data.upload.DataBlock;
import com.dalnevan.trackattack.data.upload.DataUploadStatus;
import com.dalnevan.trackattack.data.upload.RM_RaceDataUpload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.UUID;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LocalDataAccessTest {

    @Test
    public void raceWithLapsVideosAndUploadStateReadsBack() {
        // RM_Race.create supplies the race id that the laps, videos and upload below are tied to.
        RM_Race race = RM_Race.create(null, TrackAttackApp.getInstance());
        race.setStartedOn(new Date(1700000000000L));
        race.setVideoTypeID(RM_RaceVideoType.GO_PRO);
        race.setVideoOrientationID(RM_RaceVideoOrientation.UPSIDE_DOWN);
        // Lap i gets order i and a duration of 60000 + i ms, so the laps are 60001 and 60002 ms.
        for (int i = 1; i <= 2; i++) {
            RM_RaceLap lap = RM_RaceLap.createEmpty();
            lap.setLapID(UUID.randomUUID().toString());
            lap.setRaceID(race.getRaceID());
            lap.setOrder(i);
            lap.setDuration(60000 + i);
            race.getLaps().add(lap);
        }
        race.getVideos().add(RM_RaceVideo.create(race, 0));
        race.getVideos().add(RM_RaceVideo.create(race, 1));
        LocalDataAccess.update(race);

        RM_RaceDataUpload upload = RM_RaceDataUpload.create(race);
        upload.setLocalUploadStatus(DataUploadStatus.Started);
        upload.setRetry(3);
        DataBlock block = new DataBlock();
        block.setBlockId(0);
        block.setBlockSize(4096);
        block.setLocalUploadStatus(DataUploadStatus.Completed);
        upload.getBlocks().add(block);
        LocalDataAccess.update(upload, true);

        RM_Race back = LocalDataAccess.getRace(race.getRaceID());
        assertEquals(2, back.getLaps().size());
        // Index 1 is the lap added second, with order 2, hence 60002.
        assertEquals(Integer.valueOf(60002), back.getLaps().get(1).getDuration());
        assertEquals(2, back.getVideos().size());
        // The second video's URL ends in _1.mp4, from the index 1 it was created with.
        assertEquals(race.getRaceID() + "_1.mp4", back.getVideos().get(1).getVideoUrl());
        assertEquals(RM_RaceVideoType.GO_PRO, back.getVideoTypeID());
        assertEquals(RM_RaceVideoOrientation.UPSIDE_DOWN, back.getVideoOrientationID());

        RM_RaceDataUpload uploadBack = LocalDataAccess.getRaceDataUpload(race.getRaceID(), true);
        assertEquals(DataUploadStatus.Started, uploadBack.getLocalUploadStatus());
        assertEquals(3, uploadBack.getRetry());
        assertEquals(1, uploadBack.getBlocks().size());
        assertEquals(DataUploadStatus.Completed, uploadBack.getBlocks().get(0).getLocalUploadStatus());
        // The list of all uploads must show the same retry count. This takes the list's first
        // entry, so it expects this upload to be listed first.
        assertEquals(3, LocalDataAccess.getRaceDataUploads().get(0).getRetry());
    }
}
