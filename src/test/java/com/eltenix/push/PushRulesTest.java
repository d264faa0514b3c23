package com.eltenix.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.eltenix.UnityTestBase;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.data.metrics.EmptyMetricA;
import com.eltenix.push.data.metrics.PushOpen;
import com.eltenix.push.data.metrics.PushReceived;
import com.eltenix.push.data.metrics.TokenSend;
import com.eltenix.push.logic.PushStorage;
import com.eltenix.push.logic.notification.ActionButton;
import com.eltenix.push.logic.notification.ActionType;
import com.eltenix.push.logic.notification.NotificationConstructor;
import com.eltenix.push.utils.MetricsSender;
import com.eltenix.push.utils.PushStorageUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static com.eltenix.push.PushNotificationsTest.init;
import static com.eltenix.push.PushNotificationsTest.notifications;
import static com.eltenix.push.PushNotificationsTest.pushData;
import static com.eltenix.push.PushNotificationsTest.receive;
import static com.eltenix.push.PushNotificationsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules that push notifications rest on. */
public class PushRulesTest extends UnityTestBase {

    private static final String BUTTONS = "{\"buttons\":["
            + "{\"id\":\"b1\",\"text\":\"Open\",\"_url\":\"example.org\"},"
            + "{\"id\":\"b2\",\"text\":\"Share\",\"_share\":\"Join me\"},"
            + "{\"id\":\"b3\",\"text\":\"Later\",\"activationMode\":\"BackGround\"}]}";

    private ShadowApplication app;

