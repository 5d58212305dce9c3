/*
 * Stand-in for the hybrid bridge library's bridge. It owns the WebView (field k) and the web view
 * listeners (field A), which its WebViewClient tells of renderer death. It creates each registered
 * plugin, hands it the activity and loads it, and carries the page's calls to a plugin method by
 * the plugin's d0.b_2 name and the J_2 method's name.
 */
package com.getcapacitor;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class f_2 {

    public final WebView k;
    public final List<N_2> A = new ArrayList<>();
    private final Map<String, E_2> plugins = new LinkedHashMap<>();

    f_2(g activity, List<Class<? extends E_2>> pluginClasses) {
        k = new WebView(activity);
        k.setWebViewClient(new WebViewClient() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                boolean handled = false;
                for (N_2 listener : A) {
                    handled |= listener.onRenderProcessGone(view, detail);
                }
                return handled;
            }
        });
        for (Class<? extends E_2> pluginClass : pluginClasses) {
            E_2 plugin;
            try {
                plugin = pluginClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), e);
            }
            plugin.activity = activity;
            plugins.put(pluginClass.getAnnotation(d0.b_2.class).name(), plugin);
            plugin.load();
        }
    }

    /** The names of the loaded plugins, in the order they were registered. */
    public List<String> pluginNames() {
        return new ArrayList<>(plugins.keySet());
    }

    /**
     * Makes a call as the page makes it: the plugin's method runs with the call's data, and the
     * returned call holds what the method resolved or rejected.
     */
    public F_2 call(String pluginName, String methodName, JSONObject data) {
        F_2 call = new F_2(data);
        E_2 plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.g("\"" + pluginName + "\" plugin is not implemented on android", "UNIMPLEMENTED", null);
            return call;
        }
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(J_2.class)) {
                try {
                    method.invoke(plugin, call);
                } catch (InvocationTargetException e) {
                    call.g(String.valueOf(e.getCause().getMessage()), null, (Exception) e.getCause());
                } catch (IllegalAccessException e) {
                    call.g(e.getMessage(), null, e);
                }
                return call;
            }
        }
        call.g("No method " + methodName + " found for plugin " + pluginName, "UNIMPLEMENTED", null);
        return call;
    }

    void destroy() {
        for (E_2 plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
    }
}
