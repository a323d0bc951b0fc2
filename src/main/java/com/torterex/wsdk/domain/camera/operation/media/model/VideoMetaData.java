/*
 * Gson-mapped holder for video metadata; each public field is filled from the JSON key named in
 * its SerializedName.
 */
package com.torterex.wsdk.domain.camera.operation.media.model;

import com.google.gson.annotations.SerializedName;

public class VideoMetaData
{
    @SerializedName("dur")
    public String Duration;
    @SerializedName("profile")
    public String profile;
    @SerializedName("tag_count")
    public int tag_count;
    @SerializedName("tags")
    public int[] tags;
}
