/*
 * Defines a rule that hides option values of some settings while other settings hold given values.
 * Conditions map a setting key to its required value, and affected maps setting keys to the values
 * to hide. syncBlackLists adds the rule's list to a setting under the rule's id when every
 * condition holds, and removes it otherwise.
 */
package com.torterex.wsdk.domain.camera.setting.model;

import android.support.v4.util.ArrayMap;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

/**
 * A class to keep track of any options in a setting that needs to be removed depending on the current value of another
 * setting.
 */
public class SettingBlackList {
    private int id;
    private ArrayMap<String, Integer> conditions;
    private ArrayMap<String, ArrayList<Integer>> affected;

    public SettingBlackList() {
        // The hash of a random UUID gives each rule the id under which its list is stored in each
        // setting's blacklist map.
        id = UUID.randomUUID().hashCode();
        this.conditions = new ArrayMap<>();
        this.affected = new ArrayMap<>();
    }

    public void syncBlackLists(GoProSetting setting, Map<String, Number> currentSettings) {
        if (isAffecting(setting.getKey())) {
            if (isValidFor(currentSettings)) {
                setting.putOptionBlackList(getId(), getBlackListFor(setting.getKey()));
            } else {
                setting.removeOptionBlackList(getId());
            }
        }
    }

    public boolean isAffecting(String key) {
        return affected.containsKey(key);
    }

    public boolean isValidFor(Map<String, Number> currentSettings) {
        // inspect all conditions for current setting values
        for (String key : conditions.keySet()) {
            // A condition fails when its key is absent or its integer value differs; with no
            // conditions the rule always applies.
            if (!currentSettings.containsKey(key) || currentSettings.get(key).intValue() != conditions.get(key)) {
                return false;
            }
        }
        return true;
    }

    public ArrayList<Integer> getBlackListFor(String key) {
        // Returns the stored list itself, so later addAffected(key, int) calls also change a list
        // that a setting already holds.
        return affected.containsKey(key) ?
                affected.get(key) // return value
                        :
                new ArrayList<Integer>(); // return empty list
    }

    public void addCondition(String key, int on) {
        conditions.put(key, on);
    }

    public void addAffected(String key, ArrayList<Integer> values) {
        affected.put(key, values);
    }
    
    public void addAffected(String key, int value) {
        if (!affected.containsKey(key)) {
            affected.put(key, new ArrayList<Integer>());
        }
        affected.get(key).add(value);
    }

    public int getId() {
        return id;
    }
    
    public Map<String, Integer> getConditions() {
        return conditions;
    }
    
    public Map<String, ArrayList<Integer>> getAffected() {
        return affected;
    }

}
