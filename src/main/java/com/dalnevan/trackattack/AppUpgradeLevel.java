/*
 * Lists upgrade tiers, each with a display label, plus a constant capping trial sessions at three.
 */
package com.dalnevan.trackattack;

public enum AppUpgradeLevel {
    TRIAL("Trial"),
    LAP_TIMER("Lap Timer"),
    PRO("Pro");

    public final static int MAX_TRIAL_SESSIONS = 3;

    public final String name;

    AppUpgradeLevel(String name) {
        this.name = name;
    }
}
