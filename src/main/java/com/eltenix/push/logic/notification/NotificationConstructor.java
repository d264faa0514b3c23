/*
 * Fills a caller-supplied Notification.Builder from a PushMessage. fillNotification stores the
 * message, builder and loaded PushStorage in fields, then runs a fixed sequence of pass steps that
 * each read those fields and set one aspect: icons, title, text, sound, style, LED, action
 * buttons, priority, color, vibration and badge. The pass methods depend on fillNotification
 * having set the fields first, and each call overwrites them, so one instance serves one fill at a
 * time. Large icons and big pictures given as URLs are downloaded synchronously on the calling
 * thread.
 */
package com.eltenix.push.logic.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import com.eltenix.core.utils.IOUtils;
import com.eltenix.push.PushClient;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.PushClickReceiver;
import com.eltenix.push.logic.PushStorage;
import com.eltenix.push.utils.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Random;

public class NotificationConstructor {

    /**
     * Per-call state written by fillNotification and read by every pass method.
     */
    private Notification.Builder builder;
    private PushMessage message;
    private Context context;
    private PushStorage pushStorage;


    public NotificationConstructor(Context context) {
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    public void fillNotification(Notification.Builder builder, PushMessage message) {
        this.message = message;
        this.builder = builder;
        // The stored configuration supplies the fallback small and large icon names.
        this.pushStorage = IOUtils.loadStorage(context, PushStorage.class, PushStorage.NAME);
        // Begin building a Notification.
        builder.setAutoCancel(true);
        passSmallIcon();
        passLargeIcon();
        passAutoCancel(true);
        passContentTitle();
        passContentText();
        passSound();
        passStyle();
        passLed();
        passButtons();
        passPriority();
        passColor();
        passVibration();
        passBadges();
    }

    /**
     * A negative count skips badges entirely; zero still sets the number. The badge icon type
     * exists only on API 26 and later.
     */
    private void passBadges() {
        int badge = message.getBadgeCount();
        if (badge >= 0) {
            this.builder.setNumber(badge);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.builder.setBadgeIconType(message.getBadgeIconType());
            }
        }
    }

