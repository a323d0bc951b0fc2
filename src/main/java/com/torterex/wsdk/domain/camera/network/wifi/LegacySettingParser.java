/*
 * Builds the settings model of older camera models from two raw JSON resources chosen by camera
 * model number and version: a model resource listing sections and their items, and a filters
 * resource with master settings and blacklist data. parseSettingSections reads every master
 * setting into a map by id first, then walks each section's items, reusing a master setting named
 * by SETTING_REF or creating one through the ISettingFactory. Names come from a static map of
 * string resource ids, then the JSON label, then the id. Model numbers 12 and above get empty
 * results.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torterex.common.GPCommon;
import com.torterex.common.GPStreamUtil;
import com.torterex.common.Log;
import com.torterex.wsdk.R;
import com.torterex.wsdk.domain.camera.GpVersion;
import com.torterex.wsdk.domain.camera.constants.CameraSettingSectionEnum;
import com.torterex.wsdk.domain.camera.setting.ILabelLookup;
import com.torterex.wsdk.domain.camera.setting.ISettingFactory;
import com.torterex.wsdk.domain.camera.setting.model.GoProSetting;
import com.torterex.wsdk.domain.camera.setting.model.GpCommand;
import com.torterex.wsdk.domain.camera.setting.model.SettingBlackList;
import com.torterex.wsdk.domain.camera.setting.model.SettingOption;
import com.torterex.wsdk.domain.camera.setting.model.SettingSection;
import com.torterex.wsdk.domain.camera.setting.model.WidgetType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LegacySettingParser {
    public static final String TAG = LegacySettingParser.class.getSimpleName();
    private static final String ID_KEY = "id";
    private static final String LABEL_KEY = "label";
    private static final String URL_KEY = "url";
    private static final String ITEMS_KEY = "items";
    private static final String MASTER_SETTINGS_KEY = "master_settings";
    private static final String KEYS_KEY = "keys";
    private static final String VALUES_KEY = "values";
    private static final String TYPE_KEY = "type";
    private static final String KEY_KEY = "key";
    private static final String SETTING_REF_KEY = "SETTING_REF";

    /**
     * Shared by every instance and filled by the static block; keys are setting and section ids,
     * values are string resource ids resolved through the Context at lookup time.
     */
    private static Map<String, Integer> labelResourceIds = new ArrayMap<>();

    private final ILabelLookup labelLookup;

	private final Context context;
    private final int cameraModel;
    private final GpVersion version;

    static {
        // Runs at class load, before any constructor, so labelLookup and resolveLabel see the
        // filled map.
        buildLabelLookup();
    }

    /**
     * Puts the same fixed pairs on each call, so repeated calls leave the map unchanged; it
     * returns the shared map itself, so changes made through the result affect every parser.
     */
    public static Map<String, Integer> buildLabelLookup() {
        // Camera settings
        labelResourceIds.put(CameraSettingIds.RESET_DEFAULT_ADVANCED_SETTINGS_ID, R.string.setting_protune_reset);
        labelResourceIds.put(CameraSettingIds.BEEPING_SOUND_ID, R.string.setting_sound);
        labelResourceIds.put(CameraSettingIds.BURST_RATE_ID, R.string.setting_burst_rate);
        labelResourceIds.put(CameraSettingIds.CONTINUOUS_SHOT_ID, R.string.setting_continuous_shot);
        labelResourceIds.put(CameraSettingIds.DEFAULT_POWER_ON_ID, R.string.setting_defaultpower);
        labelResourceIds.put(CameraSettingIds.FIELD_OF_VIEW_ID, R.string.setting_fov);
        labelResourceIds.put(CameraSettingIds.FRAME_RATE_ID, R.string.setting_frame_rate);
        labelResourceIds.put(CameraSettingIds.LED_BLINKING_ID, R.string.setting_led);
        labelResourceIds.put(CameraSettingIds.LOOPING_ID, R.string.setting_looping);
        labelResourceIds.put(CameraSettingIds.PHOTO_RESOLUTION_ID, R.string.setting_photo_resolution);
        labelResourceIds.put(CameraSettingIds.PREVIEW_ID, R.string.setting_preview);
        labelResourceIds.put(CameraSettingIds.PROTUNE_ID, R.string.setting_protune);
        labelResourceIds.put(CameraSettingIds.SPOT_METER_ID, R.string.setting_spotmeter);
        labelResourceIds.put(CameraSettingIds.TIME_INTERVAL_ID, R.string.setting_time_lapse);
        labelResourceIds.put(CameraSettingIds.UPSIDE_DOWN_IMAGE_CAPTURE_ID, R.string.setting_updown);
        labelResourceIds.put(CameraSettingIds.VIDEO_PLUS_PHOTO_ID, R.string.setting_video_photo);
        labelResourceIds.put(CameraSettingIds.VIDEO_RESOLUTION_ID, R.string.setting_video_res);
        labelResourceIds.put(CameraSettingIds.VIDEO_STANDARD_MODE_ID, R.string.setting_ntsc);

        labelResourceIds.put(CameraSettingIds.COLOR_ID, R.string.setting_color);
        labelResourceIds.put(CameraSettingIds.EXPOSURE_COMPENSATION_ID, R.string.setting_exposure_compensation);
        labelResourceIds.put(CameraSettingIds.GAIN_ID, R.string.setting_gain);
        labelResourceIds.put(CameraSettingIds.SHARPNESS_ID, R.string.setting_sharpness);
        labelResourceIds.put(CameraSettingIds.WHITE_BALANCE_ID, R.string.setting_white_balance);
        labelResourceIds.put(CameraSettingIds.LOCATE_ID, R.string.locate_camera);
        labelResourceIds.put(CameraSettingIds.LOW_LIGHT_ID, R.string.setting_low_light);

        // Misc Camera Settings
        labelResourceIds.put(CameraSettingIds.DELETE_LAST_FILE_ID, R.string.delete_last_file);
        labelResourceIds.put(CameraSettingIds.DELETE_ALL_FILES_ID, R.string.delete_all_files_from_sd_card);
        labelResourceIds.put(CameraSettingIds.DUAL_CAMERA_VERSION_ID, R.string.version);

        // Setting Sections
        labelResourceIds.put("GPCAMERA_GROUP_CAMERA_SETTINGS_ID", R.string.section_camera_settings);
        labelResourceIds.put("GPCAMERA_GROUP_CAPTURE_SETTINGS_ID", R.string.section_capture_settings);
        labelResourceIds.put("GPCAMERA_GROUP_ADVANCED_SETTINGS_ID", R.string.section_advanced_settings);
        labelResourceIds.put("GPCAMERA_GROUP_SETUP_ID", R.string.section_setup);
        labelResourceIds.put("GPCAMERA_GROUP_DELETE_ID", R.string.section_delete);
        labelResourceIds.put("GPCAMERA_GROUP_WIFI_NETWORK_ID", R.string.section_wireless_settings);
        labelResourceIds.put("GPCAMERA_GROUP_WIRELESS_CONTROLS", R.string.section_wireless_controls);
        labelResourceIds.put("GPCAMERA_GROUP_CAMERA_STATUS", R.string.section_camera_status);
        labelResourceIds.put("GPCAMERA_GROUP_CAMERA_INFO", R.string.section_camera_info);
        return labelResourceIds;
    }

    /**
     * Class to hold setting strings (set as ids) for setting display names.
     */
    static class CameraSettingIds {
        /**
         * These strings are keys of labelResourceIds; a setting whose SETTING_REF or master key
         * matches one gets its name from the mapped string resource instead of the JSON label.
         */
        public static final String DELETE_ALL_FILES_ID = "CAMERA_DELETE_ALL_FILES_ID";
        public static final String DUAL_CAMERA_VERSION_ID = "DUAL_CAMERA_VERSION_ID";
        public static final String LOW_LIGHT_ID = "CAMERA_LOW_LIGHT_ID";
        public static final String PREVIEW_ID = "CAMERA_PREVIEW_ID";
        public static final String VIDEO_RESOLUTION_ID = "CAMERA_VIDEO_RESOLUTION_ID";
        public static final String FRAME_RATE_ID = "CAMERA_FRAME_RATE_ID";
        public static final String FIELD_OF_VIEW_ID = "CAMERA_FIELD_OF_VIEW_ID";
        public static final String PHOTO_RESOLUTION_ID = "CAMERA_PHOTO_RESOLUTION_ID";
        public static final String CONTINUOUS_SHOT_ID = "CAMERA_CONTINUOUS_SHOT_ID";
        public static final String BURST_RATE_ID = "CAMERA_BURST_RATE_ID";
        public static final String TIME_INTERVAL_ID = "CAMERA_TIME_INTERVAL_ID";
        public static final String UPSIDE_DOWN_IMAGE_CAPTURE_ID = "CAMERA_UPSIDE_DOWN_IMAGE_CAPTURE_ID";
        public static final String SPOT_METER_ID = "CAMERA_SPOT_METER_ID";
        public static final String VIDEO_PLUS_PHOTO_ID = "CAMERA_VIDEO_PLUS_PHOTO_ID";
        public static final String LOOPING_ID = "CAMERA_LOOPING_ID";
        public static final String PROTUNE_ID = "CAMERA_PROTUNE_ID";
        public static final String COLOR_ID = "CAMERA_COLOR_ID";
        public static final String EXPOSURE_COMPENSATION_ID = "CAMERA_EXPOSURE_COMPENSATION_ID";
        public static final String GAIN_ID = "CAMERA_GAIN_ID";
        public static final String SHARPNESS_ID = "CAMERA_SHARPNESS_ID";
        public static final String WHITE_BALANCE_ID = "CAMERA_WHITE_BALANCE_ID";
        public static final String DEFAULT_POWER_ON_ID = "CAMERA_DEFAULT_POWER_ON_ID";
        public static final String VIDEO_STANDARD_MODE_ID = "CAMERA_VIDEO_STANDARD_MODE_ID";
        public static final String LED_BLINKING_ID = "CAMERA_LED_BLINKING_ID";
        public static final String BEEPING_SOUND_ID = "CAMERA_BEEPING_SOUND_ID";
        public static final String LOCATE_ID = "CAMERA_LOCATE_ID";
        public static final String RESET_DEFAULT_ADVANCED_SETTINGS_ID = "CAMERA_RESET_DEFAULT_ADVANCED_SETTINGS_ID";
        public static final String DELETE_LAST_FILE_ID = "CAMERA_DELETE_LAST_FILE_ID";
    }

	/**
	 * The context resolves string resources and opens raw resources; cameraModel and version
	 * choose which raw resources are read.
	 */
	public LegacySettingParser(Context context, int cameraModel, GpVersion version) {
		this.context = context;
        this.cameraModel = cameraModel;
        this.version = version;
        // Returns a resource string only for keys present in labelResourceIds and null for the
        // rest; option labels always come back null.
        this.labelLookup = new ILabelLookup() {
            @Override
            public String getLabel(String key) {
                if (labelResourceIds.containsKey(key)) {
                    return context.getString(labelResourceIds.get(key));
                } else {
                    return null;
                }
            }
            @Override
            public String getOptionLabel(String key) {
                return null;
            }
        };
	}
	
    /**
     * Only model numbers below 12 are loaded; for any other number the empty ArrayMap created here
     * is returned.
     */
    public Map<SettingSection, ArrayList<GoProSetting>> getSettingSections() {
        Map<SettingSection, ArrayList<GoProSetting>> settingsList = new ArrayMap<>();

        // load settings into a list by category
        if (cameraModel < 12)
        {
            // The filter accepts every setting, so filtering drops nothing; only sections that end
            // up empty are removed by loadSettingSections.
            settingsList = loadSettingSections(labelLookup, new GPCommon.Filter() {
                @Override
                public boolean shouldInclude(Object item) {
                    return acceptSetting((GoProSetting) item);
                }

                /**
                 * Accepts every setting.
                 * @param setting setting to check
                 * @return always true.
                 */
                public boolean acceptSetting(GoProSetting setting) {
                    return true;
                }
            });

            // Runs on the finished map, calling checkVisibility for each setting occurrence across
            // all kept sections.
            initializeVisibility(settingsList);
        }
        return settingsList;
    }


    /**
     * Concatenates the lists in the map's iteration order; for the LinkedHashMap built by
     * parseSettingSections that is the section order of the model JSON. A master setting
     * referenced from two sections appears twice, as the same object.
     */
    public List<GoProSetting> getSettingFlatList(Map<SettingSection, ArrayList<GoProSetting>> sectionMap) {
        List<GoProSetting> settingList = new ArrayList<>();
        for (ArrayList<GoProSetting> settings : sectionMap.values()) {
            settingList.addAll(settings);
        }
        return settingList;
    }

    /**
     * Loads the setting model with a service factory.
     *
     * @param labelLookup label lookup, not used here
     * @param filter decides which settings are kept
     * @return map of setting section to list of GoPro Settings.
     */
    private Map<SettingSection, ArrayList<GoProSetting>> loadSettingSections(ILabelLookup labelLookup, GPCommon.Filter<GoProSetting> filter) {
        InputStream modelStream  = null;
        InputStream filtersStream = null;

        // Both streams are opened in one try, so if the first open throws, the filters stream is
        // never opened and stays null; a null model stream makes parseSettingSections return an
        // empty map.
        try {
            modelStream = openModelStream();
            filtersStream = openFiltersStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The filters stream goes in as the second argument, the one parseMasterSettings reads the
        // master_settings object from.
        Map<SettingSection, ArrayList<GoProSetting>> map = parseSettingSections(modelStream, filtersStream,
                new ISettingFactory<SettingSection, GoProSetting, SettingOption>() {
            @Override
            public SettingSection createSettingCategory(String id, String displayName) {
                // Section ids are mapped onto CameraSettingSectionEnum; the display name arrives
                // already resolved by resolveLabel.
                return new SettingSection(CameraSettingSectionEnum.toEnum(id), displayName);
            }

            @Override
            public GoProSetting createSetting(String id, String url, String displayName) {
                // The constructor takes the display name before the url, the reverse of this
                // method's parameter order; at both call sites in this class id and url come from
                // the same JSON field.
                return new GoProSetting(id, displayName, url, 0);
            }

            @Override
            public SettingOption createOption(GoProSetting setting, int value, String label) {
                // The option copies the setting's operation and attaches itself to the setting, so
                // callers need not keep the returned option.
                SettingOption option = new SettingOption(label, value);
                option.setOperation(setting.getOperation());
                setting.addOption(option);
                return option;
            }

            @Override
            public GpCommand createCommand(String key, String displayName, WidgetType type) {
                GpCommand command = new GpCommand(key, displayName);
                command.setType(type);
                return command;
            }

            @Override
            public void setDisplayName(GoProSetting setting, String displayName) {
                // Overwrites the name given at creation; parseSettings uses this to rename a
                // shared master setting for each item that references it, so the last referencing
                // item wins.
                setting.setDisplayName(displayName);
            }

            @Override
            public void setType(GoProSetting setting, String typeName) {
                // the widget type applies to the setting and all of its options
                WidgetType type = WidgetType.valueOfName(typeName);
                // Options are created while master settings are parsed, before parseSettings calls
                // setType, so they already exist here and receive the type too.
                setting.setType(type);
                for (SettingOption option : setting.getOptions()) {
                    option.setType(type);
                }
            }
        });
        // Closed only after parsing has read both streams into strings.
        GPStreamUtil.closeQuietly(modelStream);
        GPStreamUtil.closeQuietly(filtersStream);

        // Empty sections are collected first and removed after the loop, because removing keys
        // while iterating keySet would throw ConcurrentModificationException; replacing the value
        // of an existing key during the loop is allowed.
        Set<SettingSection> removeSections = new HashSet<>();

        // apply the filter, and collect categories w/o settings
        for (SettingSection category : map.keySet()) {
            // Replaces each section's list with the result GPCommon.select gives for the filter.
            map.put(category, GPCommon.select(map.get(category), filter));

            if (map.get(category).isEmpty()) {
                removeSections.add(category);
            }
        }

        // remove empty categories
        for (SettingSection category : removeSections) {
            map.remove(category);
        }

        return map;
    }

    /**
     * Update blacklisted settings on each setting
     * @param settingsSections map of setting section to list of settings
     */
    public void initializeVisibility(Map<SettingSection, ArrayList<GoProSetting>> settingsSections) {
        for (ArrayList<GoProSetting> sections: settingsSections.values()) {
            for (GoProSetting setting: sections) {
                setting.checkVisibility();
            }
        }
    }


    public ArrayList<SettingBlackList> getBlackLists() {
        // Same model cutoff as getSettingSections: below 12 the filters resource is parsed,
        // otherwise an empty list is returned.
        if (cameraModel < 12) {
            return loadBlackLists();
        }
        return new ArrayList<SettingBlackList>();
    }

    /**
     * Opens a new filters stream on each call and hands it to SettingsJsonParser, which builds the
     * blacklist objects; an open failure leaves the stream null.
     */
    ArrayList<SettingBlackList> loadBlackLists() {
        InputStream filtersStream  = null;

        try {
            filtersStream = openFiltersStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        SettingsJsonParser parser = new SettingsJsonParser();
        return parser.parseSettings(filtersStream);
    }

    /**
     * Fill setting category, settings and blacklists from json parsers.
     *
     * @param jsonAppStream       input stream representing app setting data
     * @param jsonSettingStream   input stream representing setting data
     * @param settingFactory     creates specific settings
     */
    public <TSetting, TOption> Map<SettingSection, ArrayList<TSetting>> parseSettingSections(InputStream jsonAppStream, InputStream jsonSettingStream,
                                                           ISettingFactory<SettingSection, TSetting, TOption> settingFactory) {

        // LinkedHashMap keeps sections in the order of the model JSON array.
        Map<SettingSection, ArrayList<TSetting>> settingMap = new LinkedHashMap<>();

        // A null model stream, or text that can't be read, gives an empty map rather than null.
        if (jsonAppStream == null) {
            return settingMap;
        }

        // read in all the JSON data
        String modelJson = GPStreamUtil.readString(jsonAppStream);

        if (modelJson == null) {
            return settingMap;
        }
        JSONArray appDataArray;

        // Master settings are parsed before the sections because items refer to them by
        // SETTING_REF.
        Map<String, TSetting> masterMap = parseMasterSettings(jsonSettingStream, settingFactory);

        try {
            appDataArray = new JSONArray(modelJson);

            for (int categoryIx = 0; categoryIx < appDataArray.length(); categoryIx++) {
                // Entries of the array that are not objects are skipped.
                JSONObject jsonAppItem = appDataArray.optJSONObject(categoryIx);

                if (jsonAppItem != null) {
                    String categoryId = jsonAppItem.optString(ID_KEY);

                    if (categoryId != null) {
                        SettingSection settingsCategory = settingFactory.createSettingCategory(categoryId,
                                resolveLabel(categoryId, jsonAppItem));

                        ArrayList<TSetting> settings = parseSettings(jsonAppItem, settingFactory, masterMap);

                        if (settings != null) {
                            settingMap.put(settingsCategory, settings);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "Error loading JsonArray from String");
            // Any JSON error in the model text makes this method return null instead of a map,
            // discarding sections already parsed.
            settingMap = null;
        }

        return settingMap;
    }

    /**
     * Parse JSONObject representing app data (e.g. which settings in which sections).
     *
     * @param prefsAppObj settings JSONObject
     * @param settingFactory factory for creating settings
     * @return returns list of all settings for this section
     */
    private <TSettingCategory, TSetting, TOption> ArrayList<TSetting> parseSettings(JSONObject prefsAppObj,
                                                                                    ISettingFactory<TSettingCategory, TSetting, TOption> settingFactory,
                                                                                    Map<String, TSetting> masterMap) {
        ArrayList<TSetting> settings = new ArrayList<TSetting>();

        // Each item becomes one setting, kept in item order.
        JSONArray settingsArray = prefsAppObj.optJSONArray(ITEMS_KEY);
        for (int i = 0; i < settingsArray.length(); i++) {
            JSONObject item = settingsArray.optJSONObject(i);

            String settingRef = item.optString(SETTING_REF_KEY);
            TSetting ms = null;
            if (!TextUtils.isEmpty(settingRef)) {
                // Example: an item with SETTING_REF "CAMERA_FRAME_RATE_ID", when the master map
                // holds that key, reuses that master setting and renames it to the text of
                // R.string.setting_frame_rate, since the key is in labelResourceIds.
                ms = masterMap.get(settingRef);

                if (ms != null) {
                    settingFactory.setDisplayName(ms, resolveLabel(settingRef, item));
                }
            }

            // With no reference, or one missing from the master map, a new setting is made whose
            // id and url are both the item's id and whose name is the raw item label, without
            // resolveLabel's fallbacks; no options are added to it here.
            if (ms == null) {
                ms = settingFactory.createSetting(item.optString(ID_KEY), item.optString(ID_KEY), item.optString(LABEL_KEY));
            }

            String type = item.optString(TYPE_KEY);
            if (!TextUtils.isEmpty(type)) {
                // The type applies to the setting and its current options, so a shared master
                // setting is retyped for every section that uses it.
                settingFactory.setType(ms, type);
            }

            settings.add(ms);
        }
        return settings;
    }

    /**
     * Parse JSONObject respresenting all of the settings w/ their options/values.
     *
     * @param jsonSettings input stream of the settings JSON
     * @param settingFactory factory for creating Gopro Settings.
     * @return returns a map of setting id to gopro setting
     */
    private <TSettingCategory, TSetting, TOption> Map<String, TSetting> parseMasterSettings(InputStream jsonSettings, ISettingFactory<TSettingCategory, TSetting, TOption> settingFactory) {

        // Keyed by the JSON member name of each master setting, which is what SETTING_REF values
        // must match.
        Map<String, TSetting> masterSettings = new ArrayMap<>();

        // read in all of the JSON data
        String settingsJson = GPStreamUtil.readString(jsonSettings);

        if (settingsJson == null) {
            return masterSettings;
        }

        // parse all of the setting items
        try {
            // Only the master_settings member of the top-level object is read.
            JSONObject masterSettingObj = new JSONObject(settingsJson).optJSONObject(MASTER_SETTINGS_KEY);

            JSONArray names = masterSettingObj.names();
            for (int i = 0; i < names.length(); i++) {
                String key = names.getString(i);
                JSONObject masterSetting = masterSettingObj.optJSONObject(key);
                // Members whose value is not an object are skipped.
                if (masterSetting != null) {

                    masterSettings.put(key, parseMasterSetting(masterSetting, key, settingFactory));
                }
            }
        } catch (JSONException e) {
            // malformed settings data is ignored
        }

        // A JSON error stops the loop but keeps the settings already put, so partly valid data
        // yields a partial map.
        return masterSettings;
    }

    /**
     * Create and parse a Master Setting.
     * @param currentSetting the json object representing this setting.
     * @param id the unique id for this setting.
     * @param settingFactory factory for creating the GoPro Setting.
     * @return the created GoPro setting.
     */
    private <TSettingCategory, TSetting, TOption> TSetting parseMasterSetting(JSONObject currentSetting, String id, ISettingFactory<TSettingCategory, TSetting, TOption> settingFactory) {
        // Both id and url come from the url field, while the label is resolved with the JSON
        // member name as the id.
        TSetting setting = settingFactory.createSetting(currentSetting.optString(URL_KEY), currentSetting.optString(URL_KEY),
                resolveLabel(id, currentSetting));

        JSONArray valuesArray = currentSetting.optJSONArray(VALUES_KEY);
        if (valuesArray != null) {
            JSONArray keys = currentSetting.optJSONArray(KEYS_KEY);
            for (int i = 0; i < valuesArray.length(); i++) {
                // -1 is the fallback for entries that are not numbers; such entries, and entries
                // equal to -1, create no option.
                int value = valuesArray.optInt(i, -1);
                if (value != -1) {

                    String label = "";
                    // Labels pair with values by index, and a shorter keys array leaves the rest
                    // labelled "". Example: values [0, 1, 2] with keys ["Off", "On"] gives options
                    // Off=0, On=1 and ""=2.
                    if (keys.length() > i) {
                        label = keys.optString(i);
                    }
                    // The returned option is not kept because the factory already attaches it to
                    // the setting.
                    settingFactory.createOption(setting, value, label);
                }
            }
        }
        return setting;
    }

    /**
     * Get the display name for a setting.
     * @param id the id of the setting
     * @param settingObj the JSON representation of the setting
     * @return the display name for the setting
     */
    private String resolveLabel(String id, JSONObject settingObj) {
        String label;
        // Order of choice: the string resource mapped to the id, then the object's label field,
        // then the id itself.
        if (labelResourceIds != null && labelResourceIds.get(id) != null) {
            label = context.getString(labelResourceIds.get(id));
        } else {
            label = settingObj.optString(LABEL_KEY);
        }


        if (TextUtils.isEmpty(label)) {
            // Example: id "GPCAMERA_GROUP_SETUP_ID" yields the R.string.section_setup text; an
            // unmapped id "X" with no label yields "X".
            label = id; // fall back to the setting id
        }
        return label;
    }

    /**
     * Gets the filter input stream based on the camera model
     *
     * @return the input stream based on the camera model
     * @throws IOException if the stream can't be read.
     */
    private InputStream openFiltersStream() throws IOException {
        int filtersResId;
        // Model numbers 10 and 1 to 4 each have their own filters resource; every other number
        // goes to the default branch.
        switch (cameraModel) {
            case 10:
                filtersResId = R.raw.filters_indo_uluwatu;
                break;
            case 1:
                filtersResId = R.raw.filters_hd2;
                break;
            case 2:
                filtersResId = R.raw.filters_mav_shores;
                break;
            case 3:
                filtersResId = R.raw.filters_mav_blacks;
                break;
            case 4:
                filtersResId = R.raw.filters_mav_todos;
                break;
            default:
                // A null version, or one below GpVersion(1, 25, 0), takes the base resource;
                // 1.25.0 or later takes the phase2 resource.
                if (version != null && version.compareTo(new GpVersion(1, 25, 0)) >= 0) {
                    filtersResId = R.raw.filters_indo_bawa_phase2;
                } else {
                    filtersResId = R.raw.filters_indo_bawa;
                }
                break;
        }
        return context.getResources().openRawResource(filtersResId);
    }

    /**
     * Gets the model input stream based on the camera model
     *
     * @return the input stream based on the camera model
     * @throws IOException if the stream can't be read.
     */
    private InputStream openModelStream() throws IOException {
        int modelRawResId;
        // Models 2, 3 and 4 share one model resource, unlike their separate filters resources.
        switch (cameraModel) {
            case 10:
                modelRawResId = R.raw.model_indo;
                break;
            case 1:
                modelRawResId = R.raw.model_hd2;
                break;
            case 2:
            case 3:
            case 4:
                modelRawResId = R.raw.model_mav;
                break;
            default:
                if (version != null && version.compareTo(new GpVersion(1, 25, 0)) >= 0) {
                    modelRawResId = R.raw.model_indo_bawa_phase2;
                } else {
                    // Model 10 and default-branch models below GpVersion(1, 25, 0) share
                    // model_indo, although their filters resources differ.
                    modelRawResId = R.raw.model_indo;
                }
                break;
        }
        return context.getResources().openRawResource(modelRawResId);
    }

}
