/*
 * Stand-in for the hybrid bridge library's activity, the host that MainActivity extends. It keeps
 * the plugin classes registered before onCreate, builds the bridge with its WebView as the content
 * view, and hands the activity's destruction on to the bridge's plugins.
 */
package com.getcapacitor;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends AppCompatActivity {

    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        initialPlugins.add(pluginClass);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this, initialPlugins);
        setContentView(bridge.getWebView());
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    public void onDestroy() {
        if (bridge != null) {
            bridge.destroy();
        }
        super.onDestroy();
    }
}
