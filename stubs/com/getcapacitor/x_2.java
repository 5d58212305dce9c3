/*
 * Stand-in for the hybrid bridge library's JSON object, with the chained setters that the plugins
 * call (the int setter takes the value first).
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class x_2 extends JSONObject {

    public x_2 k(String key, boolean value) {
        return set(key, value);
    }

    public x_2 j(String key, String value) {
        return set(key, value);
    }

    public x_2 h(String key, long value) {
        return set(key, value);
    }

    public x_2 g(int value, String key) {
        return set(key, value);
    }

    private x_2 set(String key, Object value) {
        try {
            put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
