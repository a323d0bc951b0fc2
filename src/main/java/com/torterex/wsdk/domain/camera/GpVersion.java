/*
 * Holds a three-part major.minor.revision version, parsed from a dot-separated string, ordered
 * numerically part by part, and printed as zero-padded two-digit fields, optionally after a model
 * string. The parser fills any absent part with 0, and the printer drops the revision when it is 0
 * or below, so "1.2" and "1.2.0" both print as "01.02".
 */
package com.torterex.wsdk.domain.camera;

import android.text.TextUtils;

import com.torterex.common.GPNumberUtil;

import java.util.Locale;

public class GpVersion implements Comparable<GpVersion>
{
    static public GpVersion newInstance(String catalogStyleString)
    {
        // A null string gives a null version, not 0.0.0, so callers must check the result.
        if (catalogStyleString == null)
        {
            return null;
        }

        // "[.]" is a regex matching a literal dot, so "3.10.5" splits into "3", "10" and "5".
        String[] versionParts = TextUtils.split(catalogStyleString, "[.]");
        return new GpVersion(parseVersionPart(versionParts, MAJOR_INDEX),
                             parseVersionPart(versionParts, MINOR_INDEX),
                             parseVersionPart(versionParts, REVISION_INDEX));
    }

    public GpVersion(int major, int minor, int rev)
    {
        mMajor = major;
        mMinor = minor;
        mRevision = rev;
    }

    public int getMajorVersion()
    {
        return mMajor;
    }

    public int getMinorVersion()
    {
        return mMinor;
    }

    public int getRevision()
    {
        return mRevision;
    }

    /**
     * An index past the end of the array yields 0, so "4" becomes 4.0.0; a present part goes
     * through tryParseInt with 0 as its fallback.
     */
    private static int parseVersionPart(String[] parts, int index)
    {
        return (parts != null) && (parts.length > index) ?
                GPNumberUtil.tryParseInt(parts[index], 0) : 0;
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(GpVersion other)
    {
        // Starts at 1, which is what a null other or a larger major returns; the nested checks
        // then settle ties level by level. Example: 2.1.0 against 2.3.0 has equal majors and a
        // smaller minor, so it keeps -1.
        int result = 1;
        if (other != null && mMajor <= other.getMajorVersion())
        {
            result = -1;
            if (mMajor == other.getMajorVersion())
            {
                if (mMinor > other.getMinorVersion())
                {
                    result = 1;
                }
                else if (mMinor == other.getMinorVersion())
                {
                    if (mRevision > other.getRevision())
                    {
                        result = 1;
                    }
                    else if (mRevision == other.getRevision())
                    {
                        result = 0;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Concatenate the GpVersion version with a model number, separated by a dot
     *
     * @deprecated use {@link #getHdStyleVersion(String)} instead
     * @param modelSpec model number to prepend
     * @return dot separated model and version string
     */
    @Deprecated
    public String getHdStyleVersion(int modelSpec)
    {
        return TextUtils.join(".", new String[]{String.valueOf(modelSpec), this.toString()});
    }

    /**
     * Concatenate the GpVersion version with a modelString, separated by a dot
     *
     * @param modelSpec model string to prepend
     * @return dot separated model and version string
     */
    public String getHdStyleVersion(String modelSpec)
    {
        return TextUtils.join(".", new String[]{modelSpec, this.toString()});
    }

    @Override
    public String toString()
    {
        // Example: 3.10.5 prints "03.10.05" and 3.10.0 prints "03.10"; Locale.US keeps the digits
        // ASCII whatever the device locale.
        return mRevision > 0 ?
                String.format(Locale.US, FORMAT_FULL, mMajor, mMinor, mRevision) :
                String.format(Locale.US, FORMAT_SHORT, mMajor, mMinor);
    }

    private final int mMajor;
    private final int mMinor;
    private final int mRevision;

    private static final String FORMAT_FULL = "%02d.%02d.%02d";
    private static final String FORMAT_SHORT = "%02d.%02d";
    private static final int MAJOR_INDEX = 0;
    private static final int MINOR_INDEX = 1;
    private static final int REVISION_INDEX = 2;
}
