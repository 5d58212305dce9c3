/*
 * Stand-in for the hybrid bridge library's plugin call: the data the page sent, and what the
 * plugin answered. The page reads back every resolve in order (a listener call gets one per
 * event) and the rejection message, if any.
 */
package com.getcapacitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class PluginCall {

    private final JSONObject data;
    public final List<JSONObject> resolved = new CopyOnWriteArrayList<>();
    public volatile String rejected;

    PluginCall(JSONObject data) {
        this.data = data != null ? data : new JSONObject();
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve(JSObject result) {
        resolved.add(result);
    }

    public void resolve() {
        resolved.add(new JSONObject());
    }

    public void reject(String message, String code, Exception error) {
        rejected = message;
    }
}
