/*
 * Parses one notification action button from a JSON object and serializes it again in a reduced
 * form. The constructor reads the id, icon, text and activation mode, then takes the first action
 * key found among URL, SHARE and DEEPLINK as the action type and stores that key's string value as
 * the payload. Getters expose the parsed values, and ToJSON writes a numeric action type plus the
 * payload, id and text.
 */
package com.eltenix.push.logic.notification;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionButton {

    public static final String ID = "id";
    public static final String ICON = "icon";
    public static final String TEXT = "text";
    public static final String MODE = "activationMode";


    private String id;
    private String icon;
    private String text;
    private ActionType actionType;
    private String actionString;
    private String activationMode;

    /**
     * optString yields an empty string for an absent key, so these four fields hold "" rather than
     * null when missing; this is what lets isBackground call equalsIgnoreCase directly.
     */
    public ActionButton(JSONObject jsonObject) {
        try {
            this.id = jsonObject.optString(ID);
            this.icon = jsonObject.optString(ICON);
            this.text = jsonObject.optString(TEXT);
            this.activationMode = jsonObject.optString(MODE);
            // Checked in a fixed order: if several action keys are present, URL wins over SHARE
            // and SHARE over DEEPLINK. With none present, actionType and actionString stay null.
            if (jsonObject.has(ActionType.URL.getKey())) {
                this.actionType = ActionType.URL;
            } else if (jsonObject.has(ActionType.SHARE.getKey())) {
                this.actionType = ActionType.SHARE;
            } else if (jsonObject.has(ActionType.DEEPLINK.getKey())) {
                this.actionType = ActionType.DEEPLINK;
            }

            if (this.actionType != null) {
                // A JSONException here is caught below, leaving actionString null while the fields
                // already read are kept.
                this.actionString = jsonObject.getString(actionType.getKey());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getId() {
        return id;
    }

    public String getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public String getActionString() {
        return actionString;
    }

    /**
     * True only for "background" in any letter case; a missing mode reads as "" and gives false.
     */
    public boolean isBackground() {
        return activationMode.equalsIgnoreCase("background");
    }


    @Override
    public String toString() {
        return "ActionButton{" +
                "id='" + id + '\'' +
                ", icon='" + icon + '\'' +
                ", text='" + text + '\'' +
                ", actionType=" + actionType +
                ", actionString='" + actionString + '\'' +
                ", activationMode=" + activationMode +
                '}';
    }


    @Nullable
    public JSONObject ToJSON(){
        try {
            JSONObject object = new JSONObject();
            // 0 means no action, otherwise the action type ordinal shifted by one
            object.put("actionType", actionType == null ? 0 : actionType.ordinal() + 1);
            // org.json drops a key whose value is null, so actionString is left out entirely when
            // there is no action.
            object.put("actionString", actionString);
            object.put("id", id);
            object.put("text", text);
            return object;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
