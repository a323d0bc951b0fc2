package com.dalnevan.trackattack.utils;

import android.os.Environment;
import android.text.TextUtils;

import com.dalnevan.trackattack.data.FileDataAccess;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage roots for the TrackAttack folder: the primary external storage, then the cards listed
 * in SECONDARY_STORAGE.
 */
public final class SDCardUtils {

    public static class SDCardInfo {
        public File rootPath;

        SDCardInfo(File rootPath) {
            this.rootPath = rootPath;
        }
    }

    private SDCardUtils() {
    }

    /**
     * The card that already holds TrackAttack/raceId, else the first writable card; null when
     * there is none.
     */
    public static SDCardInfo getPrefferedSDCard(String raceId) {
        List<File> roots = new ArrayList<>();
        roots.add(Environment.getExternalStorageDirectory());
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(secondary)) {
            for (String path : secondary.split(":")) {
                roots.add(new File(path));
            }
        }

        if (raceId != null) {
            for (File root : roots) {
                if (root != null && new File(new File(root, FileDataAccess.TRACK_ATTACK_FOLDER_NAME), raceId).isDirectory()) {
                    return new SDCardInfo(root);
                }
            }
        }
        for (File root : roots) {
            if (root != null && root.isDirectory() && root.canWrite()) {
                return new SDCardInfo(root);
            }
        }
        return null;
    }

    /**
     * Copies until the end of the input; neither stream is closed.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public static void deleteRecursive(File fileOrDirectory) {
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }
}
