/*
 * Shared base for settings and commands: it holds the display name, widget type, precedence and
 * visibility. It keeps observers through the platform Observable class, whose mObservers list
 * subclasses iterate to send notifications.
 */
package com.torterex.wsdk.domain.camera.setting.model;

import android.database.Observable;

import com.torterex.wsdk.domain.camera.setting.ISettingObserver;

public abstract class GpCommandBase extends Observable<ISettingObserver> {
    /**
     * New instances start as visible Select widgets.
     */
    protected WidgetType type = WidgetType.Select;
    protected String displayName;
    protected int precedence;
    protected boolean visible = true;

    public GpCommandBase(final String displayName) {
        this.displayName = displayName;
    }

    public WidgetType getType() {
        return type;
    }

    public void setType(WidgetType type) {
        this.type = type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    public int getPrecedence() {
        return this.precedence;
    }

    public void setPrecedence(final int newPrecedence) {
        this.precedence = newPrecedence;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisibility(boolean visibilityOverride) {
        // Subclasses are told only when visibility actually flips, so repeated calls with the same
        // value notify nothing.
        if (visible != visibilityOverride) {
            visible = visibilityOverride;
            notifyVisibilityChanged();
        }
    }

    public abstract void notifyVisibilityChanged();
}
