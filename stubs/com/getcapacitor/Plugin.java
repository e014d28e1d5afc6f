/*
 * Stand-in for the Capacitor runtime (see README): the base of a native plugin. The bridge creates
 * it, hands it the activity and calls load(); lifecycle hooks, events for the web layer and
 * permission requests go through here.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class Plugin {

    Activity activity;
    int requestCode;

    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();
    private final Map<String, List<JSObject>> retained = new HashMap<>();
    // Aliases the user refused, which makes them DENIED rather than PROMPT.
    private final Set<String> refused = new HashSet<>();
    private PluginCall waitingCall;
    private String waitingAlias;
    private String waitingCallback;

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void load() {
    }

    protected void handleOnNewIntent(Intent intent) {
    }

    protected void handleOnPause() {
    }

    protected void handleOnDestroy() {
    }

    public void checkPermissions(PluginCall call) {
        call.reject("not implemented");
    }

    /**
     * This is also rejected here, unlike Capacitor, whose base requestPermissions asks Android for
     * the declared permissions and resolves with each alias's resulting state.
     */
    public void requestPermissions(PluginCall call) {
        call.reject("not implemented");
    }

    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    /** With retain, an event that no listener hears yet is kept for the first one added. */
    protected void notifyListeners(String eventName, JSObject data, boolean retain) {
        List<Consumer<JSObject>> heard = listeners.get(eventName);
        if (heard == null) {
            if (retain) retained.computeIfAbsent(eventName, k -> new ArrayList<>()).add(data);
            return;
        }
        for (Consumer<JSObject> listener : heard) listener.accept(data);
    }

    void addListener(String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
        List<JSObject> kept = retained.remove(eventName);
        if (kept != null) kept.forEach(listener);
    }

    private String[] permissions(String alias) {
        for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (p.alias().equals(alias)) return p.strings();
        }
        return new String[0];
    }

    public PermissionState getPermissionState(String alias) {
        for (String permission : permissions(alias)) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return refused.contains(alias) ? PermissionState.DENIED : PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    /** Asks Android for the alias's permissions; the answer goes to the named @PermissionCallback method. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        waitingCall = call;
        waitingAlias = alias;
        waitingCallback = callbackName;
        activity.requestPermissions(permissions(alias), requestCode);
    }

    void permissionsAnswered(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) refused.add(waitingAlias);
        }
        PluginCall call = waitingCall;
        waitingCall = null;
        try {
            Method callback = getClass().getDeclaredMethod(waitingCallback, PluginCall.class);
            callback.setAccessible(true);
            callback.invoke(this, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause().getMessage()));
        } catch (ReflectiveOperationException e) {
            call.reject("no permission callback " + waitingCallback);
        }
    }
}
