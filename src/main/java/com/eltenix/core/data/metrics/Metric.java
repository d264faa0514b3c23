package com.eltenix.core.data.metrics;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push metric kept in MetricsSender's storage until getPushData hands it on. The code names the
 * group it is sent in.
 */
public class Metric implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String metricName;
    private final String metricCode;

    public Metric(String metricName, String metricCode) {
        this.metricName = metricName;
        this.metricCode = metricCode;
    }

    public String getMetricCode() {
        return metricCode;
    }

    /**
     * The metric's values; subclasses add their own.
     */
    public JSONObject toJSON() throws JSONException {
        return new JSONObject();
    }
}
