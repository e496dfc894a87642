// Stand-in for Capacitor's BridgeActivity (Capacitor's Android library does not build here): it
// plays the bridge's part alone, with no web view. On create it makes and loads each registered
// plugin, on destroy it tells them; the page calls plugin methods by name and listens for events.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, List<Consumer<JSObject>>> listeners = new LinkedHashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
        super.onDestroy();
    }

    public Plugin getPlugin(String pluginName) {
        return plugins.get(pluginName);
    }

    /** The page's call: runs the plugin's @PluginMethod with the options; the outcome goes to callback. */
    public void call(String pluginName, String methodName, JSObject options, PluginCall.Callback callback)
            throws ReflectiveOperationException {
        Plugin plugin = plugins.get(pluginName);
        java.lang.reflect.Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
        if (!method.isAnnotationPresent(PluginMethod.class)) {
            throw new NoSuchMethodException(pluginName + "." + methodName + " is no @PluginMethod");
        }
        method.invoke(plugin, new PluginCall(options, callback));
    }

    public void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(pluginName + "." + eventName, k -> new ArrayList<>())
                .add(listener);
    }

    void notifyListeners(Plugin plugin, String eventName, JSObject data) {
        String name = plugin.getClass().getAnnotation(CapacitorPlugin.class).name();
        for (Consumer<JSObject> listener : listeners.getOrDefault(name + "." + eventName, List.of())) {
            listener.accept(data);
        }
    }
}
