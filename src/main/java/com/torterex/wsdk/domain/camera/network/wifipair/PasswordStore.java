package com.torterex.wsdk.domain.camera.network.wifipair;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.util.ArrayMap;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A utility class for storing the passwords that are used for HTTP digest authentication for
 * commands.
 */
class PasswordStore {
    private SharedPreferences preferences;

    private static final String PASSWORDS_KEY = "pref_key_hero_4_passwords";

    public PasswordStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, String> passwords = loadPasswords();
        for (Map.Entry<String, String> entry : passwords.entrySet()) {
        }
    }

    /**
     * Save the password for the provided key
     *
     * @param ssid     the key
     * @param password the password
     */
    public void savePassword(String ssid, String password) {
        Map<String, String> passwords = loadPasswords();
        passwords.put(ssid, password);
        storePasswords(passwords);
    }

    /**
     * Fetches the password corresponding to the provided key
     *
     * @param ssid the key
     * @return the password if any was saved for that key, null otherwise
     */
    public String getPassword(String ssid) {
        Map<String, String> passwords = loadPasswords();
        return passwords.get(ssid);
    }

    /**
     * Loads the key/password pairs from preferences
     *
     * @return A <code>Map<String, String></code> containing the key/password pairs, or an empty
     * map if there are none
     */
    private Map<String, String> loadPasswords() {
        Map<String, String> passwords = new ArrayMap<>();
        Set<String> value = preferences.getStringSet(PASSWORDS_KEY, new HashSet<String>());
        for (String str : value) {
            String[] splitValueArray = str.split(",", 2);
            if (splitValueArray.length == 2) {
                passwords.put(splitValueArray[0], splitValueArray[1]);
            }
        }

        return passwords;
    }

    /**
     * Writes key/password pairs to preferences
     *
     * @param passwords the map of key/password pairs to be saved in preferences
     */
    private void storePasswords(Map<String, String> passwords) {
        Set<String> value = new HashSet<>();
        for (Map.Entry<String, String> entry : passwords.entrySet()) {
            String key = entry.getKey();
            String entryValue = entry.getValue();

            value.add(key + "," + entryValue);
        }
        preferences.edit().putStringSet(PASSWORDS_KEY, value).apply();
    }
}
