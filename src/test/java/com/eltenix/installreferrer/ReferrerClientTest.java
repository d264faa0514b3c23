package com.eltenix.installreferrer;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.eltenix.UnityTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import standin.PlayStoreReferrerService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The install referrer, with and without the Play Store. */
public class ReferrerClientTest extends UnityTestBase {

    private static final ComponentName SERVICE = new ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    private String answer;

    private String connect(ReferrerClient client) {
        client.startConnection(new IInstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(boolean connected, int response) {
                answer = connected + "," + response;
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                answer = "disconnected";
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    private ShadowApplication installPlayStore() {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        PackageInfo store = new PackageInfo();
        store.packageName = SERVICE.getPackageName();
        store.versionCode = 80837300;
        packages.installPackage(store);
        packages.addServiceIfNotPresent(SERVICE);
        packages.addIntentFilterForService(SERVICE, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        ShadowApplication app = shadowOf(activity.getApplication());
        app.setComponentNameAndServiceForBindService(SERVICE, new PlayStoreReferrerService("utm_source=zombies"));
        return app;
    }

    @Test
    public void playStoreHandsOverTheReferrer() {
        ShadowApplication app = installPlayStore();
        ReferrerClient client = new ReferrerClient(activity);
        assertEquals("true," + InstallReferrerResponse.OK, connect(client));
        assertEquals("utm_source=zombies", client.getReferrerString());

        client.endConnection();
        assertEquals(1, app.getUnboundServiceConnections().size());
    }

    @Test
    public void withoutAReachablePlayStoreTheListenerHearsWhy() {
        assertEquals("false," + InstallReferrerResponse.FEATURE_NOT_SUPPORTED, connect(new ReferrerClient(activity)));

        installPlayStore().declareComponentUnbindable(SERVICE);
        assertEquals("false," + InstallReferrerResponse.SERVICE_UNAVAILABLE, connect(new ReferrerClient(activity)));
    }
}
