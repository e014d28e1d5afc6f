/*
 * Carries text and routes between Android intents and the web layer, and offers two probing aids
 * for vibration and sound. take() pulls shared or selected text and a "vf_route" extra out of an
 * intent into the text, route and canReplace fields. handOver() turns those fields into one object
 * and clears text and route, so each item is handed over once. The launch intent is read in load()
 * and waits for getShared(), while later intents arrive through handleOnNewIntent() and are pushed
 * as "shared" events. replaceText() and shareText() send text back out, and buzz() and beep()
 * report device audio state alongside their own attempt.
 */
package com.dorriria.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * DorriRia Android share bridge.
 */
@CapacitorPlugin(name = "VfShare")
public class VfSharePlugin extends Plugin {

    /**
     * Holds trimmed text of at most 2000 characters until handOver() clears it.
     */
    private String text = null;
    // A deep-link route passed in as the "vf_route" extra, kept apart from the text.
    private String route = null;
    /** The current item came in over PROCESS_TEXT, so the host app will take an edit back. */
    private boolean canReplace = false;

    @Override
    public void load() {
        // The launch intent is parsed once here, and the result waits in the fields until the web
        // layer calls getShared().
        take(getActivity().getIntent());
    }

    /** True inside the bubble or the selection-toolbar activity. */
    private boolean inBubble() {
        // Both activity types use this plugin; this check decides the forced route in handOver().
        return getActivity() instanceof BubbleActivity ||
               getActivity() instanceof ProcessTextActivity;
    }

