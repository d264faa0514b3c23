/*
 * Holds the state behind push notifications: Firebase registration, reporting of received and
 * opened notifications to a PushListener, running a notification's URL or share action, and
 * metrics saved through MetricsSender for later sending. Opened notifications pass through the
 * persisted PushStorage queue and are handled by checkSavedData. checkSavedData handles each
 * system id once and either reports to the listener or buffers the message in savedMessage and
 * savedButton until setPushListener flushes them. Each entry point replaces context with the one
 * it is given, and later Intent and storage calls use it. ElteNixPushManager.init calls
 * initialize, setPushListener and setIntent in that order.
 */
package com.eltenix.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.eltenix.core.data.storages.SdkStorage;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.Logger;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.data.metrics.PushOpen;
import com.eltenix.push.data.metrics.PushReceived;
import com.eltenix.push.data.metrics.TokenSend;
import com.eltenix.push.logic.PushStorage;
import com.eltenix.push.logic.notification.ActionButton;
import com.eltenix.push.logic.notification.ActionType;
import com.eltenix.push.utils.FirebaseOptionsLoader;
import com.eltenix.push.utils.MetricsSender;
import com.eltenix.push.utils.PushStorageUtils;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;

import java.util.LinkedList;
import java.util.Map;

public class PushClient {
    /**
     * Intent extra keys that carry a notification and its clicked button id to the activity;
     * checkIntent reads and then removes them.
     */
    public static final String MESSAGE_BUNDLE = "com.eltenix.android.MESSAGE_BUNDLE";
    public static final String BUTTON_ID_BUNDLE = "com.eltenix.android.BUTTON_ID";

    private Context context;
    /**
     * Token found in storage by initialize; setPushListener hands it to the listener once and then
     * clears it.
     */
    private String deviceId;
    private PushListener pushListener;
    private SdkStorage sdkStorage;
    /**
     * Parallel queues for notifications opened while no listener was set. The same index in both
     * lists belongs to one notification, and a button entry may be null.
     */
    private LinkedList<PushMessage> savedMessage;
    private LinkedList<ActionButton> savedButton;

    private PushStorage pushStorage;

