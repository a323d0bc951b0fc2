/*
 * One choice within a setting: a display name paired with an integer value and an optional
 * operation string, plus widget type and precedence. Equality and hashing use only the operation
 * and the value, so two options with different names can compare equal.
 */
package com.torterex.wsdk.domain.camera.setting.model;

import com.torterex.wsdk.domain.contract.IPickerOption;

public class SettingOption implements IPickerOption {
    private String displayName;
    private int value;
    private WidgetType type;
    private int precedence;
    private String operation;

    public SettingOption() {
        // The no-argument form yields an empty name and the value -1.
        this("", -1);
    }

    public SettingOption(String displayName, int value) {
        this(displayName, value, null);
    }

    public SettingOption(String displayName, int value, String operation) {
        this.displayName = displayName;
        this.value = value;
        this.operation = operation;
        // Every constructor path sets the type to Select.
        this.type = WidgetType.Select;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public WidgetType getType() {
        return type;
    }

    public void setType(WidgetType type) {
        this.type = type;
    }

    public int getPrecedence() {
        return precedence;
    }

    public void setPrecedence(int precedence) {
        this.precedence = precedence;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    @Override
    public String toString() {
        return displayName;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((operation == null) ? 0 : operation.hashCode());
        // For a null operation and value 5 this gives 31 * (31 * 1 + 0) + 5 = 966; display name,
        // type and precedence are left out to match equals.
        return prime * result + value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SettingOption other = (SettingOption) obj;
        // Two null operations count as equal; a null and a non-null operation never do.
        if (operation == null) {
            if (other.operation != null)
                return false;
        } else if (!operation.equals(other.operation))
            return false;
        if (value != other.value)
            return false;
        return true;
    }
}
