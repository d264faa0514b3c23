/*
 * Handles a tap on a push notification or one of its buttons. It reads the serialized PushMessage
 * and button id from the intent, then either records a background metric or opens the app's launch
 * activity with the message attached. Afterwards it notifies the push manager, cancels the
 * notification and closes system dialogs; intents without a message are ignored.
 */
package com.eltenix.push.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationManagerCompat;

import com.eltenix.push.ElteNixPushManager;
import com.eltenix.push.PushClient;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.data.metrics.PushOpen;
import com.eltenix.push.logic.notification.ActionButton;
import com.eltenix.push.logic.notification.ActionType;
import com.eltenix.push.utils.MetricsSender;

public class PushClickReceiver extends BroadcastReceiver {

    public static final String ACTION_CLICK = "com.eltenix.android.push.CLICKED";
    public static final String TAG = "ActionButtonService";

    @Override
    public void onReceive(Context context, Intent intent) {
        PushMessage message = (PushMessage) intent.getSerializableExtra(PushClient.MESSAGE_BUNDLE);
        if (message != null) {
            int id = message.getSystemId();
            String actionId = intent.getStringExtra(PushClient.BUTTON_ID_BUNDLE);
            // An id matching no button is handled like a tap on the notification body, yet is
            // still passed to onPushClicked below.
            ActionButton button = getClickedButton(message, actionId);
            if (button != null) {
                // Background buttons only save a PushOpen metric and never bring the app forward.
                if (button.isBackground()) {
                    MetricsSender.saveMetricToStorage(context, new PushOpen(id, actionId));
                } else {
                    startMainActivity(context, message, button);
                }
            } else {
                startMainActivity(context, message, button);
            }

            ElteNixPushManager.getInstance(context).onPushClicked(context, message, actionId);
            // Cancels by system id, so a message without one cancels notification 0.
            NotificationManagerCompat.from(context).cancel(id);

            context.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses a running launch activity instead of stacking a new one;
     * nothing starts when the package has no launch intent.
     */
    private void startMainActivity(Context context, PushMessage message, ActionButton button) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(PushClient.MESSAGE_BUNDLE, message);
            if (button != null) {
                intent.putExtra(PushClient.BUTTON_ID_BUNDLE, button.getId());
            }
            String deeplink = getDeepLink(message, button);
            if (deeplink != null) {
                intent.setData(Uri.parse(deeplink));
            }
            context.startActivity(intent);
        }
    }

    /**
     * A clicked button decides alone: a button whose action is not a deep link gives null even
     * when the message itself has one.
     */
    private String getDeepLink(PushMessage message, ActionButton button) {
        if (button != null) {
            return (button.getActionType() == ActionType.DEEPLINK) ? button.getActionString() : null;
        }
        return (message.getActionType() == ActionType.DEEPLINK) ? message.getActionString() : null;
    }

    /**
     * Re-parses the message's buttons on each call and returns the first with an equal id, or
     * null.
     */
    private ActionButton getClickedButton(PushMessage message, String actionId) {
        if (actionId == null) return null;

        for (ActionButton button : message.getActions()) {
            if (button.getId().equals(actionId)) {
                return button;
            }
        }
        return null;
    }
}
