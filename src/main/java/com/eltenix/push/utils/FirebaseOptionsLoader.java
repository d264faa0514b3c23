/*
 * Builds FirebaseOptions from an explicit sender id, project id, application id and API key. It
 * returns null when any of the four is null, or when the builder throws, so callers must check for
 * null.
 */
package com.eltenix.push.utils;

import android.content.Context;

import com.google.firebase.FirebaseOptions;

public class FirebaseOptionsLoader {

    private final Context context;

    public FirebaseOptionsLoader(Context context) {
        this.context = context;
    }

    public FirebaseOptions load(String senderId, String projectId, String applicationId, String apiKey) {
        FirebaseOptions options = null;
        if (senderId != null && projectId != null && applicationId != null && apiKey != null) {
            options = loadOptions(senderId, projectId, applicationId, apiKey);
        }
        return options;
    }

    private FirebaseOptions loadOptions(String senderId, String projectId, String applicationId, String apiKey) {
        FirebaseOptions options = null;
        try {
            final FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
            builder.setGcmSenderId(senderId);
            builder.setProjectId(projectId);
            builder.setApplicationId(applicationId);
            builder.setApiKey(apiKey);

            // Any exception from the builder, such as rejected values, is logged and leaves the
            // result null.
            options = builder.build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return options;
    }
}
