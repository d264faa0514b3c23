package com.eltenix.core.logic;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The values that an earlier version of the program stored in UsersStorages1.
 */
public class f implements Serializable {

    private static final long serialVersionUID = 1L;

    private final HashMap<String, Serializable> values;

    public f(Map<String, ? extends Serializable> values) {
        this.values = new HashMap<>(values);
    }

    public JSONObject GetJson() {
        return new JSONObject(values);
    }
}
