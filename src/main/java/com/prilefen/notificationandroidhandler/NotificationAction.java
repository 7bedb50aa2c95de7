/*
 * Carries three strings through a Parcel so a list of buttons can travel in an Intent and be
 * rebuilt on the other side. writeToParcel writes identifier, title and icon in that order, and
 * the Parcel constructor reads them in the same order; changing one order without the other swaps
 * the fields. createNotification uses the identifier as the button intent's action, the title as
 * its label and the icon as a drawable name.
 */
package com.prilefen.notificationandroidhandler;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A button of a local notification. The game builds the list, it travels in the alarm intent's
 * "actionsBundle", and each one becomes an action of the posted notification.
 */
public class NotificationAction implements Parcelable {
    private final String identifier;
    private final String title;
    private final String icon;

    public NotificationAction(String identifier, String title, String icon) {
        this.identifier = identifier;
        this.title = title;
        this.icon = icon;
    }

    protected NotificationAction(Parcel in) {
        identifier = in.readString();
        title = in.readString();
        icon = in.readString();
    }

    public String getIdentifier() { return identifier; }

    public String getTitle() { return title; }

    public String getIcon() { return icon; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(title);
        dest.writeString(icon);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this static CREATOR by name when it unparcels the list, for example in
     * getParcelableArrayList.
     */
    public static final Creator<NotificationAction> CREATOR = new Creator<NotificationAction>() {
        @Override
        public NotificationAction createFromParcel(Parcel in) {
            return new NotificationAction(in);
        }

        @Override
        public NotificationAction[] newArray(int size) {
            return new NotificationAction[size];
        }
    };
}
