package com.eltenix;

import android.util.Log;

import com.eltenix.core.utils.SessionInformation;
import com.eltenix.installreferrer.IInstallReferrerStateListener;
import com.eltenix.installreferrer.ReferrerClient;
import com.eltenix.nativedata.NativeDataLoader;
import com.eltenix.push.ElteNixPushManager;
import com.eltenix.push.firebase.DTDFcmMessagingService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part: starts the game's activity and makes the plug-in's calls in the order a game
 * makes them. Run with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();

        ElteNixPushManager.getInstance().init("123456789012", "zombie-run-2",
                "1:123456789012:android:0123456789abcdef", "AIzaSyExampleKey00000000000000000000000");
        // FCM's token service isn't to be had here: hand a token in as FCM does.
        Robolectric.setupService(DTDFcmMessagingService.class).onNewToken("example-fcm-token");
        new SessionInformation("dtd", "user-1");
        Log.i("Example", "GetNativeData: " + NativeDataLoader.GetNativeData("Player"));
        new ReferrerClient(UnityPlayer.currentActivity).startConnection(new IInstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(boolean connected, int response) {
                Log.i("Example", "referrer connected=" + connected + " response=" + response);
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                Log.i("Example", "referrer disconnected");
            }
        });
        // FCM answers init's token request on Firebase's own threads.
        UnityTestBase.awaitLog("ElteNix", "OnCompleteListener: ");
        Log.i("Example", "getPushData: " + ElteNixPushManager.getInstance().getPushData());
    }
}
