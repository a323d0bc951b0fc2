/*
 * Base for parsers that turn a camera's media listing into camera media objects through a
 * caller-supplied factory. parse() puts a fresh Builder around that factory into the protected
 * builder field and then hands the stream to the subclass's parseStream. The Builder collects one
 * entry's fields through its setters, build() turns them into items and reset() clears them for
 * the next entry. A grouped entry expands into one item per part number, skipping parts marked
 * missing, and each item gets its folder id, file number, 3D side and video paths from the
 * directory and file name.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.torterex.common.GPNumberUtil;
import com.torterex.common.GPTextUtil;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.appRoll.constants.Camera3dPosition;
import com.torterex.wsdk.domain.camera.operation.media.model.CameraMedia;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

abstract class MediaListParserBase<TCameraMedia> {
    protected static final String GROUP_FILENAME_REGEX = "^G[0-9].*$";
    /**
     * Shortest directory, or file name with its extension removed, that folder and file numbers
     * are read from; anything shorter gives -1.
     */
    protected static final int MIN_FILENAME_LENGTH = 4;

    public static final String VIDEO_EXTENSION = ".mp4";
    /**
     * Default low-res size set on every built item unless the entry gave a positive low-res size;
     * grouped parts get this value times the part count instead.
     */
    public static final int LOW_RES_FILE_SIZE = 216000;
    public static final String TAG = MediaListParserBase.class.getSimpleName();

    protected static final String MEDIA_KEY = "media";
    protected static final String FOLDER_KEY = "d";
    protected static final String FILE_SIZE_KEY = "fs";
    protected static final String FILE_NAME_KEY = "n";
    protected static final String TYPE_KEY = "t";
    protected static final String GROUP_KEY = "g";
    protected static final String BYTES_KEY = "b";
    protected static final String LRV_KEY = "l";
    protected static final String CREATED_KEY = "m";
    protected static final String ID_KEY = "id";
    protected static final String SIZE_KEY = "s";
    protected static final String MODIFIED_KEY = "mod";
    protected static final String LIST_KEY = "ls";
    protected static final String NAME_KEY = "n";
    protected static final String VIDEO_KEY = "v";
    protected static final String BLOCK_KEY = "b";
    protected static final String TIME_KEY = "t";
    protected static final String COUNT_KEY = "c";
    protected static final String PATH_KEY = "p";
    /**
     * Captures a run of four digits with no digit anywhere after it, so "ab1234cd" captures 1234
     * and "a12345" captures 2345.
     */
    protected static final String YEAR_REGEX="(\\d{4})(?!.*\\d)";

    /**
     * Built once when the class loads; getKeyType reads it.
     */
    private static ArrayMap<String, Integer> KEY_TYPES = createKeyTypes();

    private static final String RIGHT_PREFIX = "R";
    private static final String RIGHT_3D_PREFIX = "3D_R";
    private static final String LEFT_PREFIX = "L";
    private static final String LEFT_3D_PREFIX = "3D_L";

    /**
     * Replaced with a new Builder on each parse() call, before parseStream runs, so a listing
     * never starts from the builder of an earlier call.
     */
    protected Builder<TCameraMedia> builder;

    public MediaResponse<TCameraMedia> parse(
            final InputStream responseStream,
            ICameraMediaFactory<TCameraMedia> mediaFactory
    ) {
        builder = new Builder<>(mediaFactory);
        return parseStream(responseStream, mediaFactory);
    }

    protected abstract MediaResponse<TCameraMedia> parseStream(
            final InputStream responseStream,
            ICameraMediaFactory<TCameraMedia> cameraMediaFactory);

    // 2 for video files, 1 otherwise
    public static int getFileType(String fileName) {
        // Case-insensitive: "GOPR0001.MP4" gives 2, "GOPR0001.JPG" gives 1.
        return GPTextUtil.endsWithIgnoreCase(fileName, VIDEO_EXTENSION) ? 2 : 1;
    }

    /**
     * FILE_NAME_KEY, BYTES_KEY and TYPE_KEY have the same strings as NAME_KEY, BLOCK_KEY and
     * TIME_KEY ("n", "b", "t"), so those keys get codes 1, 3 and 4 whichever constant is used.
     */
    public static ArrayMap<String, Integer> createKeyTypes() {
        final ArrayMap<String, Integer> keyTypes = new ArrayMap<>();
        keyTypes.put(NAME_KEY, 1);
        keyTypes.put(VIDEO_KEY, 2);
        keyTypes.put(BLOCK_KEY, 3);
        keyTypes.put(TIME_KEY, 4);
        keyTypes.put(COUNT_KEY, 5);
        keyTypes.put(PATH_KEY, 6);
        return keyTypes;
    }

    public static int getKeyType(String key) {
        Integer keyType = KEY_TYPES.get(key);
        if (keyType != null) {
            return keyType;
        }

        // Keys missing from the table, such as "fs" or "id", give 0.
        return 0;
    }

    public static Camera3dPosition getCamera3dPosition(String sourceMediaName) {
        Camera3dPosition result = Camera3dPosition.NONE;
        // sourceMediaName must not be null. The 3D prefixes are checked together with the plain
        // ones, so "3D_L..." and "L..." both give LEFT; any other name, including a grouped "G..."
        // name, gives NONE.
        if (sourceMediaName.startsWith(LEFT_3D_PREFIX) || sourceMediaName.startsWith(LEFT_PREFIX)) {
            result = Camera3dPosition.LEFT;
        } else if (sourceMediaName.startsWith(RIGHT_3D_PREFIX) || sourceMediaName.startsWith(RIGHT_PREFIX)) {
            result = Camera3dPosition.RIGHT;
        }

        return result;
    }

    /**
     * Holds one listing entry's fields; -1 marks a value not set, and lrvExists starts as true.
     */
    protected static class Builder<UCameraMedia> {
        /**
         * The group id is padded to three digits and the part number to four: group 12, part 5
         * gives "G0120005.JPG".
         */
        private final static String GENERIC_NAME_FORMAT = "G%03d%04d.JPG";
        private final static String RIGHT_NAME_FORMAT = "R%03d%04d.JPG";
        private final static String LEFT_NAME_FORMAT = "L%03d%04d.JPG";
        private final ICameraMediaFactory<UCameraMedia> factory;

        private int groupId = -1;
        private int folderId = -1;
        private int mediaType = -1;
        private long highResFileSize = -1;
        private long lowResFileSize = -1;
        private int firstGroupNumber = -1;
        private int lastGroupNumber = -1;
        private long created = -1;
        private boolean lrvExists = true;
        /**
         * Used as a set: a part number is missing when it has an entry; the stored value 1 is only
         * a marker.
         */
        private SparseIntArray missingGroupNumbers = new SparseIntArray();
        private String filename = null;
        private String directory = null;

        protected Builder(ICameraMediaFactory<UCameraMedia> factory) {
            this.factory = factory;
        }

        public ArrayList<UCameraMedia> build() {
            final ArrayList<UCameraMedia> photos = new ArrayList<>();
            // A groupId of 0 or below, including the unset -1, means a single file built from
            // filename and directory.
            if (!hasGroupId()) {
                photos.add(factory.createCameraMedia(createMedia(filename, directory)));
            } else {
                // The 3D side comes from the entry's own filename, and each part name then uses
                // the matching L, R or G format.
                Camera3dPosition position3d = getCamera3dPosition(filename);
                // Counts every number in the range, missing ones included: parts 1 to 3 give 3 *
                // 216000 = 648000 on each built item.
                final long groupPartFileSize = LOW_RES_FILE_SIZE * (lastGroupNumber - firstGroupNumber + 1);
                for (int i = firstGroupNumber; i <= lastGroupNumber; ++i) {
                    // get returns -1 only for numbers never passed to addMissingGroupNumber.
                    if (missingGroupNumbers.get(i, -1) == -1) {
                        final String groupPhotoFileName = formatFileName(position3d, groupId, i);
                        // createMedia gives each part the entry's size, type, folder and created
                        // time; the low-res size is then overwritten with groupPartFileSize.
                        CameraMedia thisPhoto = createMedia(groupPhotoFileName, directory);
                        thisPhoto.setLowResFileSize(groupPartFileSize);
                        thisPhoto.setGroupId(groupId);
                        photos.add(factory.createCameraMedia(thisPhoto));
                    }
                }
            }
            return photos;
        }

        public Builder<UCameraMedia> setType(final int mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public Builder<UCameraMedia> setGroupId(int groupId) {
            this.groupId = groupId;
            return this;
        }

        public Builder<UCameraMedia> setFileSize(long fileSize) {
            this.highResFileSize = fileSize;
            return this;
        }

        /**
         * Unlike the other setters it returns nothing, so it cannot be chained.
         */
        public void setFileSizeLowRes(long fileSizeLowRes) {
            this.lowResFileSize = fileSizeLowRes;
        }

        public Builder<UCameraMedia> setFirstGroupNumber(int firstGroupNumber) {
            this.firstGroupNumber = firstGroupNumber;
            return this;
        }

        public Builder<UCameraMedia> setLastGroupNumber(int lastGroupNumber) {
            this.lastGroupNumber = lastGroupNumber;
            return this;
        }

        public Builder<UCameraMedia> setLrvExists(boolean lrvExists) {
            this.lrvExists = lrvExists;
            return this;
        }

        public Builder<UCameraMedia> setCreated(long created) {
            this.created = created;
            return this;
        }

        public Builder<UCameraMedia> addMissingGroupNumber(int missingGroupNumber) {
            this.missingGroupNumbers.put(missingGroupNumber, 1);
            return this;
        }

        public Builder<UCameraMedia> setDirectory(String directory) {
            this.directory = directory;
            // The folder id is worked out here, so it always matches the last directory set.
            this.folderId = parseFolderId(directory);
            return this;
        }

        public Builder<UCameraMedia> setFilename(String filename) {
            this.filename = filename;
            return this;
        }

        /**
         * mediaType and factory are not touched, so the type carries over to the next entry unless
         * setType is called again.
         */
        public void reset() {
            this.groupId = -1;
            this.folderId = -1;
            this.highResFileSize = -1;
            this.lowResFileSize = -1;
            this.firstGroupNumber = -1;
            this.lastGroupNumber = -1;
            this.created = -1;
            this.lrvExists = true;
            this.missingGroupNumbers.clear();
            this.filename = null;
            this.directory = null;
        }

        private int parseFolderId(String directory) {
            // A directory such as "100GOPRO" gives 100 from its first three characters; under four
            // characters gives -1, and tryParseInt is given -1 as its fallback.
            if (TextUtils.isEmpty(directory) || directory.length() < MIN_FILENAME_LENGTH) {
                return -1;
            } else {
                return GPNumberUtil.tryParseInt(directory.substring(0, 3), -1);
            }
        }


        private boolean hasGroupId() {
            return groupId > 0;
        }

        private String formatFileName(Camera3dPosition position3d, int groupId, int groupPartNumber) {
            switch (position3d) {
                case LEFT:
                    return String.format(Locale.US, LEFT_NAME_FORMAT, groupId, groupPartNumber);
                case RIGHT:
                    return String.format(Locale.US, RIGHT_NAME_FORMAT, groupId, groupPartNumber);
                default:
                    return String.format(Locale.US, GENERIC_NAME_FORMAT, groupId, groupPartNumber);
            }
        }

        private CameraMedia createMedia(String filename, String directory) {
            CameraMedia media = new CameraMedia();
            // Only the .mp4 extension, in any letter case, marks the item as a video and sets the
            // LRV paths below.
            if (GPTextUtil.endsWithIgnoreCase(filename, VIDEO_EXTENSION)) {
                media.setIsVideo(true);
            }
            // The path is stored without decoding: directory "100GOPRO" and file "GOPR0001.JPG"
            // give "/100GOPRO/GOPR0001.JPG".
            media.setFilePathOnCamera("/" + directory + "/" + filename);
            media.setType(mediaType);
            media.setFolderId(folderId);
            media.setFileId(parseFileNumber(filename));
            media.setHighResFileSize(highResFileSize);
            // The default is set first and is replaced only by a positive low-res size, so 0 or
            // the unset -1 leave 216000.
            media.setLowResFileSize(LOW_RES_FILE_SIZE);
            if (lowResFileSize > 0) {
                media.setLowResFileSize(lowResFileSize);
            }
            media.setCreated(created);
            media.set3dPosition(getCamera3dPosition(filename));
            // 3D media of type 3 is reported as type 4
            if (media.get3dPosition() != Camera3dPosition.NONE && this.mediaType == 3) {
                media.setType(4);
            }
            if (media.isVideo()) {
                media.setHasLrv(this.lrvExists);
                // The video paths have no leading slash and use the decoded file name, unlike
                // filePathOnCamera.
                String fullName = directory + "/" + Uri.decode(filename);
                media.setHighResVideoPath(fullName);
                // Drops the last four characters, the length of ".mp4", and appends ".lrv":
                // "100GOPRO/GOPR0001.MP4" gives "100GOPRO/GOPR0001.lrv".
                media.setLowResVideoPath(fullName.substring(0, fullName.length() - VIDEO_EXTENSION.length()) + ".lrv");
            }
            return media;
        }

        private int parseFileNumber(String filename) {
            int fileNumber = -1;
            // A dot at index 0 is not treated as an extension, so ".abc" keeps its dot as part of
            // the base name.
            int extPos = filename.lastIndexOf(".");
            if (extPos > 0) {
                filename = filename.substring(0, extPos);
            }

            if (filename.length() < MIN_FILENAME_LENGTH) {
                Log.w(TAG, "invalid fileName: " + filename);
            } else {
                // The number is the last four characters of the base name: "GOPR1234.MP4" gives
                // 1234; non-digits there give -1.
                fileNumber = GPNumberUtil.tryParseInt(filename.substring(filename.length() - 4), -1);
            }
            return fileNumber;
        }
    }
}
