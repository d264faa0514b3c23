package com.eltenix.push.data.metrics;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceived extends Metric {

    private static final long serialVersionUID = 1L;

    private final int pushId;

    public PushReceived(int pushId) {
        super("PushReceived", "pr");
        this.pushId = pushId;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return super.toJSON().put("pushId", pushId);
    }
}
