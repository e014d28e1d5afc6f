/*
 * Runs Android's SpeechRecognizer for the web layer, one session at a time, and streams its
 * progress as "vf" events. start() obtains the microphone permission and passes on to begin(). On
 * the UI thread, begin() tears down any earlier session and sends its "end", sets current to the
 * new id and starts listening with a Listener bound to that id. The Listener reports ready,
 * speech, partial, result and error events. Its finish() clears the shared recognizer and current
 * only while its id is still current. stop() asks for a final result, while abort(),
 * handleOnPause() and handleOnDestroy() tear the session down through close().
 */
package com.dorriria.app;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

/**
 * DorriRia's own speech-to-text plugin.
 *
 * Each listening session is tagged with the id the web layer passes in, and everything about it is
 * reported back as "vf" events carrying that id, ending with exactly one "end".
 */
@CapacitorPlugin(
        name = "VfSpeech",
        permissions = {
                @Permission(strings = { Manifest.permission.RECORD_AUDIO }, alias = "microphone")
        }
)
public class VfSpeechPlugin extends Plugin {

    // Only one recognizer exists at a time. It is created in begin() and nulled by close() or
    // Listener.finish().
    private SpeechRecognizer recognizer;

    // Id of the session currently running, or -1. Every callback carries the id of the session it
    // belongs to so that a result arriving after stop() can never be mistaken for the next one.
    private int current = -1;

