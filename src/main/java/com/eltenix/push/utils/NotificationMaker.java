/*
 * Background task that turns an incoming push payload into a posted system notification.
 * doInBackground expects a Context at objects[0] and a Bundle or String map at objects[1]. It
 * builds a PushMessage and reports it as received; a hidden message is reported as clicked and
 * stops there. Otherwise it ensures the default channel exists, picks a builder for the message's
 * channel, lets NotificationConstructor fill it, attaches a click broadcast to PushClickReceiver,
 * and posts the notification under the message's system id if notifications are enabled. Every
 * path returns null.
 */
package com.eltenix.push.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.eltenix.core.utils.Logger;
import com.eltenix.push.ElteNixPushManager;
import com.eltenix.push.PushClient;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.PushClickReceiver;
import com.eltenix.push.logic.notification.NotificationConstructor;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("StaticFieldLeak")
public class NotificationMaker extends AsyncTask<Object, Void, Notification> {

    private static final String DEFAULT_CHANNEL = "_eltenix";

    @Override
    protected Notification doInBackground(Object... objects) {
        final Context context = (Context) objects[0];
        final PushMessage message = new PushMessage(getCurrentParameters(objects[1]));
        // Used as both the notification id and the click PendingIntent's request code, so a later
        // message with the same id replaces the shown notification and its click extras.
        final int id = message.getSystemId();

        ElteNixPushManager.getInstance(context).onPushReceived(context, message);

        if (message.isHidden()) {
            //hidden notification - report it as clicked without showing anything
            ElteNixPushManager.getInstance(context).onPushClicked(context, message, null);
            return null;
        }

        //prepare
        final Intent intent = obtainIntent(context);
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (intent == null) {
            return null;
        }

        // The click broadcast carries the full message as an extra.
        intent.putExtra(PushClient.MESSAGE_BUNDLE, message);

        String channelName = message.getChannel();

        //create the default channel if it does not exist yet
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            // Created only once; the name comes from the app's "default_notification_channel_name"
            // string if it defines one, otherwise "General notifications".
            if (notificationManager.getNotificationChannel(DEFAULT_CHANNEL) == null) {
                int defaultChannelName = context.getResources().getIdentifier("default_notification_channel_name", "string", context.getPackageName());
                String defaultChannelStringName = defaultChannelName == 0 ? "General notifications" : context.getString(defaultChannelName);
                notificationManager.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL, defaultChannelStringName, NotificationManager.IMPORTANCE_DEFAULT));
            }
        }

        // Below API 16 nothing is built or posted, though the receipt has already been reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            //calc
            Notification.Builder builder = getNotificationBuilder(context, notificationManager, channelName);
            NotificationConstructor notificationConstructor = new NotificationConstructor(context);

            //fill
            notificationConstructor.fillNotification(builder, message);

            //prepare for build
            builder.setContentIntent(obtainPendingIntent(id, context, intent));

            //build
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;     // Clear notification after click

            try {
                //send
                if (notificationManager != null && ElteNixPushManager.getInstance().getNotificationsEnabled()) {
                    notificationManager.notify(id, notification);
                } else {
                    Logger.d("Push notification received but turned off in native code.");
                }
            } catch (SecurityException e) {
                Logger.e("Please add VIBRATE permission into your AndroidManifest.xml\nhttps://android.googlesource.com/platform/frameworks/base/+/cc2e849");
            }
        }

        return null;
    }

    @NonNull
    private Notification.Builder getNotificationBuilder(Context context, NotificationManager notificationManager, String channelName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Falls back to the default channel when the message names no channel or that channel
            // has not been created on the device.
            if (channelName == null || notificationManager == null || notificationManager.getNotificationChannel(channelName) == null) {
                return new Notification.Builder(context, DEFAULT_CHANNEL);//use default if the message channel does not exist
            } else {
                return new Notification.Builder(context, channelName);//use device channel if in existing channel list
            }
        } else {
            ///old api not support channels
            return new Notification.Builder(context);
        }
    }

    private PendingIntent obtainPendingIntent(int id, Context context, Intent intent) {
        return PendingIntent.getBroadcast(context,
                id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    private Intent obtainIntent(Context context) {
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction(PushClickReceiver.ACTION_CLICK);
        return intent;
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, String> getCurrentParameters(Object o) {
        HashMap<String, String> params = new HashMap<>();

        if (o instanceof Bundle) {
            Bundle bundle = (Bundle) o;
            for (String key : bundle.keySet()) {
                params.put(key, String.valueOf(bundle.get(key)));
            }
        } else {
            params = new HashMap<String, String>((Map<? extends String, ? extends String>) o);
        }

        return params;
    }
}
