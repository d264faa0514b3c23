package com.eltenix.core.data.storages;

import android.content.Context;

import com.eltenix.core.utils.IOUtils;

/**
 * The plug-in's settings, kept as a string file in the app's files directory.
 */
public class SdkStorage {

    private static final String NAME = "SdkStorage";

    private final Context context;
    private boolean notificationsEnabled = true;

    public SdkStorage(Context context) {
        this.context = context;
    }

    /**
     * A missing or unreadable file leaves notifications enabled.
     */
    public void load() {
        notificationsEnabled = !"false".equals(IOUtils.loadString(context, NAME));
    }

    public void save() {
        IOUtils.saveString(context, NAME, String.valueOf(notificationsEnabled));
    }

    public boolean getNotificationsEnabled() {
        return notificationsEnabled;
    }

    public void setNotificationEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }
}
