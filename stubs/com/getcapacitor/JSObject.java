// Stand-in for Capacitor's runtime (com.getcapacitor), which no registry here serves compiled:
// only what the plugins call, written from those callers.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** The JSON object that goes between the web page and a plugin. */
public class JSObject extends JSONObject {

    public JSObject() {
        super();
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    /** Puts a string without a checked exception and returns this object. */
    public JSObject put(String key, String value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /** The string under key, or null when there is none. */
    @Override
    public String getString(String key) {
        // Gives null for a non-string value such as a number, which Capacitor's JSObject returns
        // as text.
        Object value = opt(key);
        return value instanceof String ? (String) value : null;
    }
}
