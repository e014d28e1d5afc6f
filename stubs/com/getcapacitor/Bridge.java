/*
 * Stand-in for the Capacitor runtime (see README): joins the activity's plugins to the web layer.
 * There is no WebView here; the web layer's calls and listeners come in through call() and
 * addListener(), by plugin name and method name, as the JavaScript side would send them.
 */
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Bridge {

    private static final int FIRST_REQUEST_CODE = 9000;

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> classes) {
        for (Class<? extends Plugin> type : classes) {
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.activity = activity;
                plugin.requestCode = FIRST_REQUEST_CODE + plugins.size();
                plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + type.getName(), e);
            }
        }
        plugins.values().forEach(Plugin::load);
    }

    Collection<Plugin> plugins() {
        return plugins.values();
    }

    /** Runs a @PluginMethod with options given as JSON; the resolve or reject reaches reply. */
    public void call(String pluginName, String methodName, String options, PluginCall.Reply reply)
            throws JSONException {
        PluginCall call = new PluginCall(new JSObject(options), reply);
        Plugin plugin = plugins.get(pluginName);
        try {
            if (plugin == null) throw new ClassNotFoundException(pluginName);
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause().getMessage()));
        } catch (ReflectiveOperationException e) {
            call.reject("not implemented");
        }
    }

    public void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
        plugins.get(pluginName).addListener(eventName, listener);
    }

    void permissionsAnswered(int requestCode, int[] grantResults) {
        for (Plugin plugin : plugins.values()) {
            if (plugin.requestCode == requestCode) plugin.permissionsAnswered(grantResults);
        }
    }
}
