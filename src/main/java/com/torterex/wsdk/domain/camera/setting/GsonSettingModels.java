/*
 * Gson binding classes that mirror the camera's settings JSON, each field bound to the key named
 * in its @SerializedName. GsonSettingResponse is the root. Modes hold settings, and settings hold
 * options. Display hints point back at settings by id and at commands by key, and filters tie
 * setting values to blacklisted values of other settings. Keys absent from the JSON leave object
 * fields null and numeric or boolean fields at Gson's defaults. The classes hold data only, and
 * SettingParser does all the joining.
 */
package com.torterex.wsdk.domain.camera.setting;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class GsonSettingModels {
  /**
   * Root of the settings document. SettingParser walks modes first, then commands, display hints,
   * filters and services, and copies info, modes and both version numbers into its results
   * unchanged.
   */
  public static class GsonSettingResponse {
    @SerializedName("version")
    public float version;

    /**
     * SettingParser compares this with 2.0: at or above it, each command's network_types is read;
     * below it, every command is registered for Wi-Fi only.
     */
    @SerializedName("schema_version")
    public float schema_version;

    @SerializedName("info")
    public CameraInfo info;

    @SerializedName("filters")
    public List<GsonSettingFilter> filters;

    @SerializedName("modes")
    public List<GsonSettingMode> modes;

    @SerializedName("commands")
    public List<GsonCommand> commands;

    @SerializedName("display_hints")
    public List<GsonDisplayHint> display_hints;

    @SerializedName("services")
    public GsonCameraServices services;
  }

  /**
   * Camera identity block, also the sole payload of GsonCameraInfoResponse; the parser passes it
   * on as parsed.
   */
  public static class CameraInfo {
    @SerializedName("model_name")
    public String model_name;

    @SerializedName("model_number")
    public int model_number;

    @SerializedName("serial_number")
    public String serial_number;

    @SerializedName("firmware_version")
    public String firmware_version;

    @SerializedName("board_type")
    public String board_type;

    @SerializedName("ap_ssid")
    public String ap_ssid;

    @SerializedName("ap_mac")
    public String ap_mac;

    @SerializedName("ap_has_default_credentials")
    public String ap_has_default_credentials;

    @SerializedName("git_sha1")
    public String git_sha1;
  }

  /**
   * A command whose key is the join key for GsonCommandHint.command_key and for the URL and
   * network-type maps the parser fills.
   */
  public static class GsonCommand {
    @SerializedName("key")
    public String key;

    @SerializedName("display_name")
    public String display_name;

    @SerializedName("url")
    public String url;

    /**
     * Names are matched against GpNetworkType after upper-casing, e.g. "wifi" becomes WIFI, and
     * unmatched names are skipped; read only when schema_version is 2.0 or more.
     */
    @SerializedName("network_types")
    public String[] network_types;

    @SerializedName("widget_type")
    public String widget_type;

    /**
     * Copied onto GpCommand together with max_length and regex; an absent key leaves 0, Gson's
     * default for int.
     */
    @SerializedName("min_length")
    public int min_length;

    @SerializedName("max_length")
    public int max_length;

    @SerializedName("regex")
    public String regex;
  }

  /**
   * When the settings in activated_by hold the given values, the listed values of one setting are
   * blacklisted; the parser turns each filter into one SettingBlackList.
   */
  public static class GsonSettingFilter {
    @SerializedName("activated_by")
    public List<GsonFilterCriteria> activated_by;

    @SerializedName("blacklist")
    public GsonBlacklist blacklist;
  }

  public static class GsonBlacklist {
    @SerializedName("setting_id")
    public int setting_id;

    @SerializedName("values")
    public int[] values;
  }

  public static class GsonFilterCriteria {
    @SerializedName("setting_id")
    public int setting_id;

    @SerializedName("setting_value")
    public int setting_value;
  }

  /**
   * Settings are listed per mode, so one setting id may recur across modes, while the parser keeps
   * a single setting per id.
   */
  public static class GsonSettingMode {
    @SerializedName("value")
    public int value;

    @SerializedName("path_segment")
    public String path_segment;

    @SerializedName("settings")
    public List<GsonSetting> settings;
  }

  public static class GsonSetting {
    @SerializedName("display_name")
    public String display_name;

    /**
     * Joined with setting_id in display hints, filter criteria and blacklists; the parser converts
     * all of them with String.valueOf, so equal ints match.
     */
    @SerializedName("id")
    public int id;

    @SerializedName("path_segment")
    public String path_segment;

    @SerializedName("options")
    public List<GsonSettingOption> options;
  }

  public static class GsonSettingOption {
    @SerializedName("display_name")
    public String display_name;

    @SerializedName("value")
    public int value;
  }

  /**
   * Groups settings and commands into one UI section; entries refer to settings by id and to
   * commands by key, so both must exist in modes and commands.
   */
  public static class GsonDisplayHint {
    @SerializedName("key")
    public String key;

    @SerializedName("display_name")
    public String display_name;

    @SerializedName("commands")
    public List<GsonCommandHint> commands;

    @SerializedName("settings")
    public List<GsonSettingHint> settings;
  }

  public static class GsonSettingHint {
    @SerializedName("setting_id")
    public int setting_id;

    @SerializedName("widget_type")
    public String widget_type;

    /**
     * Copied onto the referenced setting; a setting listed in several hints keeps the value from
     * the last one processed.
     */
    @SerializedName("precedence")
    public int precedence;
  }

  public static class GsonCommandHint {
    @SerializedName("command_key")
    public String command_key;

    @SerializedName("widget_type")
    public String widget_type;

    @SerializedName("precedence")
    public int precedence;
  }

  /**
   * Optional services; any key absent from the JSON stays null, and the parser uses that to leave
   * it out of its service map.
   */
  public static class GsonCameraServices {
    @SerializedName("media_metadata")
    public CameraService media_metadata;

    @SerializedName("media_list")
    public CameraService media_list;

    @SerializedName("live_stream_start")
    public CameraService live_stream_start;

    @SerializedName("live_stream_stop")
    public CameraService live_stream_stop;

    @SerializedName("live_stream_start_v2")
    public CameraService live_stream_start_v2;

    @SerializedName("live_stream_stop_v2")
    public CameraService live_stream_stop_v2;

    @SerializedName("platform_auth")
    public CameraService platform_auth;

    @SerializedName("fw_update")
    public CameraService fw_update;

    @SerializedName("supports_app_clipping")
    public CameraService supports_app_clipping;

    @SerializedName("analytics_file_clear")
    public CameraService analytics_file_clear;

    @SerializedName("analytics_file_get")
    public CameraService analytics_file_get;
  }

  public static class CameraService {
    @SerializedName("description")
    public String description;

    @SerializedName("version")
    public int version;

    @SerializedName("supported")
    public boolean supported;

    @SerializedName("url")
    public String url;
  }
}
