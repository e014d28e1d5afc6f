/*
 * Checks how the share plugin hands text from other apps to the web layer and sends text back out.
 * Each case launches an activity with a crafted intent through WebLayer. It then inspects what
 * getShared, the 'shared' event or the shadow activity reports. The audio test swaps in a shadow
 * that captures the written samples.
 */
package com.dorriria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Vibrator;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * What another app sends when it shares plain text.
     */
    private static Intent send(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    /**
     * What a selection toolbar sends through PROCESS_TEXT; readOnly marks the selected text as not
     * editable.
     */
    private static Intent selection(String text, boolean readOnly) {
        return new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, text)
                .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, readOnly);
    }

    /**
     * Launches a fresh activity for each case, so each launch rule is seen with no earlier
     * handover.
     */
    private static JSObject shared(Class<? extends MainActivity> type, Intent intent) throws Exception {
        return new WebLayer(type, intent).call("VfShare", "getShared", "{}").data;
    }

    @Test
    public void sharedTextAtLaunchIsHandedOverOnce() throws Exception {
        // The spaces and the newline around the text are trimmed off; the route extra is passed
        // along.
        WebLayer web = new WebLayer(MainActivity.class, send("  Hello there \n").putExtra("vf_route", "#/notes"));
        JSObject first = web.call("VfShare", "getShared", "{}").data;
        assertEquals("Hello there", first.getString("text"));
        assertEquals("#/notes", first.getString("route"));
        assertFalse(first.has("canReplace"));
        // A second read gets an empty object, so the launch text is delivered only once.
        assertEquals(0, web.call("VfShare", "getShared", "{}").data.length());
    }

    @Test
    public void launchRulesCapTextRefuseRoutesAndForceTheMiniView() throws Exception {
        // 5000 characters are cut to 2000.
        assertEquals(2000, shared(MainActivity.class, send("x".repeat(5000))).getString("text").length());
        // A route that does not start with '#/' is dropped, and so is a '#/' route 40 characters
        // long, while '#/notes' passes.
        assertFalse(shared(MainActivity.class, new Intent().putExtra("vf_route", "http://evil")).has("route"));
        assertFalse(shared(MainActivity.class, new Intent().putExtra("vf_route", "#/" + "a".repeat(38))).has("route"));

        // Only an editable selection opened in ProcessTextActivity gets canReplace, and its route
        // is forced to '#/mini'. BubbleActivity forces the same route over the one in its intent.
        JSObject editable = shared(ProcessTextActivity.class, selection("pick", false));
        assertEquals("pick", editable.getString("text"));
        assertEquals("#/mini", editable.getString("route"));
        assertTrue(editable.getBoolean("canReplace"));
        assertFalse(shared(ProcessTextActivity.class, selection("pick", true)).has("canReplace"));
        assertFalse(shared(MainActivity.class, selection("pick", false)).has("canReplace"));
        assertEquals("#/mini", shared(BubbleActivity.class, new Intent().putExtra("vf_route", "#/notes")).getString("route"));
    }

    @Test
    public void shareWhileRunningWaitsForTheListener() throws Exception {
        WebLayer web = new WebLayer(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // The share arrives through onNewIntent before anyone listens; the listener registered
        // afterwards still gets it, once.
        web.android.newIntent(send("later"));
        List<JSObject> heard = web.listen("VfShare", "shared");
        assertEquals(1, heard.size());
        assertEquals("later", heard.get(0).getString("text"));
        // A plain launch intent carries no text and adds no event.
        web.android.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(1, heard.size());
    }

    @Test
    public void replaceTextHandsTheEditBackOnlyToTheSelectionsApp() throws Exception {
        WebLayer web = new WebLayer(ProcessTextActivity.class, selection("teh", false));
        // Blank text is refused with 'cannot', even where replacing is allowed.
        assertEquals("cannot", web.call("VfShare", "replaceText", "{text: '  '}").data.getString("message"));
        assertTrue(web.call("VfShare", "replaceText", "{text: 'the'}").ok);
        // The edit goes back as the activity's result under EXTRA_PROCESS_TEXT, and the activity
        // finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(web.activity).getResultCode());
        assertEquals("the", shadowOf(web.activity).getResultIntent().getStringExtra(Intent.EXTRA_PROCESS_TEXT));
        assertTrue(web.activity.isFinishing());

        // The same selection opened in MainActivity cannot be replaced.
        WebLayer main = new WebLayer(MainActivity.class, selection("teh", false));
        assertFalse(main.call("VfShare", "replaceText", "{text: 'the'}").ok);
    }

    @Test
    public void shareTextOpensTheChooserAndRefusesBlankText() throws Exception {
        WebLayer web = new WebLayer(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals("empty", web.call("VfShare", "shareText", "{text: ' '}").data.getString("message"));
        assertTrue(web.call("VfShare", "shareText", "{text: 'read this'}").ok);
        Intent chooser = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The text is wrapped in the chooser's EXTRA_INTENT as a plain-text ACTION_SEND.
        Intent out = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, out.getAction());
        assertEquals("text/plain", out.getType());
        assertEquals("read this", out.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void buzzVibratesForTheClampedTime() throws Exception {
        WebLayer web = new WebLayer(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        Vibrator vibrator = web.activity.getSystemService(Vibrator.class);
        // Gives the shadow device a vibrator before buzzing.
        shadowOf(vibrator).setHasVibrator(true);
        JSObject report = web.call("VfShare", "buzz", "{ms: 1000}").data;
        assertEquals("normal", report.getString("ringer"));
        assertTrue(report.getBoolean("ok"));
        // A request for 1000 ms comes out as 400 ms, and one for 0 ms as 10 ms.
        assertEquals(400, shadowOf(vibrator).getMilliseconds());
        web.call("VfShare", "buzz", "{ms: 0}");
        assertEquals(10, shadowOf(vibrator).getMilliseconds());
    }

    /** Stands in for the audio device, which Robolectric's AudioTrack lacks for 16-bit static clips. */
    @Implements(AudioTrack.class)
    public static class AudioDevice extends ShadowAudioTrack {
        /**
         * Samples of the last write, kept static so the test can read them after the plugin's
         * AudioTrack is done.
         */
        static short[] clip;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Copies only the written range and reports all of it as written.
            clip = Arrays.copyOfRange(data, offset, offset + size);
            return size;
        }
    }

    @Test
    @Config(shadows = AudioDevice.class)
    public void beepReportsTheAudioStateAndPlaysBothTones() throws Exception {
        WebLayer web = new WebLayer(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        JSObject report = web.call("VfShare", "beep", "{usage: 'media'}").data;
        assertEquals("normal", report.getString("mode"));
        assertFalse(report.getBoolean("speaker"));
        assertEquals("none", report.getString("route"));
        assertTrue(report.getString("mediaVol").matches("\\d+/15"));
        assertTrue(report.getBoolean("ok"));
        // Sound at samples 2000 and 8000, with silence at 6000, shows two tones separated by a gap
        // within one clip.
        assertEquals(12348, AudioDevice.clip.length);
        assertEquals(0, AudioDevice.clip[6000]);
        assertTrue(AudioDevice.clip[2000] != 0 && AudioDevice.clip[8000] != 0);
    }
}
