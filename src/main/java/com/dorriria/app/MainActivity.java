/*
 * The app's launcher activity. The bridge it inherits hosts the web layer and creates the three
 * plugins registered here, so the web layer can call them by name.
 */
package com.dorriria.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before the bridge is made in super.onCreate().
        registerPlugin(VfRemindPlugin.class);
        registerPlugin(VfSharePlugin.class);
        registerPlugin(VfSpeechPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
