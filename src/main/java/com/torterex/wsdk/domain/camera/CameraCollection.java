/*
 * Process-wide registry of cameras held by one eagerly created instance; every accessor locks that
 * instance, and getCameras hands out a copy so callers can iterate without holding the lock.
 */
package com.torterex.wsdk.domain.camera;

import android.text.TextUtils;

import com.torterex.common.Log;

import java.util.ArrayList;
import java.util.List;

public class CameraCollection {

    private static final String LOG_TAG = CameraCollection.class.getSimpleName();
    private static final CameraCollection INSTANCE = new CameraCollection();
    private List<GoProCamera> cameras = new ArrayList<>();

    private CameraCollection() {
    }

    public static CameraCollection getInstance() {
        return INSTANCE;
    }

    public synchronized List<GoProCamera> getCameras() {
        // return a shallow copy of the "real thing"
        return new ArrayList<>(cameras);
    }

    /**
     * Appends without checking for a camera with the same guid, so adding twice keeps two entries;
     * the loop only logs the current contents.
     */
    public synchronized void add(GoProCamera camera) {
        Log.i(LOG_TAG, "Camera added: " + camera.getGuid());
        for (GoProCamera existingCamera : cameras) {
            Log.i(LOG_TAG, "Existing Camera: " + existingCamera.getGuid());
        }

        cameras.add(camera);
    }

    public synchronized boolean remove(GoProCamera camera) {
        Log.i(LOG_TAG, "Camera removed: " + camera.getGuid());
        return cameras.remove(camera);
    }

    /**
     * Returns the first camera whose guid equals the id, or null when none matches or the id is
     * null or empty.
     */
    public synchronized GoProCamera get(String cameraId) {
        if (!TextUtils.isEmpty(cameraId)) {
            for (GoProCamera c : cameras) {
                if (TextUtils.equals(cameraId, c.getGuid())) {
                    return c;
                }
            }
        }
        return null;
    }
}
