/*
 * Starts the app under Robolectric from its launch intent, makes one plugin call built from system
 * properties, and prints the answer. While no answer has come, each address in the page property
 * is handed to the WebView's client as a request of the page, and then the close button is
 * clicked. launch, call, request and find are static so the plugin tests reuse them.
 */
package cn.belronex.ruoyu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * 示例：像 Android 一样启动 MainActivity，像网页一样调一次插件，打印回答。
 * mvn -q test -Dtest=RuoyuExample -Dplugin=… -Dmethod=… -Doptions='{…}' [-Dpage=地址,地址]
 */
@RunWith(RobolectricTestRunner.class)
public class RuoyuExample {

    @Test
    public void run() throws Exception {
        MainActivity activity = launch().get();
        // Options default to an empty JSON object. The answer may already be set on return when
        // the plugin answers at once.
        String[] answer = call(activity, System.getProperty("plugin"), System.getProperty("method"),
                System.getProperty("options", "{}"));
        // An empty page property splits to one empty address, which the isEmpty check below skips.
        for (String address : System.getProperty("page", "").split(",")) {
            // Looked up on every pass because the view may be gone by then, and then find gives
            // null and nothing is fed.
            WebView web = find(activity.getWindow().getDecorView(), WebView.class, null);
            if (answer[0] == null && web != null && !address.isEmpty()) {
                shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(address));
            }
        }
        // Found by its exact label. With no answer yet, clicking it makes the grab plugin answer
        // with what it has, as the grab tests show.
        TextView close = find(activity.getWindow().getDecorView(), TextView.class, "✕ 关");
        if (answer[0] == null && close != null) {
            close.performClick();
        }
        // Prints null when nothing answered.
        System.out.println(answer[0]);
    }

    /** Starts the app as Android does: the manifest's launcher activity, with its launch intent. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // Null when the manifest declares no launcher activity, and the next line then throws.
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, so the plugins exist before
        // any call.
        return (ActivityController<MainActivity>) Robolectric.buildActivity(
                Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).setup();
    }

    /** Makes the web page's call; the answer (resolved JSON or "rejected: …") lands in [0] once it comes. */
    static String[] call(MainActivity activity, String plugin, String method, String options) throws JSONException {
        // A one-element array so the lambda can write to it. It stays null until the plugin
        // resolves or rejects.
        final String[] answer = new String[1];
        activity.callPluginMethod(plugin, method, new PluginCall(new JSObject(options),
                (data, error) -> answer[0] = data != null ? data.toString() : "rejected: " + error));
        return answer;
    }

    /** A request that the page makes for address. */
    static WebResourceRequest request(final String address) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(address); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The first view of that type under root, with that text when text is given. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        // Searches depth-first, parent before children, children in order. Text is compared only
        // when given, and then root is read as a TextView.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
