// Stand-in for Capacitor's runtime (com.getcapacitor), which no registry here serves compiled:
// only what the plugins call, written from those callers.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

/** Base of a plugin: the BridgeActivity that created it gives its context. */
public class Plugin {

    BridgeActivity activity;

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Called when the activity is destroyed. */
    protected void handleOnDestroy() {
    }
}
