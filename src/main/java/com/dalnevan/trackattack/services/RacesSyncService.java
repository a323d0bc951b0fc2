/*
 * Copies races from the remote service into local storage, newest first, and stops once it reaches
 * a race already stored locally. It checks the single newest remote race first; if that one is
 * new, it pages through the rest 50 at a time, at offsets 1, 51, 101 and so on, until a page is
 * empty or contains a known race. It then broadcasts that the history was reloaded.
 */
package com.dalnevan.trackattack.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.data.RaceMarkers;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.AzureDataAccessHttpRaw;
import com.dalnevan.trackattack.data.remote.RM_Race;

import java.util.List;

public class RacesSyncService extends IntentService {
    private static final int RACES_PAGE = 50;

    public RacesSyncService() {
        super("RacesSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!UserDataCache.getSession(this).isSuccellful())
            return;
        int remoteCount = AzureDataAccessHttpRaw.getRacesCount(UserDataCache.getSession(this));
        // With no remote races the service returns before the broadcast, so listeners get no
        // reload notice.
        if (remoteCount == 0)
            return;
        List<RM_Race> lastRace = AzureGateway2.getRacesList(UserDataCache.getSession(this), 0, 1);
        if (!syncLocalRaces(lastRace)) {
            // page through remote races until one already known locally is found
            for (int skip = 1; ; skip += RACES_PAGE) {
                List<RM_Race> races = AzureGateway2.getRacesList(UserDataCache.getSession(this), skip, RACES_PAGE);
                if (races.isEmpty() || syncLocalRaces(races))
                    break;
            }
        }
        LocalBroadcastManager.getInstance(TrackAttackApp.getInstance()).sendBroadcast(new Intent("com.dalnevan.trackattack.BROADCAST_HISTORY_RELOADED"));

    }

    /**
     * Saves each remote race not found locally, together with all-negative markers flagged as
     * arrived from the server. Returns true if any race in the list was already known; the whole
     * list is still processed after such a race is found.
     */
    private boolean syncLocalRaces(List<RM_Race> remoteRaces) {
        boolean hasRepeatedRaces = false;
        for (RM_Race rm_Race : remoteRaces) {
            if (!LocalDataAccess.hasRace(rm_Race)) {
                RaceMarkers markers = RaceMarkers.createAllNegative(rm_Race.getRaceID());
                markers.setArrivedFromServer(true);
                LocalDataAccess.update(markers);
                LocalDataAccess.update(rm_Race);
            } else
                hasRepeatedRaces = true;
        }
        return hasRepeatedRaces;
    }

}
