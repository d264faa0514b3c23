/*
 * Keeps push metrics in a named stored list and drains them into one JSON payload.
 * saveMetricToStorage appends one metric; getPushDataToSend groups stored metrics by code into
 * "po", "pr" and "pt" arrays, clears storage and returns the JSON text. Both methods are
 * synchronized on the class so their load-modify-save sequences do not interleave within the
 * process.
 */
package com.eltenix.push.utils;

import android.content.Context;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.IOUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetricsSender {

    private static final String NAME = "MetricsSender";

    public static synchronized String getPushDataToSend(Context context) throws JSONException {
        ArrayList<Metric> storage = IOUtils.loadStorage(context, ArrayList.class, NAME);
        // Empty storage returns "{}" and writes nothing. Example: two "po" metrics and one "pt"
        // give {"po":[2 items],"pr":[],"pt":[1 item]}.
        if (storage.size() > 0) {
            JSONObject jo = new JSONObject();
            jo.put("po", new JSONArray());
            jo.put("pr", new JSONArray());
            jo.put("pt", new JSONArray());
            for (Metric m : storage) {
                String code = m.getMetricCode();
                if (code.equals("po")) jo.optJSONArray("po").put(m.toJSON());
                if (code.equals("pr")) jo.optJSONArray("pr").put(m.toJSON());
                if (code.equals("pt")) jo.optJSONArray("pt").put(m.toJSON());
            }
            // Storage is emptied before returning, so the returned string is the only remaining
            // copy; metrics with other codes are discarded here too.
            storage.clear();
            IOUtils.saveStorage(context, storage, NAME);
            return jo.toString();
        }
        return "{}";
    }

    public static synchronized void saveMetricToStorage(Context context, Metric metric) {
        ArrayList<Metric> storage = IOUtils.loadStorage(context, ArrayList.class, NAME);
        storage.add(metric);
        IOUtils.saveStorage(context, storage, NAME);
    }

}
