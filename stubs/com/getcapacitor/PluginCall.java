// Stand-in for Capacitor's runtime (com.getcapacitor), which no registry here serves compiled:
// only what the plugins call, written from those callers.
package com.getcapacitor;

/** One call of the web page: the options it sent, and the way its answer goes back. */
public class PluginCall {

    /** Whoever made the call: gets the resolved data, or the rejection's message. */
    public interface Receiver {
        void answer(JSObject data, String error);
    }

    private final JSObject data;
    private final Receiver receiver;

    public PluginCall(JSObject data, Receiver receiver) {
        this.data = data;
        this.receiver = receiver;
    }

    public String getString(String key) {
        return data.getString(key);
    }

    public String getString(String key, String defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : value;
    }

    public void resolve(JSObject result) {
        receiver.answer(result, null);
    }

    public void reject(String msg) {
        receiver.answer(null, msg);
    }

    /** The bridge keeps no list of calls here: a plugin that answers later holds the call itself. */
    public void setKeepAlive(boolean keepAlive) {
    }
}
