/*
 * Gives callers one object for media operations. Each method builds the matching command, passes
 * it to the ICameraCommandSender supplied at construction, and returns the whole result, its
 * success flag or its data. Only fetchHilightTags does more, turning the metadata result into a
 * sorted list of tags.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import android.net.Uri;

import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.media.model.CameraMedia;
import com.torterex.wsdk.domain.camera.operation.media.model.VideoMetaData;
import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GpMediaGateway
{
    /**
     * The sender is kept for the gateway's lifetime and shared by every call.
     */
    public GpMediaGateway(ICameraCommandSender senderManager)
    {
        this.commandSender = senderManager;
    }

    public boolean createHiLight(String mediaFileName, long playbackPosition)
    {
        // Only the success flag is returned. Over the legacy sender this command always fails, so
        // the call returns false there.
        return commandSender.process(new HiLightDuringPlaybackCommand(mediaFileName, playbackPosition)).isSuccess();
    }

    public CameraCommandResult<MediaResponse<CameraMedia>> getMediaList()
    {
        return commandSender.process(new GetCameraMediaCommand());
    }

    public CameraCommandResult<VideoMetaData> getVideoMetaData(String filePathOnCamera)
    {
        return commandSender.process(new GetVideoInfoCommand(filePathOnCamera));
    }

    public CameraCommandResult<Integer> getVideoDuration(String filePathOnCamera)
    {
        return commandSender.process(new VideoDurationCommand(filePathOnCamera));
    }

    /**
     * Fetches a list of hilight tags of a video.
     * 
     * @param filePathOnCamera
     *            The video file path on the camera.
     * @return A sorted list of hilight tags. Null is returned if such list
     *         cannot be retrieved. An empty list is returned if there are no
     *         tags in the video file.
     */
    public List<Integer> fetchHilightTags(String filePathOnCamera)
    {
        List<Integer> arrayList = null;
        // Three outcomes are possible: a failed fetch leaves the list null, a success with null
        // tags gives an empty list, and otherwise the tags are copied and sorted.
        CameraCommandResult<VideoMetaData> mediaResult = getVideoMetaData(filePathOnCamera);

        if (mediaResult.isSuccess())
        {
            VideoMetaData result = mediaResult.getData();

            if (result.tags == null)
            {
                arrayList = new ArrayList<Integer>();
            }
            else
            {
                // Sized to the tag count, so the list does not grow while the tags are copied.
                arrayList = new ArrayList<Integer>(result.tags.length);
                for (int i = 0; i < result.tags.length; i++)
                {
                    arrayList.add(Integer.valueOf(result.tags[i]));
                }

                if (arrayList != null)
                {
                    // Sorts in ascending order, so tags 5000, 1200 and 3000 come out as 1200, 3000
                    // and 5000. Equal tags keep their order because Collections.sort is stable.
                    Collections.sort(arrayList, new Comparator()
                    {
                        @Override
                        public int compare(Object lhs, Object rhs)
                        {
                            return compareTags((Integer) lhs, (Integer) rhs);
                        }

                        public int compareTags(Integer tag1, Integer tag2)
                        {
                            final int compare;

                            // The > test unboxes both values. The equality test below compares
                            // intValue because == on two Integer objects compares references, and
                            // for large tags that would let equal values fall through to -1.
                            if (tag1 > tag2)
                            {
                                compare = 1;
                            }
                            else if (tag1.intValue() == tag2.intValue())
                            {
                                compare = 0;
                            }
                            else
                            {
                                compare = -1;
                            }

                            return compare;
                        }
                    });
                }
            }
        }
        return arrayList;
    }

    public Uri getThumbnailUri(String filePathOnCamera)
    {
        // getData is returned without checking isSuccess, so on failure the caller sees whatever
        // the result holds. The other Uri getters below work the same way.
        return commandSender.process(new ThumbnailUrlCommand(filePathOnCamera)).getData();
    }

    public Uri getScreennailUri(String filePathOnCamera, boolean isVideo)
    {
        return commandSender.process(new ScreennailUrlCommand(filePathOnCamera, isVideo)).getData();
    }

    public Uri getPhotoDownloadUri(String filePathOnCamera, boolean isHighRes)
    {
        return commandSender.process(new PhotoDownloadUrlCommand(filePathOnCamera, isHighRes)).getData();

    }

    public Uri getVideoDownloadUri(String filePathOnCamera, boolean isHighRes)
    {
        return commandSender.process(new VideoDownloadUrlCommand(filePathOnCamera, isHighRes)).getData();
    }

    public boolean deleteFile(String filePathOnCamera)
    {
        // DeleteFileCommand strips one leading slash itself, so the path may be passed with or
        // without it.
        return commandSender.process(new DeleteFileCommand(filePathOnCamera)).isSuccess();
    }

    public boolean deleteLastFileOnSD()
    {
        return commandSender.process(new DeleteLastFileCommand()).isSuccess();
    }

    public boolean deleteAllFilesOnSD()
    {
        // Clears the whole card with a single command and returns only that command's success
        // flag.
        return commandSender.process(new DeleteAllFilesCommand()).isSuccess();
    }

    private final ICameraCommandSender commandSender;

}
