/*
 * Stand-in for the hybrid bridge library's plugin call: the data the page sent, and what the
 * plugin answered. The page reads back every resolve in order (a listener call gets one per
 * event) and the rejection message, if any.
 */
package com.getcapacitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class F_2 {

    private final JSONObject data;
    public final List<JSONObject> resolved = new CopyOnWriteArrayList<>();
    public volatile String rejected;

    F_2(JSONObject data) {
        this.data = data != null ? data : new JSONObject();
    }

    public String f(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public boolean c(String key, boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void i(x_2 result) {
        resolved.add(result);
    }

    public void h() {
        resolved.add(new JSONObject());
    }

    public void g(String message, String code, Exception error) {
        rejected = message;
    }
}
