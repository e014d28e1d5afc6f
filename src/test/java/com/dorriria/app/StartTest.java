/*
 * Launches MainActivity as Android would and calls one method of each plugin by name, showing that
 * all three are registered and reachable through the bridge.
 */
package com.dorriria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherActivityServesAllThreePluginsByName() throws Exception {
        WebLayer web = new WebLayer(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals("prompt", web.call("VfRemind", "checkPermissions", "{}").data.getString("display"));
        assertEquals(0, web.call("VfShare", "getShared", "{}").data.length());
        // Only the key's presence is checked, since availability depends on the device.
        assertTrue(web.call("VfSpeech", "available", "{}").data.has("available"));
    }
}
