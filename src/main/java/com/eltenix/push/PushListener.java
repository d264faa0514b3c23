package com.eltenix.push;

import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.notification.ActionButton;

import java.util.Map;

/**
 * What PushClient reports: the token, a failed registration, a push's custom data and a tap.
 */
public interface PushListener {

    void onRegisteredForPushNotifications(String token);

    void onFailedToRegisteredForPushNotifications(String error);

    void onPushNotificationsReceived(Map<String, String> data);

    void onPushNotificationOpened(PushMessage message, ActionButton action);
}
