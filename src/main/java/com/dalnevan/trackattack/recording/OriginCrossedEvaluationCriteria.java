/*
 * Axis chosen by the MathUtils trend checks, which yield only NONE or a single axis.
 */
package com.dalnevan.trackattack.recording;

public enum OriginCrossedEvaluationCriteria
{
    LATITUDE_ONLY,
    LONGITUDE_ONLY,
    BOTH,
    NONE
}
