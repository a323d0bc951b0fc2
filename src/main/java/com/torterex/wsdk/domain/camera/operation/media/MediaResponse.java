/*
 * Pairs the SD card guid that a listing came from with the parsed items; newEmptyInstance gives an
 * empty guid and a new empty list.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import java.util.ArrayList;
import java.util.List;

public class MediaResponse<T> {

    private String sdCardGuid;
    private List<T> data;

    public MediaResponse(String sdCardGuid, List<T> data) {
        this.sdCardGuid = sdCardGuid;
        this.data = data;
    }
    
    public static <E> MediaResponse<E> newEmptyInstance() {
        return new MediaResponse<>("", new ArrayList<E>());
    }

    public String getSdCardGuid() {
        return sdCardGuid;
    }

    public List<T> getData() {
        return data;
    }

}
