/*
 * Refreshes the logged-in user's details, vehicle and driver profile from the backend, stores them
 * together in UserDataCache and sends ACTION_USER_DATA_REFRESHED as a local broadcast; start()
 * launches the service from any Context.
 */
package com.dalnevan.trackattack.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.data.remote.RM_DriverProfile;
import com.dalnevan.trackattack.data.remote.RM_UserDetails;
import com.dalnevan.trackattack.data.remote.RM_Vehicle;

public class RefreshUserDataService extends IntentService {
    public static final String ACTION_USER_DATA_REFRESHED = "com.dalnevan.trackattack.services.action.user_data_refreshed";

    public RefreshUserDataService() {
        super("RefreshUserDataService");
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, RefreshUserDataService.class);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // When no user is logged in, nothing is fetched and no broadcast is sent.
        if (UserDataCache.isLoggedIn(this)) {
            RM_UserDetails details = AzureGateway2.getUserDetailsBySession(UserDataCache.getSession(this));
            RM_Vehicle vehicle = AzureGateway2.getVehicle(UserDataCache.getSession(this));
            RM_DriverProfile profile = AzureGateway2.getDriverProfile(UserDataCache.getSession(this));
            // The three requests run one after another, and their results reach the cache in a
            // single call only after all three have returned.
            UserDataCache.fillFromServer(details, vehicle, profile, this);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_USER_DATA_REFRESHED));
        }

    }
}
