/*
 * Keeps fixes only in the base class's in-memory list; its appendInternal hook does nothing, so
 * append just stores and measures each fix.
 */
package com.dalnevan.trackattack.data.datastore;

import com.dalnevan.trackattack.data.domain.GeoCoordinate;
import com.dalnevan.trackattack.data.remote.RM_Race;

public class InMemoryLocationStore extends AbstractLocationStore {

    public InMemoryLocationStore(RM_Race race) {
        super(race);
    }

    @Override
    protected void appendInternal(GeoCoordinate coordinate) {

    }
}
