/*
 * Stand-in for the Capacitor runtime (see README): the activity that hosts the web layer. Plugins
 * registered before onCreate() are created by the bridge it makes there, and its lifecycle and
 * permission answers are forwarded to them.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
    protected Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this, initialPlugins);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        bridge.plugins().forEach(p -> p.handleOnNewIntent(intent));
    }

    @Override
    protected void onPause() {
        super.onPause();
        bridge.plugins().forEach(Plugin::handleOnPause);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bridge.plugins().forEach(Plugin::handleOnDestroy);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        bridge.permissionsAnswered(requestCode, grantResults);
    }
}
