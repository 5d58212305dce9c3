/*
 * Stand-in for the hybrid bridge library's plugin base class. The bridge hands it the activity and
 * calls load() and handleOnDestroy(). A page registers for an event by calling addListener with an
 * eventName; notifyListeners resolves each such kept call with the event's data, and hasListeners
 * tells whether any is kept.
 */
package com.getcapacitor;

import android.content.Context;

import f.k_2;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class E_2 {

    k_2 activity;
    private final Map<String, List<F_2>> listeners = new ConcurrentHashMap<>();

    public Context getContext() {
        return activity;
    }

    public k_2 getActivity() {
        return activity;
    }

    public void load() {
    }

    public void handleOnDestroy() {
    }

    public void notifyListeners(String eventName, x_2 data) {
        List<F_2> calls = listeners.get(eventName);
        if (calls != null) {
            for (F_2 call : calls) {
                call.i(data);
            }
        }
    }

    protected boolean hasListeners(String eventName) {
        List<F_2> calls = listeners.get(eventName);
        return calls != null && !calls.isEmpty();
    }

    @J_2
    public void addListener(F_2 call) {
        listeners.computeIfAbsent(call.f("eventName", ""), name -> new CopyOnWriteArrayList<>()).add(call);
    }
}
