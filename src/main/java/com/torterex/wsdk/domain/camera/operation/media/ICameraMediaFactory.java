package com.torterex.wsdk.domain.camera.operation.media;

import com.torterex.wsdk.domain.camera.operation.media.model.CameraMedia;

/**
 * Defines an interface for creating {@link TCameraMedia} objects based on the {@link CameraMedia} properties.
 *
 * @param <TCameraMedia> Provides the ability to create a derived class or any class that is based on the {@link CameraMedia} properties.
 */
public interface ICameraMediaFactory<TCameraMedia>
{
    /**
     * Creates a {@link TCameraMedia} instance based on the given {@link CameraMedia} properties.
     *
     * @param sourceCameraMedia A source object that defines a camera media, and its properties.
     * @return a derived class from the given {@link CameraMedia}.
     */
    TCameraMedia createCameraMedia(CameraMedia sourceCameraMedia);
}
