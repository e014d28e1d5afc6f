/*
 * A test harness that launches a BridgeActivity under Robolectric and talks to its bridge as the
 * JavaScript side would: calls by plugin and method name, event listeners, and answers to
 * permission dialogs. call() idles the main looper, so work the plugin posts there finishes before
 * the reply is read.
 */
package com.dorriria.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Plays Android starting an activity, and the web layer calling its plugins through the bridge. */
class WebLayer {

    /** One call's answer: ok is null until the plugin resolves or rejects it. */
    static class Reply {
        Boolean ok;
        JSObject data;

        @Override
        public String toString() {
            return (Boolean.TRUE.equals(ok) ? "resolved " : "rejected ") + data;
        }
    }

    final ActivityController<? extends BridgeActivity> android;
    final BridgeActivity activity;

    WebLayer(Class<? extends BridgeActivity> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so the bridge and its
        // plugins exist before any call.
        android = Robolectric.buildActivity(type, intent).setup();
        activity = android.get();
    }

    Reply call(String plugin, String method, String options) throws JSONException {
        Reply reply = new Reply();
        // The callback may run later, after answer(), which is why Reply is filled in place rather
        // than returned.
        activity.getBridge().call(plugin, method, options, (ok, data) -> {
            reply.ok = ok;
            reply.data = data;
        });
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    List<JSObject> listen(String plugin, String event) {
        List<JSObject> heard = new ArrayList<>();
        // The returned list is live: events that arrive later are appended to it.
        activity.getBridge().addListener(plugin, event, heard::add);
        return heard;
    }

    /** Plays the user answering the permission dialog, and Android handing the answer back. */
    void answer(boolean grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Granting in the shadow application makes later permission checks report granted as well,
        // not just this answer.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Dispatching under the who string that Activity uses for permission requests routes the
        // answer to onRequestPermissionsResult, which BridgeActivity passes on by request code.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                asked.requestCode, Activity.RESULT_OK, answer);
    }
}
