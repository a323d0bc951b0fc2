package com.torterex.wsdk.domain.camera.network.wifi;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.setting.model.SettingBlackList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides utilities for parsing the settings JSON data
 */
class SettingsJsonParser {


    private static final String DYNAMIC_SETTINGS_KEY = "dynamic_settings";
    private static final String STATE_KEY = "state";
    private static final String URLS_KEY = "urls";

    public static final String TAG = SettingsJsonParser.class.getSimpleName();

    /**
     * Parses a settings json string passed in as a stream
     *
     * @param stream the stream to parse the settings from
     * @return the parsed settings, or null if the data could not be read or parsed
     */
    public ArrayList<SettingBlackList> parseSettings(InputStream stream) {
        ArrayList<SettingBlackList> settingsBlackLists = new ArrayList<>();
        if (stream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder sb = new StringBuilder();
            String line;
            String result;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                stream.close();
                result = sb.toString();
            } catch (IOException ioe) {
                Log.w(TAG, "Error reading json data from stream");
                try {
                    stream.close();
                } catch (IOException closeError) {
                    Log.w(TAG, "Error closing json data stream");
                }
                return null;
            }
            JSONObject jObj;
            try {
                jObj = new JSONObject(result);
                JSONArray jDynamicSettings = jObj.optJSONArray(DYNAMIC_SETTINGS_KEY);

                if (jDynamicSettings != null) {
                    for (int i = 0; i < jDynamicSettings.length(); i++) {
                        SettingBlackList blackList = parseBlackList(jDynamicSettings.optJSONObject(i));
                        settingsBlackLists.add(blackList);
                    }
                }
            } catch (JSONException jse) {
                Log.w(TAG, "Error loading JsonArray from String");
                settingsBlackLists = null;
            }
        }

        return settingsBlackLists;
    }

    /**
     * Parses a JSON representation of a black list and maps the values to a new <code>SettingBlackList</code> domain object
     *
     * @param blackList the <code>JSONObject</code> to parse
     * @return the <code>SettingBlacklist</code> object containing the black list
     */
    private SettingBlackList parseBlackList(JSONObject blackList) {
        SettingBlackList blacklistDomainObj = new SettingBlackList();
        if (blackList != null) {
            JSONObject jState = blackList.optJSONObject(STATE_KEY);
            if (jState != null) {
                JSONArray conditions = jState.names();
                for (int i = 0; i < conditions.length(); i++) {
                    String cond = conditions.optString(i);
                    int value = jState.optInt(cond, -1);
                    blacklistDomainObj.addCondition(cond, value);
                }
                JSONObject jUrls = blackList.optJSONObject(URLS_KEY);
                if (jUrls != null) {
                    JSONArray selections = jUrls.names();
                    for (int i = 0; i < selections.length(); i++) {
                        String affected = selections.optString(i);
                        ArrayList<Integer> settings = parseIntegers(jUrls.optJSONArray(affected));
                        blacklistDomainObj.addAffected(affected, settings);
                    }

                }
            }
        }
        return blacklistDomainObj;
    }

    /**
     * Parses a JSON array and maps each element to an ArrayList<Integer>
     *
     * @param jsonArray the JSONArray to parse
     * @return <code>ArrayList<Integer></code> containing the integer values of the <code>jsonArray</code>
     */
    private ArrayList<Integer> parseIntegers(JSONArray jsonArray) {
        ArrayList<Integer> ints = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                ints.add(jsonArray.optInt(i, -1));
            }
        }
        return ints;
    }

}
