/*
 * Writes one recorded race as a CSV file in a TrackAttack folder under the public Documents
 * directory, returning the file path or null on failure. export reads the separator preference,
 * resolves the track and builds a file name with unsafe characters replaced. It then writes a
 * metadata header, a column-name line and one row per stored GPS point. The rows must be written
 * in index order, because writeCoordinateRow carries state from row to row in cumulativeDistance,
 * lastKnownGpsFrequency and timeStartPoint, and resets it at each lap change. Every data value is
 * quoted, and numbers use US formatting, so decimals always use a dot whatever separator is
 * chosen.
 */
package com.dalnevan.trackattack.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.data.datastore.AbstractLocationStore;
import com.dalnevan.trackattack.data.datastore.MotionStore;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.domain.GeoCoordinate;
import com.dalnevan.trackattack.data.domain.MotionReading;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.data.remote.RM_RaceTrackConfiguration;
import com.dalnevan.trackattack.utils.NationalUtils;
import com.dalnevan.trackattack.utils.PreferenceStorage;
import com.dalnevan.trackattack.utils.TimerUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

public class CsvFileExporter {

    private AbstractLocationStore store;
	private MotionStore motionStore;
	private RM_Race race;
    private Context ctx;

    /**
     * Read from preferences at the start of export, so every write helper depends on export having
     * set it first.
     */
    private String csvSeparator;

    private static final String LINE_SEPARATOR = "\r\n";

    /**
     * Names and values line up by index: the name at index i labels the separator at index i.
     */
    public static final String[] CSV_SEPARATOR_NAMES = {", (comma)", "; (semicolon)", "tabulation"};
    public static final String[] CSV_SEPARATOR_VALUES = {",", ";", "\t"};
    /**
     * The point that the Time column is measured from; it is set on the first row and again at
     * each lap change.
     */
    private GeoCoordinate timeStartPoint;

    /**
     * Metres travelled since the current lap started, and the GPS rate in Hz taken from the last
     * pair of points with different timestamps; both carry over from one row to the next.
     */
    double cumulativeDistance = 0, lastKnownGpsFrequency = 0;
    private boolean isImperialUnits;

    public CsvFileExporter(AbstractLocationStore store, MotionStore motionStore, RM_Race race, Context ctx) {
        this.store = store;
        this.motionStore = motionStore;
        this.race = race;
        this.ctx = ctx;
        this.isImperialUnits = PreferenceStorage.isImperialUnits(ctx);
    }

    @SuppressLint("NewApi")
    public String export(){
        csvSeparator = PreferenceStorage.getCsvSeparator(ctx);

        // A race with no track ID is treated as a fun run, and its localized label replaces the
        // track name in the file name and the header.
        RM_RaceTrack track = TextUtils.isEmpty(race.getRaceTrackID()) ? null :
                LocalDataAccess.getTrack(race.getRaceTrackID());

        File exportDir;
        // DIRECTORY_DOCUMENTS is only available from API 19, so older versions build the Documents
        // path by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            exportDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        } else {
            exportDir = new File(Environment.getExternalStorageDirectory(), "Documents");
        }

        File trackDir = new File(exportDir, "TrackAttack");
        // If the folder cannot be created, the export returns null before any file is opened.
        if(!trackDir.exists()) {
            if (!trackDir.mkdirs()) {
                return null;
            }
        }

        StringBuilder name = new StringBuilder();
        name.append(track == null ? ctx.getString(R.string.rm_raceconfig_funrun) :
                track.getName());
        name.append("-").append(RM_Race.RACE_NAME_TIMEFORMAT.format
                (race.getStartedOn()));

        if (race.hasLaps()){
            name.append("-").append(race.getLaps().size()).append(" ").
                    append(ctx.getString(R.string.lbl_laps_count));
        }
        // Every character other than a letter, digit, dot or hyphen becomes an underscore; e.g.
        // track "Spa Circuit" with "3 laps" gives "Spa_Circuit-<time>-3_laps.csv", and any spaces,
        // colons or slashes in the time are replaced the same way.
        String fileName = name.toString().replaceAll("[^a-zA-Z0-9.-]", "_") + ".csv";

        File targetCsv = new File(trackDir, fileName);
        // An earlier export with the same name, meaning the same track, start time and lap count,
        // is replaced.
        if (targetCsv.exists()) {
            targetCsv.delete();
        }

