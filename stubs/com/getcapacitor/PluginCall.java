/* Stand-in for the Capacitor runtime (see README): one call from the web layer, with its options and its answer. */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class PluginCall {

    /** Where the answer goes: ok with the result, or not ok with {message}. */
    public interface Reply {
        void answer(boolean ok, JSObject data);
    }

    private final JSObject data;
    private final Reply reply;

    PluginCall(JSObject data, Reply reply) {
        this.data = data;
        this.reply = reply;
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public JSArray getArray(String name) {
        JSONArray value = data.optJSONArray(name);
        try {
            return value == null ? null : new JSArray(value.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        reply.answer(true, result);
    }

    public void reject(String message) {
        reply.answer(false, new JSObject().put("message", message));
    }
}
