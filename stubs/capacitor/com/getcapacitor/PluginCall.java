// Stand-in for Capacitor's PluginCall (Capacitor's Android library does not build here): the page's
// options, and the outcome handed back to the page's callback.
package com.getcapacitor;

public class PluginCall {

    /** Gets the outcome: the resolved data, or the reject message and its data (null if none). */
    public interface Callback {
        void onResult(boolean resolved, String message, JSObject data);
    }

    private final JSObject options;
    private final Callback callback;

    public PluginCall(JSObject options, Callback callback) {
        this.options = options;
        this.callback = callback;
    }

    public String getString(String name) {
        return options.isNull(name) ? null : options.optString(name);
    }

    public Integer getInt(String name, Integer defaultValue) {
        return options.has(name) ? Integer.valueOf(options.optInt(name)) : defaultValue;
    }

    public void resolve(JSObject data) {
        callback.onResult(true, null, data);
    }

    public void reject(String message, JSObject data) {
        callback.onResult(false, message, data);
    }

    public void reject(String message, Exception e) {
        callback.onResult(false, message + ": " + e, null);
    }
}