    PushClient(Context c) {
        // Any exception is only printed, which leaves pushStorage or sdkStorage null if loading
        // them failed.
        try {
            context = c;
            savedMessage = new LinkedList<>();
            savedButton = new LinkedList<>();
            loadStorage();
            sdkStorage = new SdkStorage(c);
            sdkStorage.load();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean getNotificationsEnabled(){
        return sdkStorage.getNotificationsEnabled();
    }

    public void setNotificationsEnabled(boolean notificationsEnabled){
        sdkStorage.setNotificationEnabled(notificationsEnabled);
        // Saved at once so the flag survives restarts.
        sdkStorage.save();
    }

    public void onPushReceived(Context c, PushMessage message){
        context = c;
        if (pushListener != null) {
            pushListener.onPushNotificationsReceived(message.getData());
            // Marking the message received here stops checkSavedData from reporting its data a
            // second time when it is opened. With no listener the message stays unreceived, so its
            // data is reported when it is opened.
            message.receive();
        }

        // The metric is stored even when no listener exists yet.
        sendPushReceived(message.getSystemId());
    }

    public void onPushClicked(Context c, PushMessage message, String actionId){
        context = c;
        boolean sdkReady = ElteNixPushManager.getInstance(c).isInitialized();

        // Reloaded from disk so the queue reflects what earlier calls saved, not this object's
        // possibly stale copy.
        loadStorage();

        // contains stops a notification that is already queued from being queued twice.
        if (message != null && !pushStorage.contains(message)) {
            pushStorage.pushMessage(message);
            pushStorage.pushActionId(actionId);
        }

        // Before init, only the queue is saved, and checkIntent drains it once the manager sets
        // the intent. When ready, one action id and one message are popped, in that order, because
        // Java evaluates arguments left to right.
        if(sdkReady){
            checkSavedData(c, pushStorage.popActionId(), pushStorage.popMesage());
        }

        saveStorage();
    }

    void initialize(String senderID, String projectId, String mobilesdkIdApp, String currentKey) {

        // With no context there is no registration and no stored token is loaded.
        if (context != null) {
            obtainDeviceId(senderID, projectId, mobilesdkIdApp, currentKey);
        }

    }


    void setIntent(Context c, Intent intent) {
        context = c;
        checkIntent(intent);
    }

    void setPushListener(PushListener listener) {
        if (listener == null) {
            return;
        }

        pushListener = listener;

        // An empty stored token is skipped, so only a real token is reported.
        if (deviceId != null && deviceId.length() > 0) {
            pushListener
                    .onRegisteredForPushNotifications(deviceId);
            deviceId = null;
        }

        // Messages were added with addFirst, so removeLast yields the oldest first: queuing A then
        // B gives [B, A], and A is reported first. Each message has its data reported even if it
        // was already received, and an open event unless it is hidden.
        while (savedMessage.size() > 0) {
            PushMessage message = savedMessage.removeLast();
            ActionButton button = savedButton.removeLast();
            pushListener
                    .onPushNotificationsReceived(message.getData());
            if (!message.isHidden())
                listener.onPushNotificationOpened(message, button);
        }
    }

    private void checkIntent(Intent intent) {
        if (context == null)
            context = UnityPlayer.currentActivity;

        PushMessage message;
        // On API 33 and later the typed overload is used; older versions only have the untyped
        // call, so the result is cast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            message = intent.getSerializableExtra(MESSAGE_BUNDLE, PushMessage.class);
        } else {
            message = (PushMessage) intent
                    .getSerializableExtra(MESSAGE_BUNDLE);
        }
        String id = intent.getStringExtra(BUTTON_ID_BUNDLE);

        // Removing the extras stops a later pass over the same intent from queuing this
        // notification again.
        intent.removeExtra(PushClient.MESSAGE_BUNDLE);
        intent.removeExtra(PushClient.BUTTON_ID_BUNDLE);

        if (message != null && !pushStorage.contains(message)) {
            pushStorage.pushMessage(message);
            pushStorage.pushActionId(id);
        }

        // Drains the whole queue, including entries left by onPushClicked before init; message and
        // action id are popped as a pair.
        while (pushStorage.hasStoredNotifications()) {
            PushMessage msg = pushStorage.popMesage();
            String actId = pushStorage.popActionId();

            checkSavedData(context, actId, msg);
        }
    }

    private void checkSavedData(Context context, String actionId, PushMessage message){
        if (context == null) {
            return;
        }

        if(pushStorage == null){
            pushStorage = IOUtils.loadStorage(context, PushStorage.class, PushStorage.NAME);
        }

        int id = message.getSystemId();
        ActionButton button = getClickedButton(message, actionId);

        // Each system id is handled once and is recorded by addPushId below; API-sourced messages
        // skip that check and are handled every time.
        if (!pushStorage.isPushIdExist(id) || message.isApiSource()) {
            if (pushListener != null) {
                if (!message.isReceived()) {
                    Map<String, String> data = message.getData();
                    pushListener.onPushNotificationsReceived(data);
                }
                if (!message.isHidden()) {
                    pushListener.onPushNotificationOpened(message, button);
                }
            } else {
                // No listener yet, so the message and button wait for setPushListener; the action
                // and the metric below still run now.
                savedMessage.addFirst(message);
                savedButton.addFirst(button);
            }

            if (!message.isHidden()) {
                // A clicked button's action takes precedence over the message's own action; hidden
                // messages run neither.
                if (button != null)
                    executeAction(button.getActionType(), button.getActionString());
                else
                    executeAction(message.getActionType(), message.getActionString());
            }

            sendPushOpen(id, actionId);
            pushStorage.addPushId(id);
        }
        // Saved even when the id was already handled, so storage loaded in this method is written
        // back.
        IOUtils.saveStorage(context, pushStorage, PushStorage.NAME);
    }

    private void sendPushReceived(int id) {
        Logger.d("Save metric PushReceived with id " + id + " for future execution.");
        // Only stored here; MetricsSender sends stored metrics later.
        MetricsSender.saveMetricToStorage(context, new PushReceived(id));
    }

    private void sendPushOpen(int id, String actionId) {
        Logger.d("Save metric PushOpen with id " + id + " for future execution.");
        MetricsSender.saveMetricToStorage(context, new PushOpen(id, actionId));
    }

    private void obtainDeviceId(String senderID, String projectId, String mobilesdkIdApp, String currentKey) {
        deviceId = PushStorageUtils
                .getRegistrationId(context);

        // A stored token skips Firebase registration. Its TokenSend metric is still saved on every
        // initialize that has a context, and deviceId keeps the token for setPushListener.
        if (deviceId.isEmpty()) {
            registerInBackground(senderID, projectId, mobilesdkIdApp, currentKey);
        } else {
            MetricsSender.saveMetricToStorage(context, new TokenSend(deviceId));

        }
    }

    private void registerInBackground(String senderID, String projectId, String mobilesdkIdApp,String currentKey) {
        // the API key itself is kept out of the log
        Logger.d(String.format("registerInBackground: senderId=%s; projectId=%s; mobilesdkIdApp=%s; currentKey=%s;",senderID,projectId,mobilesdkIdApp,currentKey == null ? null : "<hidden>"));
        // A null sender id falls back to the PUSH_SENDER_ID manifest meta-data, which may also be
        // null.
        if (senderID == null) {
            senderID = tryGetGCMSenderId();
        }
        try {
            FirebaseOptions firebaseOptions = new FirebaseOptionsLoader(context).load(senderID, projectId, mobilesdkIdApp,currentKey);
            // Both failure paths report to the listener only when one is set.
            if (firebaseOptions == null) {
                Logger.e("FirebaseOptions is not correct. Push notification can't work.");
                if (pushListener != null) {
                    pushListener.onFailedToRegisteredForPushNotifications("FirebaseOptions is not correct. Push notification can't work.");
                }
                return;
            }
            FirebaseApp.initializeApp(context, firebaseOptions);
            // Only the token request below is asynchronous; everything before it runs on the
            // caller's thread.
            addOnSuccessTokenListener();
        } catch (Exception e) {
            Logger.e(e.toString());
            if(pushListener != null){
                pushListener.onFailedToRegisteredForPushNotifications(e.toString());
            }
        }
    }

    private void addOnSuccessTokenListener(){
        Logger.d("addOnSuccessTokenListener");
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {

                    // Only this first complete listener acts on the result. Failure and
                    // cancellation are only logged, and no failure is reported to the listener.
                    if (!task.isSuccessful()) {
                        Log.e("ElteNix", "OnFailureListener: " + task.getException());
                    } else {
                        String result = task.getResult();
                        Log.d("ElteNix", "OnSuccessListener: " + result);

                        onTokenReceived(result);
                    }

                })
                .addOnFailureListener(e -> Log.e("ElteNix", "OnFailureListener: " + e.getLocalizedMessage()))
                .addOnCompleteListener(task -> Log.e("ElteNix", "OnCompleteListener: " + task.toString()))
                .addOnCanceledListener(() -> Log.e("ElteNix", "OnCanceledListener: "));
    }

