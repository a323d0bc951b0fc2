/*
 * Models one selectable setting: its list of options, the chosen option (or free text for
 * read-only settings without options), and blacklists that hide option values. The setters notify
 * the inherited observers with the setting's key, and only when the value actually changes.
 * Blacklists are stored under an integer id, which SettingBlackList.syncBlackLists sets to the id
 * of the rule that adds them. Each rule can therefore add or remove its own entries independently,
 * and getOptions and checkVisibility apply the union of all of them.
 */
package com.torterex.wsdk.domain.camera.setting.model;

import android.text.TextUtils;
import android.util.SparseArray;

import com.torterex.wsdk.domain.camera.setting.ISettingObserver;

import java.util.ArrayList;

public class GoProSetting extends GpCommandBase {
    protected SettingOption selectedOption;
    protected String selectedString;
    protected ArrayList<SettingOption> options = new ArrayList<>();
    protected String operation;
    private final String key;

    /**
     * Keyed by blacklist id; each value lists the option values to hide while that entry is
     * present.
     */
    private SparseArray<ArrayList<Integer>> optionBlackLists = new SparseArray<>();

    public GoProSetting(final String key, final String displayName, final String operation, final int precedence) {
        super(displayName);
        this.operation = operation;
        this.key = key;
        this.precedence = precedence;
    }

    public void notifySelectedChanged() {
        for (ISettingObserver observer : mObservers) {
            observer.onSelectedValueChanged(key, selectedOption);
        }
    }

    @Override
    public void notifyVisibilityChanged() {
        for (ISettingObserver observer : mObservers) {
            observer.onEnabledChanged(key, visible);
        }
    }

    public void notifyOptionsChanged() {
        ArrayList<SettingOption> options = getOptions();
        for (ISettingObserver observer : mObservers) {
            observer.onSettingOptionsChanged(key, options);
        }
    }

    public String getKey() {
        return key;
    }

    public SettingOption getSelectedOption() {
        return selectedOption;
    }

    public String getSelectedName() {
        // Read-only settings without options show the raw string given to setSelectedValue(String)
        // instead of an option name.
        if (type == WidgetType.Readonly && options.size() == 0) {
            return selectedString != null ? selectedString : "";
        }

        return selectedOption != null ? selectedOption.getDisplayName() : "";
    }

    public int getSelectedValue() {
        // -1 signals that no option is selected.
        return selectedOption == null ? -1 : selectedOption.getValue();
    }

    public void setSelectedValue(final String selectedString) {
        if (!TextUtils.equals(this.selectedString, selectedString)) {
            this.selectedString = selectedString;

            notifySelectedChanged();
        }
    }

    public void setSelectedValue(final int selectedOptionValue) {
        // If no option has this value, nothing happens while options exist; with an empty option
        // list observers are still notified, and the selection stays as it was.
        if (selectedOption == null || selectedOption.getValue() != selectedOptionValue) {
            SettingOption optionToSelect = null;
            for (SettingOption option : options) {
                if (option.getValue() == selectedOptionValue) {
                    optionToSelect = option;
                    break;
                }
            }
            if (optionToSelect != null) {
                selectOption(optionToSelect);
            } else if (options.isEmpty()) {
                notifySelectedChanged();
            }
        }
    }

    private void selectOption(SettingOption selectedOption) {
        // A reference comparison is enough because the caller passes an instance taken from
        // options.
        if (selectedOption != this.selectedOption) {
            this.selectedOption = selectedOption;
            notifySelectedChanged();
        }
    }

    /**
     * Returns a new list of the stored options minus every value in the merged blacklist; for
     * example, options 1, 2, 3 with blacklists [2] and [3] yield only option 1.
     */
    public ArrayList<SettingOption> getOptions() {
        ArrayList<SettingOption> options = new ArrayList<>();
        ArrayList<Integer> blackList = getOptionBlackList();

        for (SettingOption option : this.options) {
            if (!blackList.contains(option.getValue())) {
                options.add(option);
            }
        }

        return options;
    }

    /**
     * Searches all stored options and ignores blacklists; returns null when no value matches.
     */
    public SettingOption findOption(final int optionValue) {

        SettingOption optionFound = null;
        for (SettingOption option : options) {
            if (option.getValue() == optionValue) {
                optionFound = option;
                break;
            }
        }

        return optionFound;
    }

    public void addOption(SettingOption newOption) {
        options.add(newOption);

    }

    public ArrayList<Integer> getOptionBlackList() {
        ArrayList<Integer> list = new ArrayList<>();

        // Concatenates every entry, so a value hidden by two sources appears twice; the contains
        // check in getOptions is unaffected.
        for (int i = 0; i < optionBlackLists.size(); i++) {
            list.addAll(optionBlackLists.valueAt(i));
        }

        return list;
    }

    void removeOptionBlackList(int id) {
        optionBlackLists.remove(id);
    }

    void putOptionBlackList(int id, ArrayList<Integer> optionBlackList) {
        optionBlackLists.put(id, optionBlackList);
    }

    public void checkVisibility() {
        // Webview settings stay visible regardless of their options; any other type is hidden once
        // every option is blacklisted or when it has no options.
        setVisibility(type == WidgetType.Webview || getOptions().size() > 0);
    }

    @Override
    public String toString() {
        return displayName;
    }

    public String getOperation() {
        return operation;
    }
    
    public void setOperation(String operation) {
        this.operation = operation;
    }
}
