/*
 * Keeps a race's GPS coordinates in a text file inside the race folder and mirrors them in a
 * process-wide LRU cache keyed by race ID. load fills the inherited coordinate list from the cache
 * or, on a miss, by parsing the file, and then caches that very list. appendInternal appends each
 * new coordinate to the file and also adds it to a cached list when that list is a separate
 * object. dropFromCache discards a race's entry so the next load parses the file again.
 */
package com.dalnevan.trackattack.data.datastore;

import android.support.v4.util.LruCache;

import com.dalnevan.trackattack.data.FileDataAccess;
import com.dalnevan.trackattack.data.domain.GeoCoordinate;
import com.dalnevan.trackattack.data.remote.RM_Race;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

import timber.log.Timber;

public class LocationStore extends AbstractLocationStore {

    public final static String GEO_FILE_NAME = "GPSRecords.txt";
    /**
     * LruCache counts one unit per entry by default, so this bound limits how many races are
     * cached, not how many coordinates they hold.
     */
    private static final LruCache<String, List<GeoCoordinate>> COORDS_CACHE = new LruCache<>(2 * 1024 * 1024);

    public LocationStore(final RM_Race race) {
        super(race);
    }

    @Override
    protected void appendInternal(final GeoCoordinate coordinate) {
        final List<GeoCoordinate> cached = COORDS_CACHE.get(getRace().getRaceID());
        // The identity test skips the list that load itself put in the cache and updates a cached
        // list that is a separate object.
        if (cached != null && cached != getCoordinates()) {
            cached.add(coordinate);
        }

        final File geocoords = getFile();

        if (geocoords == null) {
            return;
        }

        synchronized (dataLocker) {
            try {
                if (geocoords.canWrite()) {
                    // Creates the file only if it is absent, so with the append-mode writer each
                    // call adds one record after the existing ones.
                    geocoords.createNewFile();
                    final Writer out = new BufferedWriter(new FileWriter(geocoords, true), 1024);
                    try {
                        out.write(coordinate.convert());
                    } finally {
                        out.close();
                    }
                }
            } catch (IOException ex) {
            }
        }
    }

    public void load() {
        final File coords = getFile();
        if (coords == null || !coords.exists()) {
            return;
        }

        final List<GeoCoordinate> cached = COORDS_CACHE.get(getRace().getRaceID());

        if (cached != null) {
            getCoordinates().addAll(cached);
        } else {
            try {
                final BufferedReader rdr = new BufferedReader(new FileReader(coords));
                try {

                StringBuilder builder = new StringBuilder();

                // Reads one char at a time and treats "GR" as the start of each record: the first
                // marker sits at index 0 and is ignored, and a later one closes the record before
                // it, so "GRa GRb" yields "GRa " inside the loop and "GRb" after it.
                while (rdr.ready()) {
                    final char current = (char)rdr.read();
                    builder.append(current);
                    if (builder.lastIndexOf("GR") > 0) {
                        final String geocoord = builder.substring(0, builder.length() - "GR".length());
                        final GeoCoordinate coord = GeoCoordinate.create(geocoord);
                        if (coord != null) {
                            getCoordinates().add(coord);
                        }
                        // Restarts with the marker just consumed, so the next record keeps its
                        // "GR" prefix.
                        builder = new StringBuilder("GR");
                    }
                }

                final GeoCoordinate coord = GeoCoordinate.create(builder.toString());
                if (coord != null) {
                    getCoordinates().add(coord);
                }
                COORDS_CACHE.put(getRace().getRaceID(), getCoordinates());
                } finally {
                    rdr.close();
                }
            } catch (final Exception ex) {
                Timber.e(ex, "loading local store failed");
            }
        }
    }

    public File getFile() {
        final File raceDir = FileDataAccess.getRaceFolder(getRace());
        File geocoords = new File(raceDir, GEO_FILE_NAME);

        if (!geocoords.exists()) {
            try {
                geocoords.createNewFile();
            } catch (IOException ex) {
                // A null result makes appendInternal and load skip all file work.
                geocoords = null;
            }
        }
        return geocoords;
    }

    public static void dropFromCache(final String raceID) {
        try {
            COORDS_CACHE.remove(raceID);
        } catch (Exception exc) {
            Timber.e(exc, "CANNOT drop from the cache");
        }
    }
}
