/*
 * Groups command keys and setting keys under a section id and label, keeping the keys in insertion
 * order. The getters return copies, so only the add methods change the key lists. Equality and
 * hashing use the id and label, not the keys.
 */
package com.torterex.wsdk.domain.camera.setting.model;

import java.util.ArrayList;
import java.util.List;

public class SettingSection {
    private final String id;
    private final String label;
    private final List<String> commandKeys = new ArrayList<>();
    /**
     * Duplicates are not rejected; adding a key twice lists it twice.
     */
    private final List<String> settingKeys = new ArrayList<>();

    public SettingSection(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }

    public List<String> getCommandKeys() {
        return new ArrayList<>(commandKeys);
    }

    public List<String> getSettingKeys() {
        return new ArrayList<>(settingKeys);
    }

    public void addCommandKey(String commandKey) {
        this.commandKeys.add(commandKey);
    }

    public void addSettingKey(String settingKey) {
        this.settingKeys.add(settingKey);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        // With both id and label null the hash is 31 * (31 * 1 + 0) + 0 = 961.
        return prime * result + ((label == null) ? 0 : label.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SettingSection other = (SettingSection) obj;
        // A null field equals only another null, so sections with missing ids or labels still
        // compare without error.
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (label == null) {
            if (other.label != null)
                return false;
        } else if (!label.equals(other.label))
            return false;
        return true;
    }

}
