/*
 * Firebase messaging entry point that sends payloads carrying the _k key, which PushMessage reads
 * as its id, to NotificationMaker and hands all others to the base service. New tokens are
 * reported to the registered listener, then stored and queued as a TokenSend metric.
 */
package com.eltenix.push.firebase;

import android.util.Log;

import com.eltenix.push.ElteNixPushManager;
import com.eltenix.push.data.metrics.TokenSend;
import com.eltenix.push.utils.MetricsSender;
import com.eltenix.push.utils.NotificationMaker;
import com.eltenix.push.utils.PushStorageUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class DTDFcmMessagingService extends FirebaseMessagingService {
    private static final String DTDFlag = "_k";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("DTDFcmMessagingService", remoteMessage.toString());
        Map<String, String> data = remoteMessage.getData();

        if (data.containsKey(DTDFlag)) {
            sendNotification(data);
        } else {
            super.onMessageReceived(remoteMessage);
        }
    }

    @Override
    public void onNewToken(String token) {
        sendRegistrationToListener(token);
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToListener(String token) {
        ElteNixPushManager.getInstance(this).getListener().onRegisteredForPushNotifications(token);
    }

    private void sendRegistrationToServer(String token) {
        PushStorageUtils.storeRegistrationId(this, token);
        MetricsSender.saveMetricToStorage(this, new TokenSend(token));
    }

    /**
     * A fresh NotificationMaker runs per message, with this service as context.
     */
    private void sendNotification(final Map<String, String> data) {
        new NotificationMaker().execute(this, data);
    }
}
