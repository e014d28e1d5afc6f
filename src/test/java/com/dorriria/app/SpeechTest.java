/*
 * Runs speech sessions through the speech plugin against Robolectric's shadow recogniser and
 * checks the events it streams on 'vf'. Every event carries its session's id. Each session must
 * end with exactly one 'end' event, whether it hears something, fails or is stopped. Callbacks are
 * fired by hand on the shadow recogniser, so the test decides their order.
 */
package com.dorriria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    private WebLayer web;
    private List<JSObject> events;

    @Before
    public void launch() {
        web = new WebLayer(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // Listening from launch means no event of any session is missed.
        events = web.listen("VfSpeech", "vf");
    }

    /**
     * Registers a service answering the RecognitionService interface, so the device appears to
     * have a recogniser; without this call, none is found.
     */
    private void installRecogniser() {
        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Service");
        shadowOf(web.activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(web.activity.getPackageManager())
                .addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /**
     * Grants the permission dialog that start opens; once it is granted, later starts in the same
     * test need no answer.
     */
    private WebLayer.Reply startGranted(String options) throws Exception {
        WebLayer.Reply reply = web.call("VfSpeech", "start", options);
        web.answer(true);
        return reply;
    }

    /**
     * Results in the bundle form SpeechRecognizer delivers for partial and final results.
     */
    private static Bundle said(String... matches) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(matches)));
        return b;
    }

    /** The events heard so far as "type:id" or "type:id:code", and forgets them. */
    private String heard() throws Exception {
        StringBuilder out = new StringBuilder();
        for (JSObject e : events) {
            out.append(e.getString("type")).append(':').append(e.getInt("id"));
            if (e.has("code")) out.append(':').append(e.getInt("code"));
            out.append(' ');
        }
        events.clear();
        return out.toString().trim();
    }

    /**
     * Always the most recently created recogniser, so a test keeps its own handle on an earlier
     * session.
     */
    private ShadowSpeechRecognizer recogniser() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void availableFollowsTheDevicesRecognitionService() throws Exception {
        assertFalse(web.call("VfSpeech", "available", "{}").data.getBoolean("available"));
        installRecogniser();
        assertTrue(web.call("VfSpeech", "available", "{}").data.getBoolean("available"));
    }

    @Test
    public void sessionStreamsReadyPartialResultAndOneEnd() throws Exception {
        installRecogniser();
        assertTrue(startGranted("{id: 3, lang: 'de-DE', maxResults: 9}").ok);
        Intent asked = recogniser().getLastRecognizerIntent();
        assertEquals("de-DE", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // maxResults 9 reaches the recogniser as 5.
        assertEquals(5, asked.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));

        recogniser().triggerOnReadyForSpeech(new Bundle());
        // The blank partial yields no event, so events.get(1) is the second partial and
        // events.get(2) the final result.
        recogniser().triggerOnPartialResults(said(" "));
        recogniser().triggerOnPartialResults(said("hal", "hall"));
        Bundle result = said("hallo", "hello");
        result.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] { 0.9f, 0.5f });
        ShadowSpeechRecognizer session = recogniser();
        session.triggerOnResults(result);
        // An error after the result adds nothing, because the session has already ended once.
        session.triggerOnError(SpeechRecognizer.ERROR_CLIENT);

        JSObject partial = events.get(1);
        assertEquals("hall", partial.getJSONArray("matches").getString(1));
        JSObject done = events.get(2);
        assertEquals("hallo", done.getJSONArray("matches").getString(0));
        assertEquals(0.5, done.getJSONArray("scores").getDouble(1), 1e-6);
        assertEquals("ready:3 partial:3 result:3 end:3", heard());
        assertTrue(session.isDestroyed());
    }

    @Test
    public void sessionsThatCannotRunOrHearNothingStillEndOnce() throws Exception {
        WebLayer.Reply refused = web.call("VfSpeech", "start", "{id: 1}");
        web.answer(false);
        // Refusing the permission still resolves start; the failure comes as an event with code 9,
        // SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS.
        assertTrue(refused.ok);
        assertEquals("error:1:9 end:1", heard());

        startGranted("{id: 2}");
        // With the permission granted but no recogniser installed, the error code is -1.
        assertEquals("error:2:-1 end:2", heard());

        installRecogniser();
        web.call("VfSpeech", "start", "{id: 4, maxResults: 0}");
        // maxResults 0 is raised to 1.
        assertEquals(1, recogniser().getLastRecognizerIntent().getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        recogniser().triggerOnResults(said("  "));
        // A blank final result counts as hearing nothing: code 7, SpeechRecognizer.ERROR_NO_MATCH.
        assertEquals("error:4:7 end:4", heard());
    }

    @Test
    public void aNewSessionEndsTheEarlierOneAndIgnoresItsLateCallbacks() throws Exception {
        installRecogniser();
        startGranted("{id: 1}");
        ShadowSpeechRecognizer earlier = recogniser();
        web.call("VfSpeech", "start", "{id: 2}");
        // Starting session 2 ends session 1 at once, and session 1's late result is dropped.
        earlier.triggerOnResults(said("late"));
        recogniser().triggerOnResults(said("now"));
        assertEquals("end:1 result:2 end:2", heard());
    }

    @Test
    public void stopAbortPauseAndDestroyEndTheSession() throws Exception {
        installRecogniser();
        startGranted("{id: 1}");
        web.call("VfSpeech", "stop", "{}");
        recogniser().triggerOnResults(said("still here"));
        // stop waits for the final result and ends after it, while abort ends at once and destroys
        // the recogniser.
        assertEquals("result:1 end:1", heard());

        web.call("VfSpeech", "start", "{id: 2}");
        web.call("VfSpeech", "abort", "{}");
        assertEquals("end:2", heard());
        assertTrue(recogniser().isDestroyed());

        web.call("VfSpeech", "start", "{id: 3}");
        web.android.pause();
        // Pausing the activity fails the session with code 5, SpeechRecognizer.ERROR_CLIENT.
        assertEquals("error:3:5 end:3", heard());

        // Brings the activity back to the resumed state before the next start.
        web.android.resume();
        web.call("VfSpeech", "start", "{id: 4}");
        web.android.destroy();
        // Destroying the activity releases the live recogniser.
        assertTrue(recogniser().isDestroyed());
    }

    @Test
    public void openSettingsShowsThisAppsDetails() throws Exception {
        assertTrue(web.call("VfSpeech", "openSettings", "{}").ok);
        Intent opened = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        // The settings screen opened is this package's app details page.
        assertEquals("package:com.dorriria.app", opened.getDataString());
    }
}
