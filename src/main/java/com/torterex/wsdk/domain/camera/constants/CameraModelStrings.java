/*
 * Maps the model code string that a camera reports to a readable display name. The public
 * constants are the known model codes and serve as the case labels in toDisplayString. The private
 * constants hold the names it returns, and any other code yields the text Unknown.
 */
package com.torterex.wsdk.domain.camera.constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CameraModelStrings
{
    /**
     * Source-only marker for values that should be one of the public model codes; the compiler
     * drops it, so it enforces nothing at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Value{}

    //Models
    public static final String HERO_2 = "HD2.01";
    public static final String HERO_2_PLUS_WIFI = "HD2.08";
    public static final String HERO_3_SHORES = "HD3.01";
    public static final String HERO_3_SHORES_REISSUE = "HD3.09";
    public static final String HERO_3_BLACKS = "HD3.02";
    public static final String HERO_3_TODOS = "HD3.03";
    public static final String HERO_3_PLUS_ULUWATU = "HD3.10";
    public static final String HERO_3_PLUS_BAWA = "HD3.11";
    public static final String HERO_4_BACKDOOR = "HD4.01";
    public static final String HERO_4_PIPE = "HD4.02";
    public static final String HERO_4_BOLINAS = "HD3.20";
    public static final String HERO_4_HALEIWA = "HD3.21";
    public static final String HERO_4_HIMALAYAS = "HD3.22";
    public static final String HERO_4_ROCKY_POINT = "HX1.01";

    /**
     * The display names are private, so callers reach them only through toDisplayString.
     * DISPLAY_HERO_3_WHITE_REISSUE holds the same text as DISPLAY_HERO_3_WHITE, so HD3.01 and
     * HD3.09 resolve to the same name.
     */
    private static final String DISPLAY_HERO_2 = "Hero2";
    private static final String DISPLAY_HERO_2_PLUS = "Hero2 Plus";
    private static final String DISPLAY_HERO_3_WHITE = "Hero3 White";
    private static final String DISPLAY_HERO_3_WHITE_REISSUE = "Hero3 White";
    private static final String DISPLAY_HERO_3_SILVER = "Hero3 Silver";
    private static final String DISPLAY_HERO_3_BLACK = "Hero3 Black";
    private static final String DISPLAY_HERO_3_PLUS_SILVER = "Hero3+ Silver";
    private static final String DISPLAY_HERO_3_PLUS_BLACK = "Hero3+ Black";
    private static final String DISPLAY_HERO_4_SILVER = "Hero4 Silver";
    private static final String DISPLAY_HERO_4_BLACK = "Hero4 Black";
    private static final String DISPLAY_HERO = "Hero";
    private static final String DISPLAY_HERO_PLUS_LCD = "Hero+ LCD";
    private static final String DISPLAY_HERO_4_SESSION = "Hero4 Session";
    private static final String DISPLAY_HERO_PLUS = "Hero+";

    /**
     * Switches on the exact string, so matching is case-sensitive and covers the whole string. For
     * example HD4.02 returns DISPLAY_HERO_4_BLACK, while hd4.02, or HD4.02 with a trailing space,
     * falls to the default. A null argument throws NullPointerException, because a String switch
     * calls hashCode on it. Marking a static method final only stops subclasses from hiding it.
     */
    public static final String toDisplayString(String modelString)
    {
        String displayString;

        switch (modelString)
        {
            case HERO_2:
                displayString = DISPLAY_HERO_2;
                break;
            case HERO_2_PLUS_WIFI:
                displayString = DISPLAY_HERO_2_PLUS;
                break;
            case HERO_3_SHORES:
                displayString = DISPLAY_HERO_3_WHITE;
                break;
            case HERO_3_SHORES_REISSUE:
                displayString = DISPLAY_HERO_3_WHITE_REISSUE;
                break;
            case HERO_3_BLACKS:
                displayString = DISPLAY_HERO_3_SILVER;
                break;
            case HERO_3_TODOS:
                displayString = DISPLAY_HERO_3_BLACK;
                break;
            case HERO_3_PLUS_ULUWATU:
                displayString = DISPLAY_HERO_3_PLUS_SILVER;
                break;
            case HERO_3_PLUS_BAWA:
                displayString = DISPLAY_HERO_3_PLUS_BLACK;
                break;
            case HERO_4_BACKDOOR:
                displayString = DISPLAY_HERO_4_SILVER;
                break;
            case HERO_4_PIPE:
                displayString = DISPLAY_HERO_4_BLACK;
                break;
            case HERO_4_BOLINAS:
                displayString = DISPLAY_HERO;
                break;
            case HERO_4_HALEIWA:
                displayString = DISPLAY_HERO_PLUS_LCD;
                break;
            case HERO_4_HIMALAYAS:
                displayString = DISPLAY_HERO_PLUS;
                break;
            case HERO_4_ROCKY_POINT:
                displayString = DISPLAY_HERO_4_SESSION;
                break;
            // Every unlisted code, including the empty string, lands here. The fallback is a
            // literal, not a named constant, so callers testing for it must compare against the
            // text Unknown.
            default:
                displayString = "Unknown";
                break;
        }
        return displayString;
    }
}