    private void onTokenReceived(String deviceToken){
        if(deviceToken == null){
            return;
        }
        if(pushListener!=null){
            pushListener.onRegisteredForPushNotifications(deviceToken);
        }
        // Stored so that the next initialize finds the token and skips registration.
        PushStorageUtils.storeRegistrationId(context,deviceToken);

        MetricsSender.saveMetricToStorage(context, new TokenSend(deviceToken));
    }

    private String tryGetGCMSenderId() {
        String senderID;

        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);

            // metaData is null when the manifest declares no meta-data, hence the
            // NullPointerException in the catch.
            senderID = appInfo.metaData.getString("PUSH_SENDER_ID");
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            senderID = null;
        }

        return senderID;
    }

    private void saveStorage() {
        IOUtils.saveStorage(context, pushStorage, PushStorage.NAME);
    }

    private void loadStorage() {
        pushStorage = IOUtils.loadStorage(context, PushStorage.class, PushStorage.NAME);
    }

    private ActionButton getClickedButton(PushMessage push, String actionId) {
        // A null or unmatched id gives null, so the message's own action is used. For id "b2" with
        // buttons "b1" and "b2", the second button is returned.
        if (actionId == null)
            return null;

        for (ActionButton button : push.getActions()) {
            if (button.getId().equals(actionId))
                return button;
        }

        return null;
    }

    private void executeAction(ActionType actionType, String actionString) {
        try {
            Logger.d("actionType: " + actionType + " actionString: " + actionString);
            if (actionType == null) {
                return;
            }

            // Action types other than URL and SHARE do nothing. Failures, such as no app being
            // able to handle the intent, are printed and ignored.
            switch (actionType) {
                case URL:
                    openUrl(actionString);
                    break;
                case SHARE:
                    openShare(actionString);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openUrl(String url) {
        if (url == null) {
            return;
        }

        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            url = "http://" + url;
        }

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is needed because context may not be an Activity when the action comes from a
        // notification click.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        context.startActivity(i);
    }

    private void openShare(String text) {
        if (text == null) {
            return;
        }
        // A plain-text ACTION_SEND started directly, without a chooser.
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");

        context.startActivity(intent);
    }
}
