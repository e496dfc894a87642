// Stand-in for Capacitor's Plugin (Capacitor's Android library does not build here): the members
// the app's plugins use; BridgeActivity hands each one its activity.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {

    BridgeActivity bridge;

    public Activity getActivity() {
        return bridge;
    }

    public Context getContext() {
        return bridge;
    }

    public void load() {
    }

    protected void handleOnDestroy() {
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.notifyListeners(this, eventName, data);
    }
}