        FileWriter writer = null;
        try {
            writer = new FileWriter(targetCsv);

            writeFileHeader(writer, race, track, ctx);
            writer.write(LINE_SEPARATOR);
            writer.write(LINE_SEPARATOR);

            writeColumnNames(writer, ctx);

            // Rows go in ascending index order because each row reads the point before it.
            for (int i = 0; i < store.totalPoints(); i++) {
                writeCoordinateRow(writer, i, ctx);
            }

        } catch (Exception e) {
            // Any exception, including a runtime one, returns null, and a partly written file may
            // remain.
            return null;
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                // ignore close failures
            }
        }

        return targetCsv.getPath();
    }

    private void writeFileHeader(FileWriter writer, RM_Race race, RM_RaceTrack track, Context ctx) throws IOException{
        writer.write(String.format(ctx.getString(R.string.csv_line_1), TrackAttackApp.getInstance().getVersionName())); // line 1
        writer.write(LINE_SEPARATOR);

        writer.write(ctx.getString(R.string.csv_line_2_title)); // line 2
        writer.write(csvSeparator);
        writer.write(surroundWithQuotes(TextUtils.isEmpty(race.getName()) ?
                (track != null ? track.getName() : ctx.getString(R.string.rm_raceconfig_funrun)) : race.getName()));
        writer.write(LINE_SEPARATOR);

        writer.write(ctx.getString(R.string.csv_line_3_title)); // line 3
        writer.write(csvSeparator);
        // The configuration is written without quotes. It falls back to the fun-run label when
        // there is no track or the track's configuration is not found locally.
        if (track == null){
            writer.append(ctx.getString(R.string.rm_raceconfig_funrun));
        }
        else{
            RM_RaceTrackConfiguration trackConfig = LocalDataAccess.getTrackConfig(track.getConfigurationID());

            writer.append(trackConfig == null ? ctx.getString(R.string.rm_raceconfig_funrun) :
                    trackConfig.getConfiguration());
        }

        writer.write(LINE_SEPARATOR);

        writer.write(ctx.getString(R.string.csv_line_4_title)); // line 4
        writer.write(csvSeparator);
        writer.write(surroundWithQuotes(RM_Race.RACE_NAME_TIMEFORMAT.format(race.getStartedOn())));
        writer.write(LINE_SEPARATOR);

        writer.write(ctx.getString(R.string.csv_line_5_title)); // line 5
        writer.write(csvSeparator);
        writer.write(surroundWithQuotes( track != null && !TextUtils.isEmpty(track.getName()) ?
                track.getName() : ctx.getString(R.string.rm_raceconfig_funrun)));
        writer.write(LINE_SEPARATOR);

        writer.write(ctx.getString(R.string.csv_line_6_title)); // line 6
        writer.write(csvSeparator);
        // The driver tag comes from the cached user session, not from the race.
        writer.write(surroundWithQuotes(UserDataCache.getSession(ctx).getDriverTag()));
        writer.write(LINE_SEPARATOR);

        writer.write(ctx.getString(R.string.csv_line_7_title)); // line 7
        writer.write(csvSeparator);
        writer.write(ctx.getString(R.string.csv_line_7_content));
        writer.write(LINE_SEPARATOR);

        writer.write(ctx.getString(R.string.csv_line_8_title)); // line 8
        writer.write(csvSeparator);
        writer.write(surroundWithQuotes(RM_Race.RACE_NAME_TIMEFORMAT.format(new Date())));
        writer.write(LINE_SEPARATOR);

        writer.write(ctx.getString(R.string.csv_line_9_title));
        writer.write(LINE_SEPARATOR);
    }

    /**
     * The header order must match the value order in writeCoordinateRow; the numbering jumps from
     * 7 to 10 in both places. Each name, including the last, is followed by a separator.
     */
    private void writeColumnNames(FileWriter writer, Context ctx) throws IOException {
        writer.write(ctx.getString(R.string.csv_column_1_time));
        writer.write(csvSeparator);
        writer.write(ctx.getString(R.string.csv_column_2_lap_no));
        writer.write(csvSeparator);
        writer.write(ctx.getString(R.string.csv_column_3_lap_time));
        writer.write(csvSeparator);
        writer.write(ctx.getString(R.string.csv_column_4_speed_ms));
        writer.write(csvSeparator);

        // Only the unit label changes here; each row converts the speed with NationalUtils.
        if (isImperialUnits){
            writer.write(ctx.getString(R.string.csv_column_5_speed_mph));
        }
        else{
            writer.write(ctx.getString(R.string.csv_column_5_speed_kmph));
        }

        writer.write(csvSeparator);
        writer.write(ctx.getString(R.string.csv_column_6_altitude));
        writer.write(csvSeparator);
        writer.write(ctx.getString(R.string.csv_column_7_bearing));
        writer.write(csvSeparator);
        writer.write(ctx.getString(R.string.csv_column_10_gps_rate));
        writer.write(csvSeparator);
        writer.write(ctx.getString(R.string.csv_column_11_DOP));
        writer.write(csvSeparator);
        writer.write(ctx.getString(R.string.csv_column_12_DOP_alt));
        writer.write(csvSeparator);
        writer.write(ctx.getString(R.string.csv_column_13_distance));
        writer.write(csvSeparator);
        writer.write(ctx.getString(R.string.csv_column_14_lat));
        writer.write(csvSeparator);
        writer.write(ctx.getString(R.string.csv_column_15_lon));
        writer.write(csvSeparator);

        writer.write(LINE_SEPARATOR); // end of column line
    }

    private void writeCoordinateRow(FileWriter writer, int index, Context ctx) throws IOException {
        GeoCoordinate coord = store.get(index), coord2;
        // The first row pairs with the second point, or with itself when it is the only point, so
        // its lap check and GPS rate look forward; later rows look back to the previous point.
        if (index == 0) {
            coord2 = store.totalPoints() > 1 ? store.get(1) : coord;
        }
        else {
            coord2 = store.get(index - 1);
        }
        // Distance grows by the step from the previous point; row 0 adds nothing.
        if (index != 0) {
            cumulativeDistance += coord.distanceTo(coord2);
        }

        RM_RaceLap lap = detectLap(coord, race), lap2 = detectLap(coord2, race);
        // A change of lap between the two points, including entering or leaving a lap, restarts
        // distance and time at this point; e.g. if point 10 is in lap 2 and point 9 is in lap 1,
        // row 10 shows Time 0.00 and distance 0.00.
        if ((lap != null && !lap.equals(lap2)) || (lap == null && lap2 != null)) {
            cumulativeDistance = 0;
            timeStartPoint = coord;
        }
        // Time is written as seconds since timeStartPoint to two decimals; e.g. a point 12340 ms
        // after it gives "12.34".
        if (timeStartPoint == null) {
            timeStartPoint = coord;
        }
        // Equal timestamps would divide by zero, so the previous rate is kept; e.g. points 200 ms
        // apart give 1000 / 200 = 5.0 Hz.
        if (coord.getTimestamp() != coord2.getTimestamp()) {
            lastKnownGpsFrequency = 1000.0 / Math.abs(coord.getTimestamp() - coord2.getTimestamp());
        }
		
		// 1 Time
		writer.write(surroundWithQuotes(String.format(Locale.US, "%.2f",
                (coord.getTimestamp() - timeStartPoint.getTimestamp()) / 1000.0)));
        writer.write(csvSeparator);
		
		// 2 Lap No (optional)
		writer.write(surroundWithQuotes(lap == null ? "" : (String.valueOf(lap.getOrder()))));
        writer.write(csvSeparator);

		// 3 Lap Time (optional)
		if (lap == null){
            // An empty Lap Time cell is written without quotes, unlike the quoted empty Lap No
            // cell before it.
            writer.write("");
		}
		else{
			writer.write(surroundWithQuotes(TimerUtils.formatTimerTime(lap.getDuration(), ".")));			
		}
        
        writer.write(csvSeparator);
        // 4 Speed (m/s)
        writer.write(surroundWithQuotes(String.format(Locale.US, "%.2f", coord.getSpeed())));
        writer.write(csvSeparator);
        
        // 5 SpeedNa (km/h|mph)
        writer.write(surroundWithQuotes(NationalUtils.toNationalSpeedStringFromMps(coord.getSpeed(),
                ctx, 2, false, false)));		    
        writer.write(csvSeparator);
        
        // 6 Alt (meters)
        writer.write(surroundWithQuotes(String.format(Locale.US, "%.2f", coord.getAltitude())));
        writer.write(csvSeparator);
        
        // 7 Azimuth (degrees)
        writer.write(surroundWithQuotes(String.format(Locale.US, "%.2f", coord.getCourse())));
        writer.write(csvSeparator);
        
		// 10 GPS Rate
        writer.write(surroundWithQuotes(String.format(Locale.US, "%.1f", lastKnownGpsFrequency)));
        writer.write(csvSeparator);

        // 11 DOP
        writer.write(surroundWithQuotes(String.format(Locale.US, "%.2f", coord.getHorizontalAccuracy())));
        writer.write(csvSeparator);

        // 12 DOP Alt
        writer.write(surroundWithQuotes(String.format(Locale.US, "%.2f", coord.getVerticalAccuracy())));
        writer.write(csvSeparator);

        // 13 Total Distance
        writer.write(surroundWithQuotes(String.format(Locale.US, "%.2f", cumulativeDistance)));
        writer.write(csvSeparator);

        // 14. Lat
        writer.write(surroundWithQuotes(String.valueOf(coord.getLatitude())));
        writer.write(csvSeparator);

        // 15. Lon
        writer.write(surroundWithQuotes(String.valueOf(coord.getLongitude())));
        writer.write(csvSeparator);

        // Each row ends with a trailing separator before the line break, matching the column-name
        // line.
        writer.write(LINE_SEPARATOR);
    }

    /**
     * Returns the motion reading closest in time to the point, or null when there is no motion
     * data.
     */
    private MotionReading getReading(GeoCoordinate coordinate){
        return (motionStore == null || motionStore.isEmpty()) ? null :
                motionStore.getClosest(coordinate.getTimestamp());
    }
    private RM_RaceLap detectLap(GeoCoordinate coordinate, RM_Race race){
        if (!race.hasLaps())
            return null;

        // The lap is looked up by the point's timestamp minus the store's GPS time delta for this
        // race.
        long gpsFixedTime = coordinate.getTimestamp() - store.getGpsTimeDelta(race);

        return race.getLap(gpsFixedTime);
    }

    private String surroundWithQuotes(String val){
        // Inner quotes are doubled as CSV requires, and String.valueOf turns null into the text
        // "null"; e.g. 5"x becomes "5""x".
        return String.format("\"%s\"", String.valueOf(val).replace("\"", "\"\""));
    }

}
