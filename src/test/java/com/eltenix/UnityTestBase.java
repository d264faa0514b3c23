package com.eltenix;

import android.app.Activity;
import android.util.Log;

import com.eltenix.push.ElteNixPushManager;
import com.google.firebase.FirebaseApp;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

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
    }

    /** Forgets the plug-in's singleton, as a restart of the process does; files stay. */
    protected static void newProcess() throws Exception {
        Field instance = ElteNixPushManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** What Unity's last message to the plug-in's game object under this method carried, or null. */
    protected static String unity(String method) {
        String prefix = "[eltenix_AsyncOperationDispatcher]." + method + "(";
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.type == Log.INFO && item.msg.startsWith(prefix)) {
                found = item.msg.substring(prefix.length(), item.msg.length() - 1);
            }
        }
        return found;
    }

    protected static int count(String method) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            n += item.msg.contains("." + method + "(") ? 1 : 0;
        }
        return n;
    }
}
