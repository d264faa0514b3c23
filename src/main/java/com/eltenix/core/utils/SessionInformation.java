/*
 * Keeps a persistent outbox of HTTP requests, plus a lost-session timestamp, in the files of
 * UnityPlayer.currentActivity. sendRequest first adds a {userId, url, post} object to savedData
 * and writes the whole array to storage. sendStoredRequests then takes the entries for the current
 * user, empties and saves the array, and passes each entry to UrlRequest. A failed send puts its
 * entry back and saves it again from the request's worker thread. Appends and writes go through
 * synchronizedActionWithSavedDataJson and its ReentrantLock, which sendStoredRequests also holds
 * while it takes the entries. The constructor reads storage at once, so the Unity activity must
 * already be set.
 */
package com.eltenix.core.utils;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionInformation {

    private static final String SESSION_FILE_NAME = "session";
    private static final String SESSION_DATA_FILE_NAME = "sessionData";
    private String sessionFilePath;
    private String sessionDataFilePath;

    /**
     * Pending requests as JSON objects with the keys userId, url and post. The constructor
     * rebuilds it from storage.
     */
    private JSONArray savedData = null;

    /**
     * Reentrant, so saveRequest's action can call saveSessionData, which takes the lock again on
     * the same thread without blocking.
     */
    private final ReentrantLock savedDataReentrantLock = new ReentrantLock();

    /**
     * Loading must come first because sendStoredRequests iterates savedData. Entries left from an
     * earlier run for lastUuid are sent now, and all others are dropped.
     */
    public SessionInformation(String storagePath, String lastUuid) {
        // IOUtils adds VERSION_STORAGE to this path, so a storagePath of "dtd" gives the file
        // "dtd_session1".
        sessionFilePath = storagePath + "_" + SESSION_FILE_NAME;
        sessionDataFilePath = storagePath + "_" + SESSION_DATA_FILE_NAME;

        //load saved data
        loadSessionData();

        //send stored data for last user
        sendStoredRequests(lastUuid);
    }

    /**
     * Saving before sending means the request is still on disk if the process ends before
     * delivery. The send then covers every stored entry for this user, including this one.
     */
    public void sendRequest(String lastUuid, String url, String postData) {
        //save request data before send
        saveRequest(lastUuid, url, postData);

        //try to send request
        sendStoredRequests(lastUuid);
    }

    public void writeLostSessionNative() {
        if(UnityPlayer.currentActivity == null)
            return;

        // The current time in milliseconds is stored as text; readLostSessionNative returns it
        // once.
        IOUtils.saveStorage(UnityPlayer.currentActivity, String.valueOf(System.currentTimeMillis()), sessionFilePath);
    }

    /**
     * On an empty or missing file loadStorage returns new String(), which is "", so the length
     * check leads to "[]". A found value is deleted after reading, so a second call also returns
     * "[]".
     */
    public String readLostSessionNative() {
        if(UnityPlayer.currentActivity == null)
            return "[]";

        String result = IOUtils.loadStorage(UnityPlayer.currentActivity, String.class, sessionFilePath);
        if (result != null && result.length() > 0) {
            removeLostSessionNative();
            return result;
        }
        return "[]";
    }

    public void removeLostSessionNative() {
        if(UnityPlayer.currentActivity == null)
            return;

        String name = sessionFilePath;
        // Adds the same suffix IOUtils.saveStorage added when it wrote this file.
        name += IOUtils.VERSION_STORAGE;
        File f = new File(UnityPlayer.currentActivity.getFilesDir().getAbsolutePath() + File.separator + name);
        if (f.exists()) {
            boolean deleted = f.delete();
            Logger.d(String.format("Lost session remove result: %b", deleted));
        }
    }

    public void sendStoredRequests(String lastUuid) {
        try {
            //extract all data for current user
            JSONArray data = new JSONArray();
            // Held while the entries are taken and cleared, so a failed send's worker can't put one
            // back in between.
            savedDataReentrantLock.lock();
            try {
                for (int i = 0; i < savedData.length(); i++) {
                    JSONObject obj = savedData.getJSONObject(i);
                    String userId = obj.optString("userId");
                    // A null lastUuid matches no entry, so every stored request is logged and
                    // dropped.
                    if (userId.equals(lastUuid)) {
                        data.put(obj);
                    } else {
                        Logger.d("Request related to user(id)='" + userId + "' skipped, because current user(id)='" + lastUuid + "'.\nURL=" + obj.optString("url") + "\nBODY=" + obj.optString("post"));
                    }

                }
                //clear all stored requests
                savedData = new JSONArray();
                // The array is emptied and saved before any send, so only requests that fail come
                // back into savedData, through makeRequest.
                saveSessionData();
            } finally {
                savedDataReentrantLock.unlock();
            }

            //send requests related to current user
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.getJSONObject(i);
                makeRequest(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits at most 3 seconds for the lock. On timeout or interruption the action never runs, so
     * that append or write is lost and only inArgument is logged.
     */
    private void synchronizedActionWithSavedDataJson(Action action, String inArgument) {
        try {
            if (savedDataReentrantLock.tryLock(3, TimeUnit.SECONDS)) {
                try {
                    action.invoke();
                } finally {
                    savedDataReentrantLock.unlock();
                }
            } else {
                Logger.d(String.format("Action didn't execute: %s", inArgument));
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null or empty stored text, or text that is not a JSON array, leaves savedData as an empty
     * array instead of failing the constructor.
     */
    synchronized private void loadSessionData() {
        String savedDataString = IOUtils.loadStorage(UnityPlayer.currentActivity, String.class, sessionDataFilePath);
        savedData = new JSONArray();
        if(savedDataString != null) {
            try {
                if (savedDataString.length() > 0) {
                    savedData = new JSONArray(savedDataString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void saveSessionData() {
        synchronizedActionWithSavedDataJson(() -> {
            // Writes the whole array as one JSON string, replacing the earlier file.
            IOUtils.saveStorage(UnityPlayer.currentActivity, savedData.toString(), sessionDataFilePath);
        }, "Method name - 'saveSessionData'");
    }

    private void saveRequest(String userId, String url, String post) {
        synchronizedActionWithSavedDataJson(() -> {
            try {
                JSONObject obj = new JSONObject();
                obj.put("userId", userId);
                obj.put("url", url);
                obj.put("post", post);

                savedData.put(obj);
                saveSessionData();
                // Queuing a request also deletes the lost-session file.
                removeLostSessionNative();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "Method name - 'saveRequest'");
    }

    private void makeRequest(JSONObject request) {
        String url = request.optString("url");
        String post = request.optString("post");

        if (url == null || post == null) {
            addToSavedRequests(request);
            return;
        }

        UrlRequest urlRequest = new UrlRequest(url, post);
        // The callback runs on the UrlRequest worker thread, so savedData is also changed from
        // that thread.
        urlRequest.send((isCompleted) -> {
            Logger.d("Response: " + isCompleted);
            // Success deletes the lost-session file. Failure puts the request back so the next
            // sendStoredRequests retries it.
            if (isCompleted) {
                removeLostSessionNative();
            } else {
                addToSavedRequests(request);
                saveSessionData();
            }
        });
    }

    private void addToSavedRequests(JSONObject request) {
        synchronizedActionWithSavedDataJson(() -> {
            try {
                savedData.put(request);
                saveSessionData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "Method name - 'addToSavedRequests'");
    }
}
