/*
 * Turns the camera's raw battery reading into a level and an empty check. Model 1 gets a 0–4 bar
 * count worked out from the raw value, and every other model gets the raw value unchanged. Both
 * the primary and secondary checks treat any level at or below zero as empty.
 */
package com.torterex.wsdk.domain.camera;

class CameraBatteryHelper
{
    private static final int LEVEL_3_THRESHOLD = 1024;
    private static final int VOLTAGE_SCALE     = 178;
    private static final int VOLTAGE_OFFSET    = 846;

    private final GoProCamera camera;

    public CameraBatteryHelper(GoProCamera camera)
    {
        this.camera = camera;
    }

    public boolean isBatteryEmpty()
    {
        return isLevelEmpty(getBatteryLevel());
    }

    public boolean isSecondaryBatteryEmpty()
    {
        // The secondary level is passed straight through, without the model-based bar conversion
        // used for the primary battery.
        return isLevelEmpty(camera.getSecondaryCameraBatteryLevel());
    }

    private boolean isLevelEmpty(final int level)
    {
        return (level <= 0);
    }

    public int getBatteryLevel()
    {
        int level;
        switch (camera.getModel())
        {
            case 1:
                level = getBatteryBars();
                break;
            default:
                level = getRawBatteryLevel();
        }
        return level;
    }

    private int getRawBatteryLevel()
    {
        return camera.getCameraBatteryLevelRaw();
    }

    private int getBatteryBars()
    {
        final int level = camera.getCameraBatteryLevelRaw();
        int bars = 4;
        // When bit 0x80 of the raw value is set, the voltage arithmetic is skipped and the result
        // stays at 4 bars.
        if ((level & 0x80) == 0x0)
        {
            // This is integer arithmetic. For example, raw 30 gives 30*178/100 = 53, plus 846 =
            // 899, which falls in the 889–911 band and yields 1 bar. A voltage of 888 or less
            // yields 0, and anything above 1024 keeps the initial 4.
            final int voltage = (level * VOLTAGE_SCALE / 100) + VOLTAGE_OFFSET;
            if (voltage > 888)
            {
                if (voltage <= 911)
                {
                    bars = 1;
                }
                else
                {
                    if (voltage <= 949)
                    {
                        bars = 2;
                    }
                    else
                    {
                        if (voltage <= LEVEL_3_THRESHOLD)
                        {
                            bars = 3;
                        }
                    }
                }
            }
            else
            {
                bars = 0;
            }
        }
        return bars;
    }
}
