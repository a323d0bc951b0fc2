package com.torterex.wsdk.domain.camera;

/**
 * How a legacy command writes its parameter: as given, as two hex digits, or with its length first.
 */
public enum ParameterFlag {
    FLAG_NONE,
    FLAG_TWO_DIGIT,
    FLAG_PREPEND_LENGTH
}
