/*
 * Checks that the refresh service reads the signed-in user's details from the server into
 * UserDataCache and sends exactly one local broadcast with ACTION_USER_DATA_REFRESHED. The test
 * signs in through the Screens helpers and changes the first name on the server directly. It then
 * runs the service and compares the cache and the caught broadcasts.
 */
package com.dalnevan.trackattack.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dalnevan.trackattack.Screens;
import com.dalnevan.trackattack.activity.MainActivity;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.data.remote.RM_UserDetails;
import com.dalnevan.trackattack.data.remote.RM_UserSession;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefreshUserDataServiceTest {

	@Test
	public void detailsChangedOnTheServerReachTheCacheAndAreAnnounced() throws Exception {
		Screens.main();
		MainActivity main = Screens.account(Screens.unique("ref"));
		final List<String> received = new ArrayList<>();
		// The receiver is registered before the service runs, so a broadcast sent during
		// runService is caught; it records only the action of each intent.
		LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getAction());
			}
		}, new IntentFilter(RefreshUserDataService.ACTION_USER_DATA_REFRESHED));
		RM_UserSession session = UserDataCache.getSession(main);
		// The details are read from the server with the cached session, so the change below lands
		// on the record that the service will read back.
		RM_UserDetails details = AzureGateway2.getUserDetailsBySession(session);
		details.setFirstName("Bea"); // changed elsewhere, e.g. on another phone
		assertTrue(AzureGateway2.upsert(details));

		Screens.runService(new Intent(main, RefreshUserDataService.class));
		assertEquals("Bea", UserDataCache.getUserDetails(main).getFirstName());
		// A second broadcast, or a missing one, fails this count.
		assertEquals(1, received.size());
	}
}
