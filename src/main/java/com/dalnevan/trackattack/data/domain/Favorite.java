/*
 * Represents a favorited track, race session or lap as a type, id, display name and parent id,
 * built from remote race objects by three static factories. Only the lap factory fills the parent
 * id, with the owning race's id, so tracks and sessions carry null there.
 */
package com.dalnevan.trackattack.data.domain;

import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;

public class Favorite {
    private FavoriteType favoriteType;
    private String id;
    private String name;
    /**
     * Id of the race that owns a lap; null for tracks and sessions.
     */
    private String parrentId;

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


    static public Favorite fromTrack(RM_RaceTrack track) {
        Favorite fav = new Favorite();
        fav.favoriteType = FavoriteType.TRACK;
        fav.id = track.getRaceTrackID();
        fav.name = track.getName();
        fav.parrentId = null;
        return fav;
    }

    static public Favorite fromRace(RM_Race race) {
        Favorite fav = new Favorite();
        fav.favoriteType = FavoriteType.SESSION;
        fav.id = race.getRaceID();
        fav.name = race.getName();
        fav.parrentId = null;
        return fav;
    }

    /**
     * parrent must be non-null, since both its name and its id are read.
     */
    static public Favorite fromLap(RM_RaceLap lap, RM_Race parrent) {
        Favorite fav = new Favorite();
        fav.favoriteType = FavoriteType.LAP;
        fav.id = lap.getLapID();
        // Joins the race name and lap order: race name "Sunday Practice" with order 3 gives
        // "Sunday Practice Lap #3".
        fav.name = parrent.getName() + " Lap #" + lap.getOrder();
        fav.parrentId = parrent.getRaceID();
        return fav;
    }
}