    private boolean take(Intent intent) {
        if (intent == null) return false;
        boolean has = false;
        // Only a text/ MIME type counts, so an image or file share never fills text.
        if (Intent.ACTION_SEND.equals(intent.getAction()) &&
            intent.getType() != null && intent.getType().startsWith("text/")) {
            CharSequence t = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            if (t != null && t.toString().trim().length() > 0) {
                text = t.toString().trim();
                // Caps long shares: after trimming, a 5000-character share keeps its first 2000
                // characters.
                if (text.length() > 2000) text = text.substring(0, 2000);
                has = true;
            }
            // Rewriting the action and removing the extra mean that a later take() on this same
            // Intent object finds nothing to deliver again.
            intent.setAction(Intent.ACTION_MAIN);
            intent.removeExtra(Intent.EXTRA_TEXT);
        }
        // "Process text" from another app's selection toolbar, the only source that can later
        // take an edit back.
        if (Intent.ACTION_PROCESS_TEXT.equals(intent.getAction())) {
            CharSequence t = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
            if (t != null && t.toString().trim().length() > 0) {
                text = t.toString().trim();
                if (text.length() > 2000) text = text.substring(0, 2000);
                boolean readOnly = intent.getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false);
                // A read-only selection cannot be replaced.
                canReplace = !readOnly;
                has = true;
            }
            // The extra is removed even when the selection was blank.
            intent.removeExtra(Intent.EXTRA_PROCESS_TEXT);
        }
        // A route passed in the intent. Anchored to '#/' so a crafted intent cannot name an
        // arbitrary URL, and length-capped.
        String r = intent.getStringExtra("vf_route");
        // "#/mini" passes. A value starting with "http" fails the prefix check, and a route of 40
        // characters or more fails the cap. A rejected route stays in the intent and leaves has
        // unchanged.
        if (r != null && r.startsWith("#/") && r.length() < 40) {
            route = r;
            intent.removeExtra("vf_route");
            has = true;
        }
        // True only when something was taken, which lets handleOnNewIntent() skip intents with
        // nothing for the web layer.
        return has;
    }

    private JSObject handOver() {
        JSObject obj = new JSObject();
        // Keys are present only when set, so an empty object means nothing is waiting.
        if (text != null) obj.put("text", text);
        if (route != null) obj.put("route", route);
        // The bubble and the selection toolbar always open the mini view.
        if (inBubble()) obj.put("route", "#/mini");
        // canReplace is offered only together with text and only in ProcessTextActivity, which
        // matches what replaceText() will accept.
        if (text != null && canReplace && getActivity() instanceof ProcessTextActivity)
            obj.put("canReplace", true);
        // Clearing here makes delivery one-shot: a second getShared() returns no text or route.
        text = null;
        route = null;
        return obj;
    }

    /** Explicit pull from the web layer, so a share that started the app is not missed. */
    @PluginMethod
    public void getShared(PluginCall call) {
        call.resolve(handOver());
    }

    /** A share arriving while we're already on screen comes through onNewIntent. */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // The third argument asks Capacitor to retain the event until a listener is registered, so
        // a share that arrives before the web layer subscribes is still delivered.
        if (take(intent)) notifyListeners("shared", handOver(), true);
    }

    /**
     * Return the edited text to whichever host app handed us the selection, then close.
     *
     * Only a ProcessTextActivity has anyone waiting for a result, so anywhere else refuse.
     */
    @PluginMethod
    public void replaceText(PluginCall call) {
        String out = call.getString("text", "");
        Activity a = getActivity();
        // A blank edit is refused as well, so the host app never receives empty text.
        if (!(a instanceof ProcessTextActivity) || out == null || out.trim().isEmpty()) {
            call.reject("cannot");
            return;
        }
        Intent r = new Intent();
        r.putExtra(Intent.EXTRA_PROCESS_TEXT, out);
        // The result has to be set before finish() for the host app to receive it.
        a.setResult(Activity.RESULT_OK, r);
        // The call is resolved first, while the activity is still alive, and only then is the
        // activity closed.
        call.resolve();
        a.finish();
    }

    /** Hand text out to another app through the system chooser. */
    @PluginMethod
    public void shareText(PluginCall call) {
        String out = call.getString("text", "");
        if (out == null || out.trim().isEmpty()) {
            call.reject("empty");
            return;
        }
        Intent s = new Intent(Intent.ACTION_SEND);
        s.setType("text/plain");
        s.putExtra(Intent.EXTRA_TEXT, out);
        try {
            Activity a = getActivity();
            // A null title gives the chooser its default heading. An exception from startActivity,
            // such as no app accepting text/plain, becomes a rejection.
            a.startActivity(Intent.createChooser(s, null));
            call.resolve();
        } catch (Exception e) {
            call.reject("no app to share with");
        }
    }

    /**
     * Probing aid: vibrate once and report the ringer mode and whether the vibration was sent.
     */
    @PluginMethod
    public void buzz(PluginCall call) {
        // Clamps the duration to 10–400 ms: the default is 60, 1000 becomes 400, and 0 becomes 10.
        int ms = Math.max(10, Math.min(call.getInt("ms", 60), 400));
        JSObject o = new JSObject();

        // What the phone is set to.
        try {
            Context ctx = getContext();
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            // -1 stands for a missing AudioManager and falls through to "unknown".
            int ring = am == null ? -1 : am.getRingerMode();
            o.put("ringer", ring == AudioManager.RINGER_MODE_SILENT ? "silent"
                         : ring == AudioManager.RINGER_MODE_VIBRATE ? "vibrate"
                         : ring == AudioManager.RINGER_MODE_NORMAL ? "normal" : "unknown");

            Vibrator vib;
            // API 31 moved vibrators behind VibratorManager; older releases get the Vibrator
            // service directly.
            if (Build.VERSION.SDK_INT >= 31) {
                VibratorManager vm = (VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                vib = vm == null ? null : vm.getDefaultVibrator();
            } else {
                vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (vib == null || !vib.hasVibrator()) {
                o.put("ok", false);
                o.put("why", "this phone has no vibration");
                call.resolve(o);
                return;
            }
            if (Build.VERSION.SDK_INT >= 26) {
                VibrationEffect eff = VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE);
                if (Build.VERSION.SDK_INT >= 33) {
                    // On API 33+ the vibration carries media usage attributes. API 26–32 sends the
                    // effect alone, and older releases send the raw duration.
                    vib.vibrate(eff, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_MEDIA));
                } else {
                    vib.vibrate(eff);
                }
            } else {
                vib.vibrate(ms);
            }
            o.put("ok", true);
            o.put("why", "sent by the app");
        } catch (Exception e) {
            o.put("ok", false);
            o.put("why", String.valueOf(e.getMessage()));
        }
        call.resolve(o);
    }

    /**
     * Maps the web layer's usage name to an AudioAttributes usage. Any other name, including the
     * default "signalling", selects USAGE_VOICE_COMMUNICATION_SIGNALLING.
     */
    private static int usageOf(String name) {
        if ("voice".equals(name)) return AudioAttributes.USAGE_VOICE_COMMUNICATION;
        if ("media".equals(name)) return AudioAttributes.USAGE_MEDIA;
        if ("sonification".equals(name)) return AudioAttributes.USAGE_ASSISTANCE_SONIFICATION;
        if ("notification".equals(name)) return AudioAttributes.USAGE_NOTIFICATION;
        return AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING;
    }

    /**
     * Turns an AudioManager.getMode() value into the label the probe reports; any value not listed
     * comes back as "mode N".
     */
    private static String modeName(int m) {
        if (m == AudioManager.MODE_NORMAL) return "normal";
        if (m == AudioManager.MODE_IN_COMMUNICATION) return "call mode (app)";
        if (m == AudioManager.MODE_IN_CALL) return "phone call";
        if (m == AudioManager.MODE_RINGTONE) return "ringing";
        return "mode " + m;
    }

    /**
     * Turns an AudioDeviceInfo type into a short label, accepting the two extra bluetooth types
     * only on API 31+. Anything else becomes "device N".
     */
    private static String deviceName(int t) {
        if (t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return "loudspeaker";
        if (t == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) return "ear speaker";
        if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
            return "wired headphones";
        if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
            return "bluetooth";
        if (Build.VERSION.SDK_INT >= 31 &&
                (t == AudioDeviceInfo.TYPE_BLE_HEADSET || t == AudioDeviceInfo.TYPE_BLE_SPEAKER))
            return "bluetooth";
        return "device " + t;
    }

    /** Two short tones with the quiet between them that tells you it was two. */
    private static short[] notes() {
        // At 44100 Hz each tone is 5733 samples and the gap is 882, so the buffer holds 5733 × 2 +
        // 882 = 12348 samples, about 0.28 s.
        final double rate = 44100;
        int tone = (int) (rate * 0.13), gap = (int) (rate * 0.02);
        short[] a = new short[tone * 2 + gap];
        double[] freq = { 880, 1320 };
        for (int f = 0; f < 2; f++) {
            // The second tone starts at 5733 + 882 = 6615. The gap between the tones stays silent
            // because a new array starts zeroed.
            int off = f * (tone + gap);
            for (int i = 0; i < tone; i++) {
                // The envelope ramps up over the first 8 ms (about 353 samples) and down over the
                // last 40 ms (1764 samples), so each tone starts and stops without a hard edge. In
                // between, the envelope is 1.
                double attack = Math.min(1.0, i / (rate * 0.008));
                double decay = Math.min(1.0, (tone - i) / (rate * 0.04));
                double env = attack * decay;
                // Peak amplitude is 0.7 of full scale, so the cast to short stays in range.
                double s = Math.sin(2 * Math.PI * freq[f] * i / rate) * env * 0.7;
                a[off + i] = (short) (s * Short.MAX_VALUE);
            }
        }
        return a;
    }

    /**
     * Probing aid: play two tones ourselves on the chosen usage and report the audio state
     * alongside whether playback started.
     */
    @PluginMethod
    public void beep(PluginCall call) {
        JSObject o = new JSObject();
        String name = call.getString("usage", "signalling");
        o.put("usage", name);
        try {
            // Audio state is gathered first, and it is simply left out when there is no
            // AudioManager.
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                o.put("mode", modeName(am.getMode()));
                o.put("speaker", am.isSpeakerphoneOn());
                // getCommunicationDevice() exists only from API 31, so older releases report no
                // route key.
                if (Build.VERSION.SDK_INT >= 31) {
                    AudioDeviceInfo cd = am.getCommunicationDevice();
                    o.put("route", cd == null ? "none" : deviceName(cd.getType()));
                }
                o.put("callVol", am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + "/" +
                    am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
                o.put("mediaVol", am.getStreamVolume(AudioManager.STREAM_MUSIC) + "/" +
                    am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            }
            final short[] pcm = notes();
            AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(usageOf(name))
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            AudioFormat fmt = new AudioFormat.Builder()
                .setSampleRate(44100)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build();
            // The buffer size is in bytes, two per 16-bit sample: 24696 bytes for 12348 samples.
            // MODE_STATIC needs the whole clip written before play().
            final AudioTrack track = new AudioTrack(aa, fmt, pcm.length * 2,
                AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE);
            track.write(pcm, 0, pcm.length);
            track.play();
            // The track is stopped and released 800 ms later on the main thread, well after the
            // roughly 280 ms clip has ended. Without release() its native resources would stay
            // held.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try { track.stop(); } catch (Exception e) {}
                    track.release();
                }
            }, 800);
            // This is read right after play(), so it tells whether playback started, not whether
            // the tones were heard.
            o.put("ok", track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
            o.put("why", "played by the app");
        } catch (Exception e) {
            o.put("ok", false);
            o.put("why", String.valueOf(e.getMessage()));
        }
        call.resolve(o);
    }
}
