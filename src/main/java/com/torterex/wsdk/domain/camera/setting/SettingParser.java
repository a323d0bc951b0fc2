/*
 * Turns the camera's gpControl settings JSON into model objects in one pass. Gson first binds the
 * stream to GsonSettingModels. Settings with their options are then built from every mode, and
 * commands from the command list. Sections come from the display hints, which look those settings
 * and commands up again by id and key. Blacklists are built from the filters, and a map holds the
 * services that are present. Labels come from an optional ILabelLookup before falling back to the
 * names in the stream, and besides the returned results the caller's two maps are filled with
 * command URLs and with command keys per network type.
 */
package com.torterex.wsdk.domain.camera.setting;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.constants.CameraSettingOptionEnum;
import com.torterex.wsdk.domain.camera.constants.CameraSettingSectionEnum;
import com.torterex.wsdk.domain.camera.setting.model.GoProSetting;
import com.torterex.wsdk.domain.camera.setting.model.GpCommand;
import com.torterex.wsdk.domain.camera.setting.model.SettingBlackList;
import com.torterex.wsdk.domain.camera.setting.model.SettingOption;
import com.torterex.wsdk.domain.camera.setting.model.SettingSection;
import com.torterex.wsdk.domain.camera.setting.model.WidgetType;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses the gp/gpControl json stream. It creates
 * 1) The master list of settings (GoProSetting) and its options
 * 2) Sections built from the display hints, each listing its settings and commands
 * 3) Activated By relationship of Filters --> Blacklisted Settings
 * 4) Current values do not come from this stream.
 * <p/>
 * It is also responsible for parsing the commands and its various attributes from this stream.
 */
public class SettingParser {
  /**
   * Schema version from which each command lists its own network types; compared with >=, so 2.0
   * itself qualifies.
   */
  public static final float MINIMUM_SCHEMA_VERSION_COMMAND_BY_NETWORK_TYPE = 2.0f;

  /**
   * Plain holder, filled only at the end of parseSettingSections.
   */
  public static class SettingParseResults {
    public GsonSettingModels.CameraInfo CameraInfo;
    /**
     * Commands by key, holding the same GpCommand objects that got their precedence from the
     * display hints.
     */
    public Map<String, GpCommand> Commands;

    public ArrayList<SettingBlackList> Filters;
    public Collection<SettingSection> SettingSections;

    public Map<String, GsonSettingModels.CameraService> cameraServices;

    public List<GsonSettingModels.GsonSettingMode> Modes;

    /**
     * A values view of the id-keyed map, so there is one GoProSetting per id, with type and
     * precedence from the display hints already applied.
     */
    public Collection<GoProSetting> SettingsFlatList;

    public float Version;
    public float SchemaVersion;
  }

  /**
   * When null, every label falls back to the display name from the stream.
   */
  private final ILabelLookup labelLookup;
  private final Gson gson = new Gson();
  /**
   * Inner factory that builds every model object the parser creates.
   */
  private final SettingFactory factory = new SettingFactory();

  /**
   * Parser without label lookup, so every label comes from the stream.
   */
  public SettingParser() {
    this(null);
  }

  /**
   * @param labelLookup Looks up labels for setting ids and options; may be null.
   */
  public SettingParser(ILabelLookup labelLookup) {
    this.labelLookup = labelLookup;
  }

