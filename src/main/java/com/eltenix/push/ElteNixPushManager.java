/*
 * Single entry point that Unity code uses for push notifications. It owns one PushClient, starts
 * it and registers itself as the client's PushListener. Each listener callback becomes a
 * UnitySendMessage to the game object LISTENER_NAME, carrying a token, an error text or a JSON
 * string. init must run before events reach Unity; until then PushClient keeps opened
 * notifications in storage or in memory and hands them over when the listener is set. The icon
 * choices and the enabled flag are persisted through storage objects rather than held in this
 * class.
 */
package com.eltenix.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.eltenix.core.utils.IOUtils;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.PushStorage;
import com.eltenix.push.logic.notification.ActionButton;
import com.eltenix.push.utils.MetricsSender;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ElteNixPushManager implements PushListener {

    /**
     * Created by whichever getInstance overload runs first; later calls return that same object
     * and ignore any Context they are given.
     */
    private static ElteNixPushManager instance = null;

    /**
     * Name of the Unity game object that receives every UnitySendMessage; the method name sent is
     * the callback's name.
     */
    private static final String LISTENER_NAME = "[eltenix_AsyncOperationDispatcher]";

    private PushClient client;
    private boolean isInitialized = false;

    public static ElteNixPushManager getInstance() {
        if (instance == null)
            instance = new ElteNixPushManager();
        return instance;
    }

    public static ElteNixPushManager getInstance(Context context) {
        if (instance == null)
            instance = new ElteNixPushManager(context);
        return instance;
    }

    private ElteNixPushManager() {
        client = new PushClient(UnityPlayer.currentActivity);
    }

    private ElteNixPushManager(Context context) {
        if (client == null)
            client = new PushClient(context);
    }

    /*
     * Initialize ElteNix push notifications. In this method will be executed or generation registration key
     * or collection current preset intent.
     */
    public void init(String senderID, String projectId, String mobilesdkIdApp, String currentKey) {
        // A second init is ignored, so registration and launch-intent handling happen only once
        // for the singleton.
        if (isInitialized)
            return;
        // initialize runs before setPushListener so that a token already stored on the device is
        // delivered to this listener by setPushListener.
        client.initialize(senderID, projectId, mobilesdkIdApp, currentKey);
        client.setPushListener(this);
        // Processes the notification carried by the launch intent, if any, plus notifications
        // queued while the SDK was not initialized.
        client.setIntent(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getIntent());
        isInitialized = true;
    }

    public void init(String senderID, String projectId, String mobilesdkIdApp, String currentKey, Activity launchActivity) {
        if (isInitialized)
            return;
        client.initialize(senderID, projectId, mobilesdkIdApp, currentKey);
        client.setPushListener(this);
        // Same as the other init, except that the context and the launch intent come from
        // launchActivity instead of UnityPlayer.currentActivity.
        client.setIntent(launchActivity.getBaseContext(), launchActivity.getIntent());
        isInitialized = true;
    }

    public boolean getNotificationsEnabled(){
        return client.getNotificationsEnabled();
    }

    public void setNotificationsEnabled(boolean notificationsEnabled){
        client.setNotificationsEnabled(notificationsEnabled);
    }

    /*
     *  You can use this method to override activity intent processing
     *  if it was not possible to do so in onCreate method
     *
     *  @param intent your activity on NewIntent intent
     */
    public void setIntent(Intent intent) {
        client.setIntent(UnityPlayer.currentActivity, intent);
    }

    /*
     * You can get notification data in JSON form for custom handling of push notifications
     */
    public String getPushData() {
        try {
            return MetricsSender.getPushDataToSend(UnityPlayer.currentActivity);
        }
        catch (JSONException e){
            e.printStackTrace();
        }
        // Reached only when building the data throws JSONException.
        return "{}";
    }

    /*
     * Method that sets smallIcon
     */
    public void setCustomSmallIcon(String iconName) {
        // Load, change and save, so the icon name outlives the process; each call reads the stored
        // copy afresh.
        PushStorage pushStorage = IOUtils.loadStorage(UnityPlayer.currentActivity, PushStorage.class, PushStorage.NAME);
        pushStorage.setSmallIcon(iconName);
        IOUtils.saveStorage(UnityPlayer.currentActivity, pushStorage, PushStorage.NAME);
    }

    /*
     * Method that sets LargeIcon
     */
    public void setCustomLargeIcon(String iconName) {
        PushStorage pushStorage = IOUtils.loadStorage(UnityPlayer.currentActivity, PushStorage.class, PushStorage.NAME);
        pushStorage.setLargeIcon(iconName);
        IOUtils.saveStorage(UnityPlayer.currentActivity, pushStorage, PushStorage.NAME);
    }

    @Override
    public void onRegisteredForPushNotifications(String token) {
        try {
            UnityPlayer.UnitySendMessage(LISTENER_NAME, "onRegisteredForPushNotifications", token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailedToRegisteredForPushNotifications(String error) {
        try {
            UnityPlayer.UnitySendMessage(LISTENER_NAME, "onFailedToRegisteredForPushNotifications", error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onPushNotificationsReceived(Map<String, String> data) {
        JSONObject result = null;
        try {
            result = new JSONObject();
            // A null map throws here after result has been created, so Unity receives "{}". An
            // empty string is sent only if the JSONObject itself could not be built.
            for (Map.Entry<String, String> pair : data.entrySet())
                result.put(pair.getKey(), pair.getValue());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            UnityPlayer
                    .UnitySendMessage(
                            LISTENER_NAME,
                            "onPushNotificationsReceived",
                            result != null ? result.toString() : ""
                    );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPushNotificationOpened(PushMessage message, ActionButton action) {
        try {
            // The payload has the shape {"message": ..., "action": ...}, and the action key is
            // left out when no button was clicked.
            JSONObject msg = message.ToJSON();
            JSONObject act = null;

            if (action != null)
                act = action.ToJSON();

            JSONObject result = new JSONObject();
            result.put("message", msg);
            if (action != null)
                result.put("action", act);
            UnityPlayer
                    .UnitySendMessage(
                            LISTENER_NAME,
                            "onPushNotificationOpened",
                            result.toString()
                    );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for a newly received push; PushClient reports it to this listener and saves a
     * PushReceived metric.
     */
    public void onPushReceived(Context context, PushMessage message) {
        client.onPushReceived(context, message);
    }

    /**
     * Entry point for a tapped notification; actionId selects the clicked button, and null means
     * no button.
     */
    public void onPushClicked(Context context, PushMessage message, String actionId){
        client.onPushClicked(context, message, actionId);
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public PushListener getListener() {
        return this;
    }
}
