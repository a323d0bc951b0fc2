/*
 * Callbacks for changes to a setting, keyed by setting id: the selected option, the enabled state
 * and the list of options.
 */
package com.torterex.wsdk.domain.camera.setting;

import com.torterex.wsdk.domain.camera.setting.model.SettingOption;

import java.util.List;

public interface ISettingObserver {

    void onSelectedValueChanged(String id, SettingOption option);

    void onEnabledChanged(String id, boolean isEnabled);

    void onSettingOptionsChanged(String settingId, List<SettingOption> options);
}