    @Before
    public void runTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = shadowOf(activity.getApplication());
    }

    private static PushMessage push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        return new PushMessage(data);
    }

    private void tapButton(int pushId, int button) throws Exception {
        notifications(activity).getNotification(pushId).actions[button].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void coldStartPairsEachPushWithItsOwnButton() throws Exception {
        init();
        receive("_k", "7", "alert", "Seven", "_interactive", "{\"buttons\":[{\"id\":\"b1\",\"text\":\"Play\"}]}");
        tapButton(7, 0);
        ElteNixPushManager.getInstance().setIntent(app.getNextStartedActivity());

        newProcess();
        receive("_k", "8", "alert", "Eight");
        tap(notifications(activity).getNotification(8));
        init();

        JSONArray opened = pushData().getJSONArray("po");
        assertEquals(8, opened.getJSONObject(1).getInt("pushId"));
        assertEquals("", opened.getJSONObject(1).optString("actionId"));
    }

    @Test
    public void buttonsOpenTheirActionOrStayInTheBackground() throws Exception {
        init();
        receive("_k", "10", "alert", "Buttons", "_interactive", BUTTONS);
        assertEquals(3, notifications(activity).getNotification(10).actions.length);
        assertTrue(shadowOf(notifications(activity).getNotification(10).actions[0].actionIntent).isImmutable());
        tapButton(10, 0);
        Intent view = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.org", view.getDataString());
        assertEquals("b1", app.getNextStartedActivity().getStringExtra(PushClient.BUTTON_ID_BUNDLE));
        assertEquals("b1", new JSONObject(unity("onPushNotificationOpened")).getJSONObject("action").getString("id"));

        receive("_k", "11", "alert", "Buttons", "_interactive", BUTTONS);
        tapButton(11, 1);
        assertEquals("Join me", app.getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        app.getNextStartedActivity();

        receive("_k", "12", "alert", "Buttons", "_interactive", BUTTONS);
        tapButton(12, 2);
        assertNull(app.getNextStartedActivity());
        JSONArray opened = pushData().getJSONArray("po");
        assertEquals("b3", opened.getJSONObject(opened.length() - 1).getString("actionId"));
    }

    @Test
    public void hiddenPushesKeylessPushesAndSwitchedOffPushesPostNothing() throws Exception {
        init();
        receive("_k", "30", "_h", "true");
        receive("alert", "Not ours");
        ElteNixPushManager.getInstance().setNotificationsEnabled(false);
        receive("_k", "31", "alert", "Off");
        assertEquals(0, notifications(activity).size());
        assertEquals(30, pushData().getJSONArray("po").getJSONObject(0).getInt("pushId"));
        assertNull(unity("onPushNotificationOpened"));
    }

    @Test
    public void aPushGoesToItsChannelWhenTheChannelExists() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("news", "News", NotificationManager.IMPORTANCE_HIGH));
        receive("_k", "40", "_channel_id", "news");
        receive("_k", "41", "_channel_id", "missing");
        assertEquals("news", notifications(activity).getNotification(40).getChannelId());
        assertEquals("_eltenix", notifications(activity).getNotification(41).getChannelId());
    }

    @Test
    public void setIntentDeliversThePushThatTheIntentCarries() throws Exception {
        init();
        Intent intent = new Intent().putExtra(PushClient.MESSAGE_BUNDLE, push("_k", "50", "_url", "example.org/news"));
        ElteNixPushManager.getInstance().setIntent(intent);
        assertEquals(1, new JSONObject(unity("onPushNotificationOpened")).getJSONObject("message").getInt("actionType"));
        assertEquals("http://example.org/news", app.getNextStartedActivity().getDataString());
    }

    @Test
    public void pushMessageReadsItsData() throws Exception {
        PushMessage message = push("_k", "9", "title", "T", "_led", "00FF00", "badge", "4", "_vibration", "false",
                "_api", "true", "_share", "s", "_deeplink", "d", "google.message_id", "m", "gold", "10");
        assertEquals(9, message.getSystemId());
        assertEquals("T", message.getTitle(activity));
        assertEquals(0xff00ff00, message.getLed());
        assertEquals(1000, message.getLedOnMs());
        assertEquals(4, message.getBadgeCount());
        assertFalse(message.isVibrationEnabled());
        assertTrue(message.isApiSource());
        assertEquals(ActionType.SHARE, message.getActionType());
        assertEquals("s", message.getActionString());
        assertEquals("{gold=10}", message.getData().toString());
        assertEquals(2, message.ToJSON().getInt("actionType"));

        PushMessage bare = push("_k", "x");
        assertEquals(0, bare.getSystemId());
        assertEquals("Zombie Run 2", bare.getTitle(activity));
        assertEquals(0, bare.getLed());
        assertEquals(-1, bare.getBadgeCount());
        assertTrue(bare.isVibrationEnabled());
        assertFalse(bare.isHidden());
        assertEquals(0, bare.ToJSON().getInt("actionType"));
    }

    @Test
    public void actionButtonReadsItsJson() throws Exception {
        ActionButton button = new ActionButton(new JSONObject(
                "{\"id\":\"b\",\"text\":\"Go\",\"_url\":\"u\",\"_deeplink\":\"d\",\"activationMode\":\"foreground\"}"));
        assertEquals(ActionType.URL, button.getActionType());
        assertEquals("u", button.getActionString());
        assertFalse(button.isBackground());
        assertEquals(1, button.ToJSON().getInt("actionType"));

        ActionButton plain = new ActionButton(new JSONObject("{\"id\":\"p\"}"));
        assertNull(plain.getActionType());
        assertFalse(plain.isBackground());
        assertEquals(0, plain.ToJSON().getInt("actionType"));
    }

    @Test
    public void notificationConstructorFollowsThePush() {
        Notification full = build(push("_k", "1", "priority", "HIGH", "color", "FF0000", "badge", "4",
                "_led", "0000FF", "_onMs", "300", "_vibration", "false", "alert", "b"));
        assertEquals(Notification.PRIORITY_HIGH, full.priority);
        assertEquals(0xFFFF0000, full.color);
        assertEquals(4, full.number);
        assertEquals(0xFF0000FF, full.ledARGB);
        assertEquals(300, full.ledOnMS);
        assertEquals(1, full.vibrate.length);
        assertEquals("b", full.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        Notification plain = build(push("_k", "2", "priority", "low", "color", "#FF0000"));
        assertEquals(Notification.PRIORITY_DEFAULT, plain.priority);
        assertEquals(Notification.COLOR_DEFAULT, plain.color);
        assertEquals(0, plain.ledARGB);
        assertEquals(0, plain.number);
        assertEquals(4, plain.vibrate.length);
        assertNull(plain.getLargeIcon());
    }

    private Notification build(PushMessage message) {
        Notification.Builder builder = new Notification.Builder(activity, "_eltenix");
        new NotificationConstructor(activity).fillNotification(builder, message);
        return builder.build();
    }

    @Test
    public void pushStorageQueuesFirstInFirstOutAndRemembersOpenedPushes() {
        PushStorage storage = new PushStorage();
        storage.pushMessage(push("_k", "1"));
        storage.pushActionId(null);
        storage.pushMessage(push("_k", "2"));
        storage.pushActionId("b");
        assertTrue(storage.contains(push("_k", "2")));
        assertEquals(1, storage.popMesage().getSystemId());
        assertEquals("", storage.popActionId());
        assertEquals(2, storage.popMesage().getSystemId());
        assertEquals("b", storage.popActionId());
        assertFalse(storage.hasStoredNotifications());

        assertFalse(storage.isPushIdExist(3));
        storage.addPushId(3);
        assertTrue(storage.isPushIdExist(3));
    }

    @Test
    public void loadStorageFallsBackToANewObject() {
        assertFalse(IOUtils.isStorageExist(activity, "PS"));
        assertFalse(IOUtils.loadStorage(activity, PushStorage.class, "PS").hasStoredNotifications());
        assertTrue(IOUtils.isStorageExist(activity, "PS"));
        assertEquals("", IOUtils.loadStorage(activity, String.class, "PS"));

        IOUtils.saveStorage(activity, "text", "PS");
        assertEquals("text", IOUtils.loadStorage(activity, String.class, "PS"));
        assertEquals(null, IOUtils.loadStorage(activity, Integer.class, "PS"));
        assertFalse(IOUtils.loadStorage(activity, PushStorage.class, "PS").hasStoredNotifications());
    }

    @Test
    public void aStoredTokenCountsOnlyForItsAppVersion() {
        PushStorageUtils.storeRegistrationId(activity, " token ");
        assertEquals("token", PushStorageUtils.getRegistrationId(activity));
        activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit().putInt("appVersion", 54).commit();
        assertEquals("", PushStorageUtils.getRegistrationId(activity));
    }

    @Test
    public void metricsAreGroupedByTheirCode() throws Exception {
        MetricsSender.saveMetricToStorage(activity, new PushOpen(1, "b"));
        MetricsSender.saveMetricToStorage(activity, new PushReceived(2));
        MetricsSender.saveMetricToStorage(activity, new TokenSend("t"));
        MetricsSender.saveMetricToStorage(activity, new EmptyMetricA());
        assertEquals("{\"po\":[{\"pushId\":1,\"actionId\":\"b\"}],\"pr\":[{\"pushId\":2}],\"pt\":[{\"token\":\"t\"}]}",
                MetricsSender.getPushDataToSend(activity));
        assertEquals("{}", MetricsSender.getPushDataToSend(activity));
    }
}
