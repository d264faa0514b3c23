/*
 * Serializable holder of pending notification state: a FIFO queue of messages, a separate queue of
 * action ids, a Bundle flattened to JSON, clicked push ids and two icon names. The two queues are
 * independent lists, so keeping them aligned depends on callers pairing their pushes and pops.
 */
package com.eltenix.push.logic;

import android.os.Bundle;

import com.eltenix.core.utils.Logger;
import com.eltenix.push.data.PushMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PushStorage implements Serializable {
    public static String NAME = "PS";

    private static final long serialVersionUID = 1L;

    private LinkedList<PushMessage> savedMessages = new LinkedList<>();
    private LinkedList<String> savedActions = new LinkedList<>();
    private PushMessage savedMessage;
    public String savedBundle;
    private String smallIcon;
    private String largeIcon;
    private ArrayList<Integer> clickedPushes = new ArrayList<>();

    /**
     * Matches by system id only, so messages without a numeric id all compare equal as 0.
     */
    public boolean contains(PushMessage message) {
        createSavedMessageArray();
        for (int i = 0; i < savedMessages.size(); i++) {
            if (savedMessages.get(i).getSystemId() == message.getSystemId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * New messages go to the front and popMesage takes from the back, so pushing A then B pops A
     * first.
     */
    public void pushMessage(PushMessage message) {
        createSavedMessageArray();
        savedMessages.addFirst(message);
    }

    public void pushActionId(String actionId) {
        createSavedActionsArray();
        // A null id is queued as an empty string, so each call still adds exactly one entry.
        if (actionId!= null) {
            savedActions.addFirst(actionId);
        } else {
            savedActions.addFirst("");
        }

    }

    /**
     * removeLast throws NoSuchElementException on an empty queue; check hasStoredNotifications
     * first.
     */
    public PushMessage popMesage() {
        createSavedMessageArray();
        return savedMessages.removeLast();
    }

    /**
     * Same empty-queue rule; hasStoredNotifications checks only the message queue.
     */
    public String popActionId() {
        createSavedActionsArray();
        return savedActions.removeLast();
    }

    public boolean hasStoredNotifications() {
        createSavedMessageArray();
        return savedMessages.size() > 0;
    }

    /**
     * Replaces a null list, which deserialization can leave behind, with an empty one.
     */
    private void createSavedMessageArray() {
        if (savedMessages == null) {
            savedMessages = new LinkedList<>();
        }
    }

    private void createSavedActionsArray() {
        if (savedActions == null) {
            savedActions = new LinkedList<>();
        }
    }

    /**
     * Stored as a JSON string; null keys and values are skipped, an exception stops the copy with
     * the entries put so far, and a null bundle keeps the previous value.
     */
    public void setSavedBundle(Bundle bundle) {
        if (bundle != null) {
            JSONObject json = new JSONObject();
            Set<String> keys = bundle.keySet();
            try {
                for (String key : keys) {
                    Object value = bundle.get(key);
                    if (key != null && value != null) {
                        json.put(key, value);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            savedBundle = json.toString();
        }
    }

    /**
     * Every value comes back through putString, so an int 5 saved earlier reads back as the string
     * 5. Malformed JSON is logged and gives an empty Bundle; no saved value gives null.
     */
    public Bundle getSavedBundle() {
        if (savedBundle == null) {
            return null;
        }
        Bundle extras = new Bundle();
        JSONObject json;
        try {
            json = new JSONObject(savedBundle);
            Iterator<String> it = json.keys();

            String key;
            while (it.hasNext()) {
                key = it.next();

                try {
                    extras.putString(key, json.get(key).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return extras;
    }

    public void clearSavedBundle() {
        savedBundle = null;
    }

    public boolean isPushIdExist(Integer pushId) {
        if (clickedPushes == null) {
            clickedPushes = new ArrayList<>();
        }

        Logger.d("pushId: " + pushId);
        Logger.d("clickedPushes: " + clickedPushes.toString());
        return clickedPushes.contains(pushId);
    }

    /**
     * Duplicates are allowed; each call grows the list.
     */
    public void addPushId(Integer pushId) {
        clickedPushes.add(pushId);
    }

    public String getSmallIcon() {
        return smallIcon;
    }

    public void setSmallIcon(String smallIcon) {
        this.smallIcon = smallIcon;
    }

    public void setLargeIcon(String largeIcon) {
        this.largeIcon = largeIcon;
    }
    public String getLargeIcon() {
        return largeIcon;
    }
}
