/*
 * Reads a JSON object from the camera's metadata response and returns the whole-second value of
 * its "dur" field. It returns INVALID_DURATION when that field is absent or the stream throws an
 * IOException.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.JsonReader;

import com.torterex.common.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class JsonDurationParser extends MediaDurationParser {

    @Override
    public int parseDuration(final InputStream responseStream) {
        // Stays INVALID_DURATION if no "dur" key appears; if the key appears more than once, the
        // last one wins.
        int duration = INVALID_DURATION;
        JsonReader reader = null;
        try {
            reader = new JsonReader(new InputStreamReader(responseStream));
            reader.beginObject(); // {
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (DURATION_KEY.equals(name)) {
                    // The raw value is a double; toSeconds rounds it and raises anything under one
                    // second to 1, so 0.3 gives 1.
                    duration = toSeconds(reader.nextDouble());
                    Log.i(TAG, "duration " + duration);
                } else {
                    // Other fields are skipped with skipValue, which accepts a value of any
                    // type.
                    reader.skipValue();
                }
            }
            reader.endObject(); // }

        } catch (IOException e) {
            e.printStackTrace();
            return INVALID_DURATION;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore and continue
                }
            }
        }
        return duration;
    }

}
