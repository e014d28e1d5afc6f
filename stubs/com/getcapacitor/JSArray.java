/* Stand-in for the Capacitor runtime (see README): a JSON array passed to and from the web layer. */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {

    public JSArray() {
    }

    public JSArray(String json) throws JSONException {
        super(json);
    }
}