  /**
   * @param jsonGpControlData   Stream for the gpControl returned from the camera.
   * @param commandUrlsById     Filled with the URL of each command, by command key.
   * @param supportedCommandMap Filled with the keys of the commands supported on each network type.
   */
  public SettingParseResults parseSettingSections(InputStream jsonGpControlData, Map<String, String> commandUrlsById, Map<GpNetworkType, Set<String>> supportedCommandMap) {
    // Gson fills the whole tree up front. Modes, commands, display_hints, filters, services and
    // every nested list used below must be present, because a missing key leaves null and the loop
    // over it throws NullPointerException. The stream is read but not closed here.
    GsonSettingModels.GsonSettingResponse gsonSettingResponse = gson.fromJson(new InputStreamReader(jsonGpControlData), GsonSettingModels.GsonSettingResponse.class);
    final float schemaVersion = gsonSettingResponse.schema_version;

    final Collection<SettingSection> settingSections = new ArrayList<>();
    final Map<String, GoProSetting> allSettingsById = new ArrayMap<>();
    final Map<String, GpCommand> allCommandsByKey = new ArrayMap<>();

    // Settings are built first, since display hints later look them up by id.
    for (GsonSettingModels.GsonSettingMode settingMode : gsonSettingResponse.modes) {
      // Get Settings
      for (GsonSettingModels.GsonSetting jsonSetting : settingMode.settings) {
        final String settingId = String.valueOf(jsonSetting.id);

        // The URL is built from the id, e.g. id 2 gives "/setting/2". When an id recurs in a later
        // mode, this put replaces the earlier object, so the flat list holds the last occurrence
        // with only that occurrence's options.
        final GoProSetting setting = factory.createGoProSetting(settingId, "/setting/" + settingId, labelOrDefault(settingId, jsonSetting.display_name));
        allSettingsById.put(settingId, setting);

        // Get Options
        for (GsonSettingModels.GsonSettingOption gsonSettingOption : jsonSetting.options) {
          // Option labels are looked up per setting id and value, falling back to the stream's
          // name.
          factory.addOptionToSetting(setting, gsonSettingOption.value, optionLabelOrDefault(settingId, gsonSettingOption.value, gsonSettingOption.display_name));
        }
      }
    }

    // Get Commands
    for (GsonSettingModels.GsonCommand jsonCommand : gsonSettingResponse.commands) {
      // Build the map of commands to its supported Network Types.
      if (schemaVersion >= MINIMUM_SCHEMA_VERSION_COMMAND_BY_NETWORK_TYPE) {
        // Each command key goes into the set of every recognised network type it lists. Sets are
        // created on first use and shared across commands, and entries already in the caller's map
        // are added to, not cleared.
        for (String networkTypeString : jsonCommand.network_types) {
          GpNetworkType networkType = GpNetworkType.UNKNOWN;
          try {
            // Upper-cased so "wifi" matches WIFI; an unknown or null name throws, is caught, and
            // leaves UNKNOWN, which the next check skips.
            networkType = GpNetworkType.valueOf(networkTypeString.toUpperCase());
          } catch (Throwable ignore) {

          }

          if (networkType != GpNetworkType.UNKNOWN) {
            Set<String> commandKeySet = supportedCommandMap.get(networkType);
            if (commandKeySet == null) {
              commandKeySet = new HashSet<>();
              supportedCommandMap.put(networkType, commandKeySet);
            }
            commandKeySet.add(jsonCommand.key);
          }
        }
      } else {
        // Older schemas carry no network types: register the command for Wi-Fi only.
        Set<String> commandKeySet = supportedCommandMap.get(GpNetworkType.WIFI);
        if (commandKeySet == null) {
          commandKeySet = new HashSet<>();
          supportedCommandMap.put(GpNetworkType.WIFI, commandKeySet);
        }
        commandKeySet.add(jsonCommand.key);
      }

      // The widget type comes from the command's own widget_type, and the label from the lookup
      // keyed by the command key, else the stream's display_name.
      final GpCommand command = factory.createCommand(jsonCommand.key, labelOrDefault(jsonCommand.key, jsonCommand.display_name), WidgetType.valueOfName(jsonCommand.widget_type));
      command.setMinLength(jsonCommand.min_length);
      command.setMaxLength(jsonCommand.max_length);
      command.setValidationRegex(jsonCommand.regex);

      // Here we override the URLs of some commands
      boolean fixCommand = TextUtils.equals(jsonCommand.key, "GPCAMERA_USE_NEW_WIRELESS_REMOTE_ID");
      if (fixCommand) {
        jsonCommand.url = "/command/wireless/rc/pair";
      }

      fixCommand = TextUtils.equals(jsonCommand.key, "GPCAMERA_USE_CURRENT_WIRELESS_REMOTE_ID");
      if (fixCommand) {
        jsonCommand.url = "/setting/63/2";
      }

      // Keyed by command key, so a duplicate key keeps the later URL; allCommandsByKey behaves the
      // same way below.
      commandUrlsById.put(jsonCommand.key, jsonCommand.url);

      allCommandsByKey.put(command.getKey(), command);
    }

    // Get sections with their settings and commands from the display hints.
    for (GsonSettingModels.GsonDisplayHint gsonSettingSection : gsonSettingResponse.display_hints) {
      // The section key is mapped through CameraSettingSectionEnum.toEnum in createSection.
      final SettingSection section = factory.createSection(gsonSettingSection.key, labelOrDefault(gsonSettingSection.key, gsonSettingSection.display_name));

      for (GsonSettingModels.GsonSettingHint displaySetting : gsonSettingSection.settings) {
        // The hint's id must name a setting from some mode, or get returns null and the next line
        // throws. Type and precedence are set on the shared GoProSetting, so a setting in two
        // sections ends with the values of the later one.
        final GoProSetting setting = allSettingsById.get(String.valueOf(displaySetting.setting_id));
        setting.setType(WidgetType.valueOfName(displaySetting.widget_type));
        setting.setPrecedence(displaySetting.precedence);
        section.addSettingKey(setting.getKey());
      }

      for (GsonSettingModels.GsonCommandHint displayCommand : gsonSettingSection.commands) {
        // Same rule for commands: command_key must match a key from the command list.
        final GpCommand command = allCommandsByKey.get(displayCommand.command_key);
        command.setPrecedence(displayCommand.precedence);
        section.addCommandKey(command.getKey());
      }

      settingSections.add(section);
    }

    // Get Filter
    final ArrayList<SettingBlackList> filters = new ArrayList<>();
    for (GsonSettingModels.GsonSettingFilter filter : gsonSettingResponse.filters) {
      // Example: activated_by [{setting_id 2, setting_value 1}] with blacklist {setting_id 3,
      // values [4, 5]} adds condition ("2", 1) and affected pairs ("3", 4) and ("3", 5).
      final SettingBlackList blackList = new SettingBlackList();

      // Activated by Condition(s)
      for (GsonSettingModels.GsonFilterCriteria criteria : filter.activated_by) {
        blackList.addCondition(String.valueOf(criteria.setting_id), criteria.setting_value);
      }

      // Blacklisted Settings
      final String settingId = String.valueOf(filter.blacklist.setting_id);
      for (int settingValue : filter.blacklist.values) {
        blackList.addAffected(settingId, settingValue);
      }

      filters.add(blackList);
    }

    // Get Camera Services
    final ArrayMap<String, GsonSettingModels.CameraService> cameraServices = new ArrayMap<>();
    // Only services present in the stream enter the map, keyed by their JSON name, so get returns
    // null for any absent one.
    putIfNotNull(cameraServices, "live_stream_start", gsonSettingResponse.services.live_stream_start);
    putIfNotNull(cameraServices, "live_stream_stop", gsonSettingResponse.services.live_stream_stop);
    putIfNotNull(cameraServices, "live_stream_stop_v2", gsonSettingResponse.services.live_stream_stop_v2);
    putIfNotNull(cameraServices, "media_list", gsonSettingResponse.services.media_list);
    putIfNotNull(cameraServices, "media_metadata", gsonSettingResponse.services.media_metadata);
    putIfNotNull(cameraServices, "platform_auth", gsonSettingResponse.services.platform_auth);
    putIfNotNull(cameraServices, "fw_update", gsonSettingResponse.services.fw_update);
    putIfNotNull(cameraServices, "supports_app_clipping", gsonSettingResponse.services.supports_app_clipping);

    // The two analytics services are added only as a pair: if either is missing, neither is.
    if (gsonSettingResponse.services.analytics_file_clear != null && gsonSettingResponse.services.analytics_file_get != null) {
      cameraServices.put("analytics_file_clear", gsonSettingResponse.services.analytics_file_clear);
      cameraServices.put("analytics_file_get", gsonSettingResponse.services.analytics_file_get);
    }

    final SettingParseResults results = new SettingParseResults();
    results.Filters = filters;
    results.SettingSections = settingSections;
    results.SettingsFlatList = allSettingsById.values();
    results.CameraInfo = gsonSettingResponse.info;
    results.cameraServices = cameraServices;
    results.Modes = gsonSettingResponse.modes;
    results.Version = gsonSettingResponse.version;
    results.SchemaVersion = gsonSettingResponse.schema_version;
    results.Commands = allCommandsByKey;

    return results;
  }

