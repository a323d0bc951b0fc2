/*
 * Lists camera modes, each tied at construction to a ModeGroup that callers read through getGroup
 * to treat related modes alike. For example, VideoTimeLapse reports Video while TimeLapse reports
 * Multishot.
 */
package com.torterex.wsdk.domain.camera.constants;

public enum CameraModes
{
    Unknown (ModeGroup.None),
    Video (ModeGroup.Video),
    VideoPlusPhoto (ModeGroup.Video),
    VideoTimeLapse (ModeGroup.Video),
    Looping(ModeGroup.Video),
    Photo (ModeGroup.Photo),
    ContinuousShot (ModeGroup.Photo),
    Night (ModeGroup.Photo),
    Burst (ModeGroup.Multishot),
    TimeLapse (ModeGroup.Multishot),
    NightLapse (ModeGroup.Multishot),
    /**
     * SelfTimer belongs to group None, like Unknown, so grouping modes by getGroup puts these two
     * together.
     */
    SelfTimer (ModeGroup.None),

    @Deprecated
    DualHero(ModeGroup.None),

    Settings (ModeGroup.Setup),
    Playback (ModeGroup.Playback);

    private final ModeGroup mGroup;

    CameraModes(ModeGroup group) {
        mGroup = group;
    }

    public ModeGroup getGroup() {
        return mGroup;
    }

    public enum ModeGroup {
        None,
        Video,
        Photo,
        Multishot,
        Broadcast,
        Playback,
        Setup
    }
}
