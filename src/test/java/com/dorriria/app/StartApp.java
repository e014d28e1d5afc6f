package com.dorriria.app;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, with some text shared to it, then plays the web layer and
 * prints what each plugin call answers. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Practise the long vowels today");
        WebLayer web = new WebLayer(MainActivity.class, share);
        long tomorrow = System.currentTimeMillis() + 24 * 3600 * 1000L;
        System.out.println("VfShare.getShared: " + web.call("VfShare", "getShared", "{}"));
        System.out.println("VfRemind.schedule: " + web.call("VfRemind", "schedule",
                "{notifications: [{id: 1, title: 'Morning practice', body: 'Five minutes of vowels', at: "
                        + tomorrow + "}, {id: 2, title: 'Evening practice', body: 'Read one page aloud', at: "
                        + (tomorrow + 10 * 3600 * 1000L) + "}]}"));
        System.out.println("VfRemind.checkPermissions: " + web.call("VfRemind", "checkPermissions", "{}"));
        System.out.println("VfSpeech.available: " + web.call("VfSpeech", "available", "{}"));
    }
}
