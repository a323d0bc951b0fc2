/*
 * Sound alarm modes, with a lookup of each mode's display name resource.
 */
package com.dalnevan.trackattack.recording;

import com.dalnevan.trackattack.R;

public enum SoundAlarmMode
{
    NONE,
    SCREEN_OFF_ONLY,
    ALWAYS;

    /**
     * NONE has no case and keeps the default resource. A null argument throws NullPointerException
     * at the switch.
     */
    public static int getTextName(SoundAlarmMode sound_alarm_mode)
    {
        int retval = R.string.pref_sound_alarm_mode_none;

        switch(sound_alarm_mode)
        {
            case SCREEN_OFF_ONLY:
                retval = R.string.pref_sound_alarm_mode_screen_off;
                break;

            case ALWAYS:
                retval = R.string.pref_sound_alarm_mode_always;
                break;
        }

        return retval;
    }
}
