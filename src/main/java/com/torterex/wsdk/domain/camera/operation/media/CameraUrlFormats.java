package com.torterex.wsdk.domain.camera.operation.media;

/**
 * URL formats shared by the media commands; %1$s is replaced by the camera's IP address.
 */
class CameraUrlFormats {
    /*
     * URL format to navigate media root.
     */
    static final String VIDEOS_DCIM_FORMAT = "http://%1$s:8080/videos/DCIM";

    /*
     * Camera HTTP command for /gp/gpMediaMetadata command
     */
    static final String METADATA_FORMAT = "http://%1$s:8080/gp/gpMediaMetadata";
}