  /**
   * Skips null values, so absent services leave no key at all.
   */
  private <T> void putIfNotNull(Map<String, T> cameraServices, String key, T value) {
    if (value != null) {
      cameraServices.put(key, value);
    }
  }

  /**
   * The lookup's label wins when the key and the lookup are non-null and the lookup returns a
   * non-null label. Otherwise the stream's label is used, which may itself be null, and on success
   * getLabel is called twice.
   */
  private String labelOrDefault(final String key, final String defaultLabel) {
    return key != null
      && (labelLookup != null)
      && labelLookup.getLabel(key) != null
      ? labelLookup.getLabel(key)
      : defaultLabel;
  }

  /**
   * Same choice for option labels, using a key built by CameraSettingOptionEnum.createKey from
   * setting id and value; a null key from createKey also falls back to the stream's label.
   */
  private String optionLabelOrDefault(final String key, final int value, final String defaultLabel) {
    String result = defaultLabel;

    if (key != null) {
      final String optionKey = CameraSettingOptionEnum.createKey(key, value);
      if (optionKey != null
        && (labelLookup != null)
        && labelLookup.getOptionLabel(optionKey) != null) {
        result = labelLookup.getOptionLabel(optionKey);
      }
    }

    return result;
  }

  /**
   * The parser calls the typed methods directly. The ISettingFactory overrides taking Object
   * delegate to them with a cast, so anything but a GoProSetting passed there throws
   * ClassCastException.
   */
  private class SettingFactory implements ISettingFactory {
    public SettingSection createSection(String key, String sectionName) {
      return new SettingSection(CameraSettingSectionEnum.toEnum(key), sectionName);
    }

