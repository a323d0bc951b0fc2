/*
 * Ties a widget id to a favorited track, race session or lap, with display names for the item and,
 * for a lap, for its parent race. fromSession formats the race start with a date pattern from
 * string resources. That text becomes the session's name, or the parent name when a lap is given.
 * The lap itself is named from a resource label and its 1-based position in the race's lap list.
 * Neither factory sets widgetId, so it stays 0 until setWidgetId is called.
 */
package com.dalnevan.trackattack.data.domain;

import android.content.Context;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class WidgetInfo {
    private FavoriteType favoriteType;
    private String id;
    private String name;
    private String parrentId;
    private String parrentName;
    private int widgetId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParrentId() {
        return parrentId;
    }

    public void setParrentId(String parrentId) {
        this.parrentId = parrentId;
    }

    public FavoriteType getFavoriteType() {
        return favoriteType;
    }

    public void setFavoriteType(FavoriteType favoriteType) {
        this.favoriteType = favoriteType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParrentName() {
        return parrentName;
    }

    public void setParrentName(String parrentName) {
        this.parrentName = parrentName;
    }

    public int getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }

    @Override
    public String toString() {
        // Gives text such as "#7-Lap 2 [L1@R9]"; a track prints "@null" because it has no parent
        // id.
        return "#" + widgetId + "-" + name + " [" + id + "@" + parrentId + "]";
    }

    static public WidgetInfo fromTrack(RM_RaceTrack track) {
        WidgetInfo nfo = new WidgetInfo();
        nfo.favoriteType = FavoriteType.TRACK;
        nfo.id = track.getRaceTrackID();
        nfo.name = track.getName();
        return nfo;
    }

    static public WidgetInfo fromSession(RM_Race race, RM_RaceLap lap, Context ctx) {
        WidgetInfo nfo = new WidgetInfo();
        // Locale.US keeps the formatted date independent of the device locale.
        String rName = new SimpleDateFormat(ctx.getString(R.string.common_race_info_date_format), Locale.US)
                .format(race.getStartedOn());
        if (lap == null) {
            nfo.favoriteType = FavoriteType.SESSION;
            nfo.id = race.getRaceID();
            nfo.name = rName;
        } else {
            nfo.favoriteType = FavoriteType.LAP;
            nfo.id = lap.getLapID();
            // Position found with indexOf, plus one: the third lap has index 2 and shows as 3,
            // while a lap missing from the list gives -1 + 1 = 0.
            nfo.name = ctx.getString(R.string.lbl_lap_no) + " " + ((race.getLaps().indexOf(lap))+1);
            nfo.parrentId = race.getRaceID();
            nfo.parrentName = rName;
        }
        return nfo;
    }
}
