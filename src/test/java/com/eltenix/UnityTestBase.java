package com.eltenix;

import android.app.Activity;
import android.os.Looper;
import com.eltenix.push.ElteNixPushManager;
import com.google.firebase.FirebaseApp;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts each test as a new process of the game: the game's activity is up and the plug-in's
 * singleton is gone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityTestBase {

    protected Activity activity;

    @Before
    public void startGame() throws Exception {
        newProcess();
        FirebaseApp.clearInstancesForTest();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Firebase's late answers to an earlier test's token request may have been logged meanwhile.
        ShadowLog.clear();
    }

    /** Forgets the plug-in's singleton, as a restart of the process does; files stay. */
    protected static void newProcess() throws Exception {
        Field instance = ElteNixPushManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** What Unity's messages to the plug-in's game object under this method carried, in order. */
    protected static List<String> messages(String method) {
        String prefix = "[eltenix_AsyncOperationDispatcher]." + method + "(";
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(prefix)) {
                found.add(item.msg.substring(prefix.length(), item.msg.length() - 1));
            }
        }
        return found;
    }

    /** What Unity's last message under this method carried, or null. */
    protected static String unity(String method) {
        List<String> found = messages(method);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    protected static int count(String method) {
        return messages(method).size();
    }

    /**
     * Waits a few seconds at most until the condition holds, running what other threads (Firebase's
     * among them) hand to the main looper meanwhile.
     */
    protected static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Waits as await does for a line under this tag that starts so. */
    protected static boolean awaitLog(String tag, String start) throws InterruptedException {
        return await(() -> ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.startsWith(start)));
    }
}
