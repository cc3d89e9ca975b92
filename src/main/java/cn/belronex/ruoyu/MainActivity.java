/*
 * Registers the grab and save plugins, then starts the bridge activity, which creates them.
 */
package cn.belronex.ruoyu;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** 入口：把两个插件交给 Capacitor。 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(RuoyuGrabPlugin.class);
        registerPlugin(RuoyuSavePlugin.class);
        // Must follow the registrations, since onCreate creates only plugins already registered.
        super.onCreate(savedInstanceState);
    }
}
