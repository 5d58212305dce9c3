/*
 * Stand-in for the hybrid bridge library's bridge. It owns the WebView and the web view listeners,
 * which its WebViewClient tells of renderer death. It creates each registered
 * plugin, hands it the activity and loads it, and carries the page's calls to a plugin method by
 * the plugin's CapacitorPlugin name and the PluginMethod method's name.
 */
package com.getcapacitor;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Bridge {

    private final WebView webView;
    private final List<WebViewListener> webViewListeners = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(BridgeActivity activity, List<Class<? extends Plugin>> pluginClasses) {
        webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                boolean handled = false;
                for (WebViewListener listener : webViewListeners) {
                    handled |= listener.onRenderProcessGone(view, detail);
                }
                return handled;
            }
        });
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            Plugin plugin;
            try {
                plugin = pluginClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), e);
            }
            plugin.activity = activity;
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            plugin.load();
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public void addWebViewListener(WebViewListener webViewListener) {
        webViewListeners.add(webViewListener);
    }

    /** The names of the loaded plugins, in the order they were registered. */
    public List<String> pluginNames() {
        return new ArrayList<>(plugins.keySet());
    }

    /**
     * Makes a call as the page makes it: the plugin's method runs with the call's data, and the
     * returned call holds what the method resolved or rejected.
     */
    public PluginCall call(String pluginName, String methodName, JSONObject data) {
        PluginCall call = new PluginCall(data);
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("\"" + pluginName + "\" plugin is not implemented on android", "UNIMPLEMENTED", null);
            return call;
        }
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                try {
                    method.invoke(plugin, call);
                } catch (InvocationTargetException e) {
                    call.reject(String.valueOf(e.getCause().getMessage()), null, (Exception) e.getCause());
                } catch (IllegalAccessException e) {
                    call.reject(e.getMessage(), null, e);
                }
                return call;
            }
        }
        call.reject("No method " + methodName + " found for plugin " + pluginName, "UNIMPLEMENTED", null);
        return call;
    }

    void destroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
    }
}
