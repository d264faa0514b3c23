package com.eltenix.push.data.metrics;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenSend extends Metric {

    private static final long serialVersionUID = 1L;

    private final String token;

    public TokenSend(String token) {
        super("TokenSend", "pt");
        this.token = token;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return super.toJSON().put("token", token);
    }
}
