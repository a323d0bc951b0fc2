/*
 * Enumerates the three build channels with identity checks, where isAlphaOrBeta is true for every
 * channel except PRODUCTION.
 */
package com.dalnevan.trackattack;

public enum AppBuildType {
    ALPHA,
    BETA,
    PRODUCTION;

    public boolean isProduction() {
        return (this == PRODUCTION);
    }

    public boolean isAlpha() {
        return (this == ALPHA);
    }

    public boolean isBeta() {
        return (this == BETA);
    }

    public boolean isAlphaOrBeta() {
        return (this == ALPHA || this == BETA);
    }
}
