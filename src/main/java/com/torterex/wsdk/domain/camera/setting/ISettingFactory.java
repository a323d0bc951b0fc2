package com.torterex.wsdk.domain.camera.setting;

import com.torterex.wsdk.domain.camera.setting.model.GpCommand;
import com.torterex.wsdk.domain.camera.setting.model.WidgetType;

/**
 * Builds the setting model a parser reads: categories, settings, their options and commands.
 */
public interface ISettingFactory<C, S, O> {

    C createSettingCategory(String id, String displayName);

    S createSetting(String id, String url, String displayName);

    O createOption(S setting, int value, String label);

    GpCommand createCommand(String key, String displayName, WidgetType type);

    void setDisplayName(S setting, String displayName);

    void setType(S setting, String typeName);
}
