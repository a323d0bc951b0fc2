/*
 * Plain mutable holder for one media item on the camera: folder, group and file ids, type,
 * on-camera path, high- and low-resolution sizes and video paths, a created value, and flags for
 * low-res availability and video. Each field is read and written only through its getter and
 * setter, none of which validates or derives anything. Callers must therefore keep related fields,
 * such as hasLrv and lowResFileSize, consistent themselves.
 */
package com.torterex.wsdk.domain.camera.operation.media.model;

import com.torterex.wsdk.domain.appRoll.constants.Camera3dPosition;

public class CameraMedia
{
    private int folderId;
    private int type;
    private int groupId;
    private int fileId;
    private String filePathOnCamera;
    private long highResFileSize;
    private long lowResFileSize;
    private String lowResVideoPath;
    private String highResVideoPath;
    /**
     * Stored as the raw long the caller supplies; nothing here converts it.
     */
    private long created;
    /**
     * Defaults to true, so hasLrv() reports a low-res copy until setHasLrv(false) is called.
     */
    private boolean lrvFlag = true;
    /**
     * Defaults to false until setIsVideo(true) is called.
     */
    private boolean videoFlag = false;
    /**
     * Starts at NONE rather than null, so get3dPosition() returns NONE unless set3dPosition
     * supplies another value.
     */
    private Camera3dPosition position3d = Camera3dPosition.NONE;

    /* Getters and Setters */

    public int getFolderId()
    {
        return folderId;
    }

    public void setFolderId(int folderId)
    {
        this.folderId = folderId;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getGroupId()
    {
        return groupId;
    }

    public void setGroupId(int groupId)
    {
        this.groupId = groupId;
    }

    public int getFileId()
    {
        return this.fileId;
    }

    public void setFileId(int fileId)
    {
        this.fileId = fileId;
    }


    public long getHighResFileSize()
    {
        return highResFileSize;
    }


    public void setHighResFileSize(long highResFileSize)
    {
        this.highResFileSize = highResFileSize;
    }

    public long getLowResFileSize()
    {
        return lowResFileSize;
    }

    public void setLowResFileSize(long lowResFileSize)
    {
        this.lowResFileSize = lowResFileSize;
    }

    public boolean hasLrv()
    {
        return lrvFlag;
    }

    public void setHasLrv(boolean lrvFlag)
    {
        this.lrvFlag = lrvFlag;
    }

    public boolean isVideo()
    {
        return videoFlag;
    }

    public void setIsVideo(boolean videoFlag)
    {
        this.videoFlag = videoFlag;
    }

    public long getCreated()
    {
        return this.created;
    }

    public void setCreated(long created)
    {
        this.created = created;
    }

    public String getFilePathOnCamera()
    {
        return filePathOnCamera;
    }

    public void setFilePathOnCamera(String filePathOnCamera)
    {
        this.filePathOnCamera = filePathOnCamera;
    }


    public Camera3dPosition get3dPosition()
    {
        return this.position3d;
    }

    public void set3dPosition(Camera3dPosition position3d)
    {
        this.position3d = position3d;
    }

    public String getLowResVideoPath()
    {
        return lowResVideoPath;
    }

    public void setLowResVideoPath(String lowResVideoPath)
    {
        this.lowResVideoPath = lowResVideoPath;
    }

    public String getHighResVideoPath()
    {
        return highResVideoPath;
    }

    public void setHighResVideoPath(String highResVideoPath)
    {
        this.highResVideoPath = highResVideoPath;
    }
}
