/*
 * Keeps a race's motion readings in memory, in a text file in the race folder and in a
 * process-wide LRU cache keyed by race ID, and derives chart data and timestamp lookups from them.
 * append adds to the in-memory list first and then appends the reading to the file. load fills the
 * list from the cache or, on a miss, by parsing the file and caching the list itself.
 * getAccelerationStats, getClothestIndex and getClosest read only the in-memory list, so they see
 * nothing from disk until load has run.
 */
package com.dalnevan.trackattack.data.datastore;

import android.support.v4.util.LruCache;

import com.dalnevan.trackattack.data.FileDataAccess;
import com.dalnevan.trackattack.data.domain.MotionReading;
import com.dalnevan.trackattack.data.remote.RM_Race;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MotionStore {

    /**
     * Chart series built by getAccelerationStats: data holds one acceleration module per reading
     * and categories holds that reading's position as a float.
     */
    public class AccelerationStats{
        public float maxAcc;
        public float minAcc;
        public final List<Float> data = new ArrayList<>();
        public final List<Float> categories = new ArrayList<>();
    }

    public final static String MOTION_FILE_NAME = "MotionRecords.txt";
    /**
     * Bounded by entry count under LruCache's default sizing, so it limits how many races stay
     * cached.
     */
    private static final LruCache<String, List<MotionReading>> MOTIONS_CACHE = new LruCache<>(2 * 1024 * 1024);

    private final Object dataLocker = new Object();
    private final List<MotionReading> readings = new ArrayList<>();

    public List<MotionReading> getReadings() {
        return readings;
    }

    private final RM_Race race;

    public RM_Race getRace() {
        return race;
    }


    public MotionStore(RM_Race race) {
        this.race = race;
    }

    private File getMotionRecordsFile() {
        final File raceDir = FileDataAccess.getRaceFolder(race);
        File motions = new File(raceDir, MOTION_FILE_NAME);

        if (!motions.exists()) {
            try {
                motions.createNewFile();
            } catch (IOException ex) {
                motions = null;
            }
        }
        return motions;
    }

    /**
     * Returns true only when the reading reached the file; the in-memory list, and a cached list,
     * get it even when false is returned.
     */
    public boolean append(final MotionReading mReading) {
        readings.add(mReading);
        final List<MotionReading> cached = MOTIONS_CACHE.get(race.getRaceID());
        // Skips the list that load cached for this store, which is readings itself and already
        // holds the reading.
        if (cached != null && cached != readings) {
            cached.add(mReading);
        }

        final File motions = getMotionRecordsFile();

        if (motions == null) {
            return false;
        }

        synchronized (dataLocker) {
            try {
                if (motions.canWrite()) {
                    motions.createNewFile();
                    final Writer out = new BufferedWriter(new FileWriter(motions, true), 1024);
                    try {
                        out.write(mReading.convert());
                    } finally {
                        out.close();
                    }

                    return true;
                }
            } catch (IOException ex) {
                return false;
            }
        }

        return false;
    }

    public static void dropFromCache(final String raceID) {
        MOTIONS_CACHE.remove(raceID);
    }

    public void load() {
        final File motions = getMotionRecordsFile();
        if (motions==null || !motions.exists()) {
            return;
        }

        final List<MotionReading> cached = MOTIONS_CACHE.get(race.getRaceID());

        if (cached != null) {
            // Copies the cached entries, so readings and the cached list are separate objects that
            // append keeps in step.
            readings.addAll(cached);
        } else {
            try {
                final BufferedReader rdr = new BufferedReader(new FileReader(motions));
                try {

                StringBuilder builder = new StringBuilder();

                while (rdr.ready()) {
                    final char current = (char)rdr.read();
                    builder.append(current);

                    // Same record splitting as the location file, with "RR" as the marker: a
                    // marker past index 0 closes the previous record, and the final record is
                    // parsed after the loop.
                    if (builder.lastIndexOf("RR") > 0) {
                        final String mrd = builder.substring(0, builder.length() - "RR".length());
                        final MotionReading motionReading = MotionReading.create(mrd);
                        if (motionReading != null) {
                            readings.add(motionReading);
                        }
                        builder = new StringBuilder("RR");
                    }
                }
                final MotionReading motionReading = MotionReading.create(builder.toString());
                if (motionReading != null) {
                    readings.add(motionReading);
                }
                // Caches the list object itself, so later appends through readings reach the
                // cache.
                MOTIONS_CACHE.put(race.getRaceID(), readings);
                } finally {
                    rdr.close();
                }
            } catch (final Exception ex) {
                Timber.e(ex, "loading motion store failed");
            }
        }
    }

    public AccelerationStats getAccelerationStats() {
        final AccelerationStats accStats = new AccelerationStats();

        // With no readings both bounds stay 0 and both lists stay empty.
        if (readings.isEmpty()) {
            return accStats;
        }

        // Starting at the largest float lets the first reading become the minimum.
        accStats.minAcc = Float.MAX_VALUE;
        int num = 0;
        for (MotionReading rd : readings) {
            accStats.categories.add((float)num++);

            float accMod = (float) rd.getAccelerationModule();
            accStats.data.add(accMod);

            if (accStats.maxAcc < accMod) {
                accStats.maxAcc = accMod;
            }

            if (accStats.minAcc > accMod) {
                accStats.minAcc = accMod;
            }
        }

        return accStats;
    }

    /**
     * Returns the index of the first reading whose timestamp is strictly after the given one, the
     * last index if none is later, and 0 for an empty list; with timestamps 100, 200, 300, the
     * value 150 gives 1, 200 gives 2 and 400 gives 2.
     */
    public int getClothestIndex(final long timestamp){
        if (readings != null && !readings.isEmpty()) {
            final long tmpTs = readings.get(0).getTimestamp();

            if (tmpTs > timestamp) {
                return 0;
            }

            for (int i = 1; i < readings.size(); ++i) {
                if (readings.get(i).getTimestamp() > timestamp) {
                    return i;
                }
            }

            return readings.size() - 1;
        }

        return 0;
    }

    /**
     * Applies the same rule as getClothestIndex but returns the reading, or null when there are
     * none.
     */
    public MotionReading getClosest(final long ts){
        if (readings == null || readings.isEmpty()) {
            return null;
        }

        if (readings.get(0).getTimestamp() > ts) {
            return readings.get(0);
        }

        for (int i = 1; i < readings.size(); ++i) {
            if (readings.get(i).getTimestamp() > ts) {
                return readings.get(i);
            }
        }

        return readings.get(readings.size() - 1);
    }

    public boolean isEmpty() {
        return readings == null || readings.isEmpty();
    }
}
