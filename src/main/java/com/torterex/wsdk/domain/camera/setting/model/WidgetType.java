package com.torterex.wsdk.domain.camera.setting.model;

/**
 * How a setting or command is shown. JSON names ("select", "edit_text", ...) match case- and
 * underscore-insensitively; a missing or unknown name gives Select.
 */
public enum WidgetType {
    Select,
    Readonly,
    Webview,
    Button,
    EditText,
    Child;

    public static WidgetType valueOfName(String name) {
        if (name != null) {
            String plain = name.replace("_", "");
            for (WidgetType type : values()) {
                if (type.name().equalsIgnoreCase(plain)) return type;
            }
        }
        return Select;
    }
}