    private void passVibration() {
        if (message.isVibrationEnabled()) {
            // Android reads the pattern as alternating wait and vibrate durations: wait 0 ms,
            // vibrate 100 ms, wait 0 ms, vibrate 100 ms. The single-element pattern in the else
            // branch is only a zero wait, so nothing vibrates.
            long[] pattern = new long[]{0, 100, 0, 100};
            //noinspection deprecation
            this.builder.setVibrate(pattern);
        } else {
            //noinspection deprecation
            this.builder.setVibrate(new long[]{0L});
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void passColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String hexColorString = message.getColor();
            if (hexColorString != null) {
                try {
                    // The string is read as RRGGBB hex and OR-ing forces full alpha, e.g. "FF0000"
                    // becomes 0xFFFF0000. A "#" prefix, or eight digits above 7FFFFFFF, makes
                    // parseInt throw, and then no color is set.
                    int color = Integer.parseInt(hexColorString, 16) | 0xFF000000;
                    this.builder.setColor(color);
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void passPriority() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            String priority = message.getPriority();
            // Only "high", in any case, maps to high priority; null or any other value gives the
            // default.
            if (priority != null && priority.equalsIgnoreCase("high")) {
                this.builder.setPriority(Notification.PRIORITY_HIGH);
            } else {
                this.builder.setPriority(Notification.PRIORITY_DEFAULT);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void passButtons() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            List<ActionButton> actions = message.getActions();
            int iconResId;
            String buttonTitle;
            Intent intent;
            PendingIntent pi;
            int buttonIndex = 0;
            // Buttons share one action and package, and extras do not distinguish PendingIntents,
            // so each button needs its own request code (base plus index); otherwise
            // FLAG_UPDATE_CURRENT would overwrite earlier buttons' id extra. The random base keeps
            // codes apart from earlier notifications' buttons, and wrapping past the int range
            // still yields distinct values.
            int requestCodeBase = new Random().nextInt();

            for (ActionButton ab : actions) {
                intent = new Intent();
                intent.setPackage(context.getPackageName());
                intent.setAction(PushClickReceiver.ACTION_CLICK);
                intent.putExtra(PushClient.MESSAGE_BUNDLE, message);
                intent.putExtra(PushClient.BUTTON_ID_BUNDLE, ab.getId());
                // FLAG_ONE_SHOT lets each button intent fire only once; FLAG_IMMUTABLE is added
                // from API 23.
                pi = PendingIntent.getBroadcast(context, requestCodeBase + buttonIndex, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
                iconResId = ResourceUtils.getApplicationResourceId(context, "drawable", ab.getIcon());
                buttonTitle = ab.getText();

                // Below API 23 the icon-id addAction overload is used; from API 23 an Action
                // object is built instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        this.builder.addAction(iconResId, buttonTitle, pi);
                    }
                } else {
                    Notification.Action action = new Notification.Action.Builder(iconResId, buttonTitle, pi).build();
                    this.builder.addAction(action);
                }
                buttonIndex++;
            }
        }
    }

    private void passLed() {
        int color = message.getLed();
        if (color != 0) {
            this.builder.setLights(color, message.getLedOnMs(), message.getLedOffMs());
        }
    }

    private void passSmallIcon() {
        // The stored small icon name is passed along to the message, which resolves the final icon
        // resource.
        this.builder.setSmallIcon(message.getIcon(context, pushStorage.getSmallIcon()));
    }

    @SuppressWarnings("deprecation")
    private void passLargeIcon() {
        // Resolution order: no message icon means the stored drawable is used, or no large icon at
        // all if storage is empty or the drawable is missing; otherwise the message value is
        // loaded as a URL or a drawable name, and a failed load falls back to
        // loadIconFromResources(null).
        final String largeIcon = message.getLargeIcon();
        if (largeIcon == null) {
            //load large icon from our storage
            String storageLargeIcon = pushStorage.getLargeIcon();
            if (storageLargeIcon == null || storageLargeIcon.equals("")) {
                //return if storage empty
                return;
            }

            int resId = ResourceUtils.getApplicationResourceId(context, "drawable", storageLargeIcon);
            if (resId == 0) {
                //return if general icon not exist
                return;
            }
            this.builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resId));
        } else {
            //load large icon from message url or from assets drawable folder
            Bitmap bmpLargeIcon = null;
            // Matches the scheme anywhere in the string, not only as a prefix.
            if (largeIcon.contains("http://") || largeIcon.contains("https://")) {
                //load from Url
                bmpLargeIcon = loadBitmap(largeIcon);
            } else {
                bmpLargeIcon = loadIconFromResources(largeIcon);
            }

            if (bmpLargeIcon == null) {
                bmpLargeIcon = loadIconFromResources(null);
            }
            this.builder.setLargeIcon(bmpLargeIcon);
        }
    }

    @SuppressWarnings("deprecation")
    private void passAutoCancel(boolean enable) {
        this.builder.setAutoCancel(enable);
    }

    private void passSound() {
        Uri defaultSoundUri = message.getSound(context);
        if (defaultSoundUri != null) {
            this.builder.setSound(defaultSoundUri);
        }
    }

    private void passContentText() {
        this.builder.setContentText(message.getBody());
    }

    private void passContentTitle() {
        this.builder.setContentTitle(message.getTitle(context));
    }

    private void passStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            String bigPictureUrl = message.getBigPicture();
            // With a big picture, the body becomes the summary under the image; without one,
            // BigTextStyle lets the full body expand.
            if (bigPictureUrl != null) {
                Bitmap bitmap = loadBitmap(bigPictureUrl);
                this.builder.setStyle(new Notification.BigPictureStyle().bigPicture(bitmap).setSummaryText(message.getBody()));
            } else {
                this.builder.setStyle(new Notification.BigTextStyle().bigText(message.getBody()));
            }
        }
    }

    private Bitmap loadIconFromResources(String name) {
        int id;
        // Both branches pass the name through unchanged, so null reaches ResourceUtils as is;
        // decodeResource returns null if the resource cannot be decoded.
        if (name != null) {
            //load from application resources
            id = ResourceUtils.getApplicationResourceId(context, "drawable", name);
        } else {
            id = ResourceUtils.getApplicationResourceId(context, "drawable", null);
        }
        return BitmapFactory.decodeResource(context.getResources(), id);
    }

    /**
     * Downloads and decodes the whole image before the connection is closed in finally; any
     * IOException is logged and null is returned.
     */
    private Bitmap loadBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

}