    /** Take the user to this app's own settings page, where a denied microphone can be switched back on. */
    @PluginMethod
    public void openSettings(PluginCall call) {
        try {
            // The package: URI opens this app's details page. FLAG_ACTIVITY_NEW_TASK is needed
            // because the activity is started from a Context rather than an Activity.
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getContext().getPackageName(), null));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("no settings screen");
        }
    }

    @PluginMethod
    public void available(PluginCall call) {
        JSObject r = new JSObject();
        // Only reports whether a recognition service exists; it neither checks permission nor
        // starts anything.
        r.put("available", SpeechRecognizer.isRecognitionAvailable(getContext()));
        call.resolve(r);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Ask for the microphone on first use.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            // The same call carries on through micAnswered(), so its id, lang and maxResults are
            // still available there.
            requestPermissionForAlias("microphone", call, "micAnswered");
            return;
        }
        begin(call);
    }

    @PermissionCallback
    private void micAnswered(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            begin(call);
        } else {
            // 9 is ERROR_INSUFFICIENT_PERMISSIONS, reported as an event rather than a rejection.
            int id = call.getInt("id", 0);
            send("error", id, null, null, SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
            send("end", id, null, null, 0);
            // The call is resolved, not rejected: the refusal travels as events carrying the
            // session id.
            call.resolve();
        }
    }

    /**
     * Listen. Whatever goes wrong from here on goes back as an EVENT together with this session's id,
     * not as a rejection: once a session is live there is only ever one way to report on it.
     */
    private void begin(PluginCall call) {
        final int id = call.getInt("id", 0);
        final String lang = call.getString("lang", "en-IN");
        // Clamped to 1–5: maxResults 9 becomes 5, and 0 becomes 1.
        final int maxResults = Math.max(1, Math.min(5, call.getInt("maxResults", 1)));

        // SpeechRecognizer is created and driven from the main thread, so all the work happens in
        // this runnable, and the call resolves only from inside it.
        getActivity().runOnUiThread(() -> {
            // Closing first drops any earlier session, which still gets its "end". Setting current
            // to the new id then makes the earlier Listener's mine() false, so its late callbacks
            // are ignored.
            int earlier = current;
            close();
            if (earlier >= 0) send("end", earlier, null, null, 0);
            current = id;

            if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
                // A missing recognition service is reported with code -1, followed by the
                // session's "end".
                send("error", id, null, null, -1);
                send("end", id, null, null, 0);
                current = -1;
                call.resolve();
                return;
            }

            try {
                recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
                recognizer.setRecognitionListener(new Listener(id));

                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
                intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxResults);
                intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
                // How long a silence must last before the recognizer treats the answer as complete.
                intent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 2500L);
                // Both silence extras are passed as long values in milliseconds, 2500 for complete
                // and 2000 for possibly complete.
                intent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 2000L);

                recognizer.startListening(intent);
            } catch (Exception e) {
                // Creating or starting the recognizer failed: release it and report it as an
                // ordinary miss.
                close();
                send("error", id, null, null, SpeechRecognizer.ERROR_CLIENT);
                send("end", id, null, null, 0);
            }

            call.resolve();
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (recognizer != null) {
                // stopListening() only ends capture. The result or error still arrives through the
                // Listener, which then sends "end".
                try { recognizer.stopListening(); } catch (Exception ignored) {}
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void abort(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // current is read before close() resets it to -1.
            int id = current;
            close();
            // Every session ends with exactly one "end", including after an abort.
            if (id >= 0) send("end", id, null, null, 0);
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Releases the recognizer when the plugin is destroyed; no event is sent here.
        close();
    }

    @Override
    protected void handleOnPause() {
        // Going to the background tears a running session down and reports it, so the web layer
        // still gets its "end".
        if (recognizer != null) {
            // current is captured before close() clears it, so the events below still name the
            // session that was torn down.
            int id = current;
            close();
            if (id >= 0) {
                // The teardown is reported as ERROR_CLIENT before the end event.
                send("error", id, null, null, SpeechRecognizer.ERROR_CLIENT);
                send("end", id, null, null, 0);
            }
        }
    }

    private void close() {
        if (recognizer != null) {
            // Each step is guarded on its own, so a failure in cancel() still lets destroy() run
            // and recognizer be nulled.
            try { recognizer.cancel(); } catch (Exception ignored) {}
            try { recognizer.destroy(); } catch (Exception ignored) {}
            recognizer = null;
        }
        // Resetting current even when there is no recognizer makes mine() false for every existing
        // Listener.
        current = -1;
    }

    /** Sends one "vf" event to the web layer. */
    private void send(String type, int id, ArrayList<String> matches, float[] scores, int error) {
        JSObject data = new JSObject();
        data.put("type", type);
        // Every event carries the session id, so the web layer can drop events from an earlier
        // session.
        data.put("id", id);
        if (matches != null) {
            JSArray arr = new JSArray();
            for (String m : matches) arr.put(m);
            data.put("matches", arr);
        }
        if (scores != null) {
            JSArray arr = new JSArray();
            for (float s : scores) {
                // A NaN cannot be put through a JSONArray.
                try { arr.put(s); } catch (Exception ignored) {}
            }
            data.put("scores", arr);
        }
        // code is attached only to error events; other types ignore the error argument.
        if ("error".equals(type)) data.put("code", error);
        notifyListeners("vf", data);
    }

    /** One listener per session, tied to that session's id. */
    private class Listener implements RecognitionListener {

        /**
         * Fixed when the session starts and compared with current to tell whether this Listener
         * still owns the session.
         */
        private final int id;
        /**
         * Set by finish(), so this Listener never sends a second "end".
         */
        private boolean ended = false;

        Listener(int id) { this.id = id; }

        /**
         * A callback counts only while this Listener has not finished and its id is still the
         * running session.
         */
        private boolean mine() {
            // The `ended` guard makes any callback after finish() a no-op.
            return !ended && id == current;
        }

        private void finish() {
            ended = true;
            // A stale Listener must not destroy the recognizer or clear current for a newer
            // session, but it still sends its own "end".
            if (id == current) {
                if (recognizer != null) {
                    try { recognizer.destroy(); } catch (Exception ignored) {}
                    recognizer = null;
                }
                current = -1;
            }
            send("end", id, null, null, 0);
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            if (mine()) send("ready", id, null, null, 0);
        }

        @Override
        public void onBeginningOfSpeech() {
            if (mine()) send("speech", id, null, null, 0);
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            // Not reported.
        }

        @Override
        public void onBufferReceived(byte[] buffer) {}

        @Override
        public void onEndOfSpeech() {
            // Not treated as the end: a session ends on its results or an error.
        }

        @Override
        public void onPartialResults(Bundle partial) {
            // Partials pass only while the session belongs to this Listener, and none of these
            // checks end the session.
            if (!mine() || partial == null) return;
            ArrayList<String> m = partial.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (m == null || m.isEmpty() || m.get(0) == null) return;
            String top = m.get(0);
            // Empty partials are not passed on.
            if (top.trim().isEmpty()) return;
            // All alternatives are sent, not only the top one.
            send("partial", id, m, null, 0);
        }

        @Override
        public void onResults(Bundle results) {
            if (!mine()) return;
            ArrayList<String> m = results == null ? null :
                    results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            float[] scores = results == null ? null :
                    results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);

            // A null bundle, an empty list, a null first entry or a blank top match all count as
            // no match.
            if (m == null || m.isEmpty() || m.get(0) == null || m.get(0).trim().isEmpty()) {
                // A result with nothing usable in it is reported as a miss, not as an empty result.
                send("error", id, null, null, SpeechRecognizer.ERROR_NO_MATCH);
                finish();
                return;
            }

            // Scores are null when the recognizer gives none, and send() then omits them.
            send("result", id, m, scores, 0);
            finish();
        }

        @Override
        public void onError(int error) {
            if (!mine()) return;
            // The recognizer's own error code is passed through unchanged, before the end event
            // that finish() sends.
            send("error", id, null, null, error);
            finish();
        }

        @Override
        public void onEvent(int eventType, Bundle params) {}
    }
}
