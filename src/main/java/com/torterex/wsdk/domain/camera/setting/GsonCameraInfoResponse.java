/*
 * Gson binding for a JSON object whose "info" key holds camera details.
 */
package com.torterex.wsdk.domain.camera.setting;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class GsonCameraInfoResponse {
  @SerializedName("info")
  public GsonSettingModels.CameraInfo info;
}
