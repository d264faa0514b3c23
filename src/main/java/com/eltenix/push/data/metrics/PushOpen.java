package com.eltenix.push.data.metrics;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

public class PushOpen extends Metric {

    private static final long serialVersionUID = 1L;

    private final int pushId;
    private final String actionId;

    public PushOpen(int pushId, String actionId) {
        super("PushOpen", "po");
        this.pushId = pushId;
        this.actionId = actionId;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return super.toJSON().put("pushId", pushId).put("actionId", actionId);
    }
}
