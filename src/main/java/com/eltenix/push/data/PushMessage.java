/*
 * Wraps the string key-value payload of one incoming push and reads each notification setting from
 * it on demand. Numbers, colors, booleans and a JSON button list are parsed with fallbacks for
 * missing or malformed keys. Keys it interprets, plus a few transport keys, sit in one exclusion
 * set, and every other entry is exposed as custom payload through getData and ToJSON. The sound,
 * action type and custom payload are worked out lazily and cached in fields, and two flags record
 * whether the message was received and opened.
 */
package com.eltenix.push.data;

import android.content.Context;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.eltenix.push.logic.notification.ActionButton;
import com.eltenix.push.logic.notification.ActionType;
import com.eltenix.push.utils.ResourceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances travel as Serializable intent extras; the sound Uri is transient, so it is resolved
 * again after deserialization.
 */
public class PushMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String MESSAGE_ID = "_k";
    private static final String MESSAGE_TITLE = "title";
    private static final String MESSAGE_BODY = "alert";
    private static final String MESSAGE_ICON = "icon";
    private static final String MESSAGE_LARGE_ICON = "_largeIcon";
    private static final String MESSAGE_BANNER = "_banner";
    private static final String MESSAGE_SOUND = "sound";
    private static final String MESSAGE_TAG = "tag";
    private static final String MESSAGE_COLLAPSE = "collapse_key";
    private static final String MESSAGE_COLOR = "color";
    private static final String MESSAGE_PRIORITY = "priority";
    private static final String MESSAGE_LED = "_led";
    private static final String MESSAGE_ON_MS = "_onMs";
    private static final String MESSAGE_OFF_MS = "_offMs";
    private static final String MESSAGE_VIBRATION = "_vibration";
    private static final String MESSAGE_HIDDEN = "_h";
    private static final String MESSAGE_CHANNEL = "_channel_id";
    private static final String MESSAGE_BADGES = "badge";
    private static final String MESSAGE_BADGE_ICON_TYPE = "_badge_icon_type";
    private static final String MESSAGE_API = "_api";
    private static final String MESSAGE_ACTIONS = "_interactive";
    /**
     * Keys that getData leaves out of the custom payload: each key a getter reads, the three
     * action keys, the Firebase sent-time and message-id entries, and a small-icon key. A key read
     * by a new getter must be added here too, or it also appears in the custom payload.
     */
    private static final HashSet<String> excludeKeys = new HashSet<>(Arrays.asList(
            MESSAGE_ID,
            MESSAGE_TITLE,
            MESSAGE_BODY,
            MESSAGE_ICON,
            MESSAGE_LARGE_ICON,
            MESSAGE_SOUND,
            MESSAGE_TAG,
            MESSAGE_COLOR,
            MESSAGE_PRIORITY,
            MESSAGE_ACTIONS,
            MESSAGE_LED,
            MESSAGE_ON_MS,
            MESSAGE_OFF_MS,
            MESSAGE_BANNER,
            MESSAGE_HIDDEN,
            MESSAGE_COLLAPSE,
            MESSAGE_VIBRATION,
            MESSAGE_API,
            MESSAGE_CHANNEL,
            MESSAGE_BADGES,
            MESSAGE_BADGE_ICON_TYPE,
            ActionType.URL.getKey(),
            ActionType.SHARE.getKey(),
            ActionType.DEEPLINK.getKey(),
            "google.sent_time",
            "google.message_id",
            "_smallIcon"
    ));
    /**
     * Raw payload as received; getters only read from it.
     */
    private Map<String, String> data;
    private Map<String, String> customPayload;
    private transient Uri sound;
    private ActionType actionType;
    /**
     * Delivery state, set only through receive and open and kept when the object is serialized.
     */
    private boolean isReceived = false;
    private boolean isOpened = false;


    /**
     * The map is stored as given, not copied, so later changes by the caller show through every
     * getter.
     */
    public PushMessage(@NonNull Map<String, String> data) {
        this.data = data;
    }

    /**
     * An absent key gives 0; a present value is parsed without a catch, so a non-numeric one
     * throws to the caller.
     */
    public int getBadgeIconType() {
        if (data.get(MESSAGE_BADGE_ICON_TYPE) != null) {
            return Integer.parseInt(data.get(MESSAGE_BADGE_ICON_TYPE));
        }
        return 0;
    }

    /**
     * parseInt(null) throws, so absent and non-numeric ids both become 0.
     */
    public int getSystemId() {
        try {
            return Integer.parseInt(data.get(MESSAGE_ID));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Falls back to the app's app_name string resource when the payload has no title; any lookup
     * failure is swallowed and null is returned.
     */
    @Nullable
    public String getTitle(Context context) {
        String title = data.get(MESSAGE_TITLE);
        if (title == null) {
            Resources appR;
            try {
                appR = context.getResources();
                title = appR.getText(appR.getIdentifier("app_name", "string", context.getPackageName())).toString();
            } catch (Exception e) {
            }
        }
        return title;
    }

    @Nullable
    public String getBody() {
        return data.get(MESSAGE_BODY);
    }

    @Nullable
    public String getLargeIcon() {
        return data.get(MESSAGE_LARGE_ICON);
    }

    @Nullable
    public Uri getSound(Context context) {
        if (sound != null) return sound;

        String soundResourceName = data.get(MESSAGE_SOUND);
        if (soundResourceName == null) return null;

        int resourceId = ResourceUtils.getApplicationResourceId(context, "raw", soundResourceName);

        if (resourceId != 0 && !soundResourceName.equalsIgnoreCase("default")) {
            sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceId);
        } else {
            sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        return sound;
    }

    @Nullable
    public String getTag() {
        return data.get(MESSAGE_TAG);
    }

    @Nullable
    public String getColor() {
        return data.get(MESSAGE_COLOR);
    }

    @Nullable
    public String getBigPicture() {
        return data.get(MESSAGE_BANNER);
    }

    /**
     * Takes the first action key present in the order URL, SHARE, DEEPLINK, so a payload with both
     * a URL and a deep link counts as URL. A found type is cached; when none is present the field
     * stays null and the lookup repeats on each call.
     */
    @Nullable
    public ActionType getActionType() {
        if (actionType != null) {
            return actionType;
        }
        if (data.get(ActionType.URL.getKey()) != null) {
            actionType = ActionType.URL;
        } else if (data.get(ActionType.SHARE.getKey()) != null) {
            actionType = ActionType.SHARE;
        } else if (data.get(ActionType.DEEPLINK.getKey()) != null) {
            actionType = ActionType.DEEPLINK;
        }
        return actionType;
    }

    @Nullable
    public String getActionString() {
        // getActionType fills the actionType field, which the next line reads directly.
        if (getActionType() == null) return null;
        return data.get(actionType.getKey());
    }

    /**
     * Looks up the payload icon name, or defIcon when the payload has none, as a drawable; if that
     * gives 0 it asks ResourceUtils again with a null name. A payload icon that is not found does
     * not fall back to defIcon.
     */
    public int getIcon(Context context, String defIcon) {
        String iconName = data.get(MESSAGE_ICON);
        int resIcon = 0;
        if (iconName != null) {
            resIcon = ResourceUtils.getApplicationResourceId(context, "drawable", iconName);
        } else {
            resIcon = ResourceUtils.getApplicationResourceId(context, "drawable", defIcon);
        }
        if (resIcon != 0) return resIcon;
        return ResourceUtils.getApplicationResourceId(context, "drawable", null);
    }

    /**
     * Parses a hex RGB string and forces full alpha: FF0000 becomes 0xFFFF0000. A missing key
     * gives 0; an unparsable value, including eight digits above 7FFFFFFF, which overflow
     * parseInt, is logged and also gives 0.
     */
    public int getLed() {
        try {
            String colorHexStr = data.get(MESSAGE_LED);
            // If there is a custom color, use it.
            if (colorHexStr != null) {
                return 0xff000000 | Integer.parseInt(colorHexStr, 16);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Missing or non-numeric values default to 1000 ms; getLedOffMs follows the same rule.
     */
    public int getLedOnMs() {
        try {
            return Integer.parseInt(data.get(MESSAGE_ON_MS));
        } catch (Exception e) {
            return 1000;
        }
    }

    public int getLedOffMs() {
        try {
            return Integer.parseInt(data.get(MESSAGE_OFF_MS));
        } catch (Exception e) {
            return 1000;
        }
    }

    public String getPriority() {
        return data.get(MESSAGE_PRIORITY);
    }

    /**
     * Boolean.valueOf treats null and anything but true, ignoring case, as false.
     */
    public boolean isHidden() {
        return Boolean.valueOf(data.get(MESSAGE_HIDDEN));
    }

    /**
     * Copies every entry whose key is not in excludeKeys. The cache is reused only when non-empty,
     * so a payload with no custom keys is rebuilt on every call.
     */
    public Map<String, String> getData() {
        if (customPayload != null && customPayload.size() > 0) {
            return customPayload;
        }
        customPayload = new HashMap<>();

        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (!excludeKeys.contains(entry.getKey())) {
                customPayload.put(entry.getKey(), entry.getValue());
            }
        }
        return customPayload;
    }

    /**
     * Expects the _interactive value to be a JSON object with a buttons array and builds one
     * ActionButton per element, in order. A new list is parsed on each call; a missing key gives
     * an empty list, and on a parse error the exception is logged and the buttons built before it
     * are returned.
     */
    public List<ActionButton> getActions() {
        String actionsString = data.get(MESSAGE_ACTIONS);

        List<ActionButton> actions = new ArrayList<>();

        if (actionsString != null) {
            try {
                JSONArray buttons = (new JSONObject(actionsString)).optJSONArray("buttons");
                if (buttons != null) {
                    for (int i = 0; i < buttons.length(); i++) {
                        actions.add(new ActionButton(buttons.optJSONObject(i)));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return actions;
    }

    @Override
    public String toString() {
        return data.toString();
    }

    public boolean isApiSource() {
        // Only the exact lowercase string true counts, unlike isHidden, which ignores case.
        return "true".equals(data.get(MESSAGE_API));
    }

    /**
     * Vibration is on when the key is absent; once present, any value but true, ignoring case,
     * turns it off.
     */
    public boolean isVibrationEnabled() {
        if (data.get(MESSAGE_VIBRATION) != null) {
            return Boolean.valueOf(data.get(MESSAGE_VIBRATION));
        }
        return true;
    }

    public String getChannel() {
        return data.get(MESSAGE_CHANNEL);
    }

    /**
     * Returns -1 when no badge key is present, so callers can tell an absent count from 0.
     */
    public int getBadgeCount() {
        if (data.get(MESSAGE_BADGES) != null) {
            return Integer.valueOf(data.get(MESSAGE_BADGES));
        }
        return -1;
    }

    /**
     * The ordinal is shifted by one, so no action gives 0 and the first ActionType constant gives
     * 1. Custom entries are copied next and actionString is written last, replacing any payload
     * entry of that name; a null action string removes that key, since org.json drops a key put
     * with null. Any exception yields null.
     */
    @Nullable
    public JSONObject ToJSON() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("actionType", (getActionType() == null ? -1 : getActionType().ordinal()) + 1);
            for (Map.Entry<String, String> entry : getData().entrySet()) {
                obj.put(entry.getKey(), entry.getValue());
            }
            obj.put("actionString", getActionString());
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void receive() {
        this.isReceived = true;
    }

    public void open() {
        this.isOpened = true;
    }

    public boolean isReceived() {
        return isReceived;
    }

    public boolean isOpened() {
        return isOpened;
    }
}
