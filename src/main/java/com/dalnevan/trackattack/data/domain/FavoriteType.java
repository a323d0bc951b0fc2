/*
 * Kinds of favorite item: none, a single lap, a race session or a track.
 */
package com.dalnevan.trackattack.data.domain;

public enum FavoriteType {
    NONE,
    LAP,
    SESSION,
    TRACK
}
