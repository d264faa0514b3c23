package com.eltenix.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.eltenix.UnityTestBase;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.firebase.DTDFcmMessagingService;
import com.eltenix.push.logic.PushStorage;
import com.eltenix.push.utils.PushStorageUtils;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications, as Unity, FCM and a tap call the plug-in. */
public class PushNotificationsTest extends UnityTestBase {

    @Before
    public void runTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void init() {
        ElteNixPushManager.getInstance().init("123456789012", "zombie-run-2", "1:123456789012:android:abc",
                "AIzaSyTestKey00000000000000000000000000");
    }

    static DTDFcmMessagingService fcm() {
        return Robolectric.setupService(DTDFcmMessagingService.class);
    }

    /** FCM delivers a push whose data holds the given key-value pairs. */
    static void receive(String... keyValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        fcm().onMessageReceived(new RemoteMessage(bundle));
    }

    static ShadowNotificationManager notifications(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static void tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JSONObject pushData() throws Exception {
        return new JSONObject(ElteNixPushManager.getInstance().getPushData());
    }

    @Test
    public void initHandsOnTheStoredToken() throws Exception {
        PushStorageUtils.storeRegistrationId(activity, "stored-token");
        init();
        assertEquals("stored-token", unity("onRegisteredForPushNotifications"));
        assertEquals("stored-token", pushData().getJSONArray("pt").getJSONObject(0).getString("token"));
    }

    @Test
    public void initWithoutTokenAsksFcmForAToken() throws Exception {
        init();
        assertEquals("zombie-run-2", FirebaseApp.getInstance().getOptions().getProjectId());
        // No Google Play services here: FCM's answer is a failure, which the plug-in's listener logs.
        assertTrue(awaitLog("ElteNix", "OnCompleteListener: "));
    }

    @Test
    public void nullOptionStartsNoFirebase() {
        ElteNixPushManager.getInstance().init("123456789012", "zombie-run-2", "1:123456789012:android:abc", null);
        assertTrue(FirebaseApp.getApps(activity).isEmpty());
    }

    @Test
    public void newTokenIsStoredAndHandedOn() {
        fcm().onNewToken("new-token");
        assertEquals("new-token", PushStorageUtils.getRegistrationId(activity));
        assertEquals("new-token", unity("onRegisteredForPushNotifications"));
    }

    @Test
    public void pushIsPostedAndReported() throws Exception {
        init();
        receive("_k", "5", "alert", "Run!", "level", "3");
        Notification notification = notifications(activity).getNotification(5);
        assertEquals("Zombie Run 2", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Run!", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("_eltenix", notification.getChannelId());
        // Android 12 refuses a PendingIntent with no mutability flag to apps that target it.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        assertEquals(activity.getApplicationInfo().icon, notification.getSmallIcon().getResId());
        assertEquals("{\"level\":\"3\"}", unity("onPushNotificationsReceived"));
        assertEquals(5, pushData().getJSONArray("pr").getJSONObject(0).getInt("pushId"));
    }

    @Test
    public void tapOpensTheGameOnce() throws Exception {
        init();
        receive("_k", "6", "alert", "Tap", "_deeplink", "zombie://level/2");
        Notification notification = notifications(activity).getNotification(6);
        tap(notification);

        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("zombie://level/2", started.getDataString());
        assertEquals(6, ((PushMessage) started.getSerializableExtra(PushClient.MESSAGE_BUNDLE)).getSystemId());
        JSONObject opened = new JSONObject(unity("onPushNotificationOpened"));
        assertEquals("zombie://level/2", opened.getJSONObject("message").getString("actionString"));
        assertNull(notifications(activity).getNotification(6));

        tap(notification);
        assertEquals(1, count("onPushNotificationOpened"));
        assertEquals(1, pushData().getJSONArray("po").length());
    }

    @Test
    public void tapBeforeInitIsDeliveredAtInit() throws Exception {
        receive("_k", "20", "alert", "Cold", "bonus", "1");
        tap(notifications(activity).getNotification(20));
        assertNull(unity("onPushNotificationOpened"));

        newProcess();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(UnityPlayerActivity.class, started).setup();
        init();
        assertEquals("{\"bonus\":\"1\"}", unity("onPushNotificationsReceived"));
        assertEquals("1", new JSONObject(unity("onPushNotificationOpened")).getJSONObject("message").getString("bonus"));
        assertEquals(1, count("onPushNotificationOpened"));
    }

    @Test
    public void pushDataIsHandedOutOnce() throws Exception {
        fcm().onNewToken("t1");
        JSONObject data = pushData();
        assertEquals("t1", data.getJSONArray("pt").getJSONObject(0).getString("token"));
        assertEquals(0, data.getJSONArray("po").length());
        assertEquals(0, data.getJSONArray("pr").length());
        assertEquals("{}", ElteNixPushManager.getInstance().getPushData());
    }

    @Test
    public void switchPersistsAcrossRestarts() throws Exception {
        assertTrue(ElteNixPushManager.getInstance().getNotificationsEnabled());
        ElteNixPushManager.getInstance().setNotificationsEnabled(false);
        newProcess();
        assertFalse(ElteNixPushManager.getInstance().getNotificationsEnabled());
    }

    @Test
    public void customIconsBecomeTheDefaults() throws Exception {
        ElteNixPushManager.getInstance().setCustomSmallIcon("app_icon");
        ElteNixPushManager.getInstance().setCustomLargeIcon("app_icon");
        PushStorage stored = IOUtils.loadStorage(activity, PushStorage.class, PushStorage.NAME);
        assertEquals("app_icon", stored.getSmallIcon());
        assertEquals("app_icon", stored.getLargeIcon());

        receive("_k", "8", "alert", "Icons");
        Notification notification = notifications(activity).getNotification(8);
        assertNotNull(notification.getLargeIcon());
        assertEquals(activity.getApplicationInfo().icon, notification.getSmallIcon().getResId());
    }
}