    public GoProSetting createGoProSetting(String key, String url, String displayName) {
      return new GoProSetting(key, displayName, url, 0);
    }

    public SettingOption addOptionToSetting(GoProSetting setting, int value, String optionDisplayName) {
      final SettingOption option = new SettingOption(optionDisplayName, value);
      // Each option copies its setting's operation when it is created.
      option.setOperation(setting.getOperation());
      setting.addOption(option);
      return option;
    }

    @Override
    public GpCommand createCommand(String key, String displayName, WidgetType type) {
      // The type is set at creation from the command's own widget_type.
      final GpCommand command = new GpCommand(key, displayName);
      command.setType(type);
      return command;
    }

    public void applyType(GoProSetting setting, String type) {
      // Intentionally does nothing: the camera's values are kept.
    }

    public void applyDisplayName(GoProSetting setting, String displayName) {
      // Intentionally does nothing: the camera's values are kept.
    }

    @Override
    public Object createSettingCategory(String id, String displayName) {
      return createSection(id, displayName);
    }

    @Override
    public Object createSetting(String id, String url, String displayName) {
      return createGoProSetting(id, url, displayName);
    }

    @Override
    public Object createOption(Object setting, int optionValue, String optionDisplayName) {
      return addOptionToSetting((GoProSetting) setting, optionValue, optionDisplayName);
    }

    @Override
    public void setDisplayName(Object setting, String displayName) {
      applyDisplayName((GoProSetting) setting, displayName);
    }

    @Override
    public void setType(Object setting, String widgetTypeString) {
      applyType((GoProSetting) setting, widgetTypeString);
    }
  }
}
