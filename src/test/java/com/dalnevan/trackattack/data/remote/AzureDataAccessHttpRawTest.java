/*
 * Creates a fresh login through the gateway, then checks three things: changePass succeeds only
 * when given the current password, afterwards only the new password logs in, and resetPass
 * succeeds for that login but fails for an unknown one.
 */
package com.dalnevan.trackattack.data.remote;

import com.dalnevan.trackattack.data.azure.AzureGateway2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AzureDataAccessHttpRawTest {

    @Test
    public void passwordChangeNeedsTheOldPasswordAndResetNeedsAKnownUser() {
        // A random eight-character suffix keeps the login unique, so repeated runs never hit an
        // existing entry.
        String login = "drv" + UUID.randomUUID().toString().substring(0, 8);
        assertTrue(AzureGateway2.createLoginEntry(login, "pass", UUID.randomUUID().toString()));

        assertFalse(AzureDataAccessHttpRaw.changePass(login, "wrong", "newpass"));
        assertTrue(AzureDataAccessHttpRaw.changePass(login, "pass", "newpass"));
        assertTrue(AzureGateway2.login(login, "newpass").isSuccellful());
        // The old password must stop working once it has been changed.
        assertFalse(AzureGateway2.login(login, "pass").isSuccellful());

        assertTrue(AzureDataAccessHttpRaw.resetPass(login));
        assertFalse(AzureDataAccessHttpRaw.resetPass(login + "-unknown"));
    }
}
