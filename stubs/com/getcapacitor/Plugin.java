/*
 * Stand-in for the hybrid bridge library's plugin base class. The bridge hands it the activity and
 * calls load() and handleOnDestroy(). A page registers for an event by calling addListener with an
 * eventName; notifyListeners resolves each such kept call with the event's data, and hasListeners
 * tells whether any is kept.
 */
package com.getcapacitor;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Plugin {

    AppCompatActivity activity;
    private final Map<String, List<PluginCall>> listeners = new ConcurrentHashMap<>();

    public Context getContext() {
        return activity;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public void load() {
    }

    public void handleOnDestroy() {
    }

    public void notifyListeners(String eventName, JSObject data) {
        List<PluginCall> calls = listeners.get(eventName);
        if (calls != null) {
            for (PluginCall call : calls) {
                call.resolve(data);
            }
        }
    }

    protected boolean hasListeners(String eventName) {
        List<PluginCall> calls = listeners.get(eventName);
        return calls != null && !calls.isEmpty();
    }

    @PluginMethod
    public void addListener(PluginCall call) {
        listeners.computeIfAbsent(call.getString("eventName", ""), name -> new CopyOnWriteArrayList<>()).add(call);
    }
}
