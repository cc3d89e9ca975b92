package cn.belronex.ruoyu;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 原生抓取：在一个覆盖全屏的 WebView 里打开视频号/抖音分享页，
 * 从页面发出的请求地址里认出视频地址，同时收集页面里的大图地址。
 * 只要抓到一条视频地址，就关掉页面交回去。
 * WebView 用 Android 的 UA，并让页面自己去播放。
 */
@CapacitorPlugin(name = "RuoyuGrab")
public class RuoyuGrabPlugin extends Plugin {

    private PluginCall pending;        // 挂住的调用，抓到或关窗都在这里收场
    private FrameLayout overlay;
    private WebView web;
    private TextView bar;
    private final List<String> found = new ArrayList<String>();
    /** 返回页面里宽高都不小于 200 的图片地址，用 U+0001 连起来 */
    private static final String JS_HARVEST =
            "(function(){var out=[],seen={},imgs=document.images||[];"
            + "for(var i=0;i<imgs.length;i++){var im=imgs[i];"
            + "var w=im.naturalWidth||0,h=im.naturalHeight||0;"
            + "var s=im.currentSrc||im.src||'';"
            + "if(!s||s.indexOf('data:')===0||s.indexOf('blob:')===0)continue;"
            + "if(w<200||h<200)continue;"
            + "if(seen[s])continue;seen[s]=1;out.push(s);}"
            + "return out.join('\\u0001');})()";

    @PluginMethod
    public void grab(final PluginCall call) {
        final String url = call.getString("url");
        if (url == null || !url.startsWith("http")) {
            JSObject bad = new JSObject();
            bad.put("status", "fail");
            bad.put("msg", "没有网址");
            call.resolve(bad);
            return;
        }
        getActivity().runOnUiThread(new Runnable() { public void run() {
            // 上一个还没收场的抓取先照关窗收场，再开新的
            if (pending != null) finishOk();
            found.clear();
            pending = call;
            try { buildUi(url); }
            catch (Exception e) { finishFail("打不开：" + e.getMessage()); }
        }});
        // 挂住 call，抓到或关窗之后才真正回去
        call.setKeepAlive(true);
    }

    private void setBar(final String msg) {
        try { getActivity().runOnUiThread(new Runnable() { public void run() {
            if (bar != null) bar.setText(msg);
        }}); } catch (Exception e) {}
    }

    /** 每 1.2 秒去点一次页面里的播放按钮，最多试 7 次 */
    private void autoPlay(final int round) {
        if (web == null) return;
        if (round > 6) { setBar("没自动播起来 —— 请手动点一下页面中间的播放按钮"); return; }
        try {
            web.evaluateJavascript(
                "(function(){try{"
                + "var sels=['.play-button-container','.play-button','div[class*=play-button]','[class*=play-btn]','video','.video-container'];"
                + "for(var i=0;i<sels.length;i++){var e=document.querySelector(sels[i]);if(e){e.click();return 'clicked:'+sels[i];}}"
                + "return 'none';}catch(err){return 'err:'+err.message;}})()", null);
        } catch (Exception e) {}
        web.postDelayed(new Runnable() { public void run() { autoPlay(round + 1); } }, 1200);
    }

    private void buildUi(final String url) {
        final Activity act = getActivity();
        overlay = new FrameLayout(act);
        // 铺满屏幕
        overlay.setBackgroundColor(Color.parseColor("#0b0a08"));

        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        overlay.addView(col, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // 顶栏
        LinearLayout row = new LinearLayout(act);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundColor(Color.parseColor("#17150f"));
        row.setPadding(dp(10), dp(8), dp(10), dp(8));

        bar = new TextView(act);
        bar.setText("正在加载，会自动播放并把视频抓回来…");
        bar.setTextColor(Color.parseColor("#efe7da"));
        bar.setTextSize(13);
        bar.setMaxLines(2);
        row.addView(bar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView done = new TextView(act);
        done.setText("✕ 关");
        done.setTextColor(Color.parseColor("#e8762d"));
        done.setTextSize(14);
        done.setPadding(dp(10), dp(4), dp(4), dp(4));
        done.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finishOk(); } });
        row.addView(done);

        TextView reload = new TextView(act);
        reload.setText("↻ 重试");
        reload.setTextColor(Color.parseColor("#efe7da"));
        reload.setTextSize(14);
        reload.setPadding(dp(8), dp(4), dp(8), dp(4));
        reload.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            try { if (web != null) web.reload(); } catch (Exception e) {}
            if (bar != null) bar.setText("重新加载了，再点一下播放");
        }});
        row.addView(reload);
        col.addView(row, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 网页，用 Android 手机的 UA
        final String UA = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 "
                + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
        web = new WebView(act);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);   // 允许自动播放
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setUserAgentString(UA);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        web.setWebViewClient(new WebViewClient() {
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                try {
                    String u = req.getUrl() == null ? "" : req.getUrl().toString();
                    consider(u);
                } catch (Exception e) {}
                return null;   // 不拦，让它正常请求
            }
            public void onPageFinished(WebView view, String u) {
                setBar("页面已加载，正在找图…");
                autoPlay(0);
                // 分两次（1.8 秒、5 秒后）收集页面里的大图地址
                harvestImages(view, 0);
                harvestImages(view, 1);
            }
            public boolean shouldOverrideUrlLoading(WebView view, String u) { return false; }
        });
        web.loadUrl(url);
        col.addView(web, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        act.addContentView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** 延期向 JS 问一次 DOM 里真实图片地址，拿回来由 absorbImages 补进 found。*/
    private void harvestImages(final WebView view, final int pass) {
        final long delay = (pass == 0) ? 1800 : 5000;
        try { view.postDelayed(new Runnable() {
            public void run() {
                try { view.evaluateJavascript(JS_HARVEST, new ValueCallback<String>() {
                    public void onReceiveValue(String val) { absorbImages(val); }
                }); } catch (Exception e) {}
            }
        }, delay); } catch (Exception e) {}
    }

    /** 把 JS 吐回来的字符串拆回 URL 列表，进 found，UI 计数更新 */
    private void absorbImages(String raw) {
        if (raw == null) return;
        String s = raw.trim();
        if (s.length() < 8 || "null".equals(s)) return;
        if (s.startsWith("\"") && s.endsWith("\""))
            s = s.substring(1, s.length() - 1);
        String SEP = "\u0001";  // JS 里用的 U+0001 分隔符
        s = s.replace("\\u0001", SEP).replace("\\/", "/").replace("\\\"", "\"");
        String[] parts = s.split(SEP);
        int added = 0;
        for (int i = 0; i < parts.length; i++) {
            String u = (parts[i] == null) ? "" : parts[i].trim();
            if (u.length() < 12 || !u.startsWith("http") || u.startsWith("data:") || u.startsWith("blob:"))
                continue;
            synchronized (found) {
                if (!found.contains(u)) { found.add(u); added++; }
            }
        }
        if (added > 0) {
            final int cnt;
            synchronized (found) { cnt = found.size(); }
            try { getActivity().runOnUiThread(new Runnable() { public void run() {
                if (bar != null) bar.setText("已抓到 " + cnt + " 个（图/视频），点右上角完成");
            }}); } catch (Exception e) {}
        }
    }

    /** 看到一个网址。像视频地址就收下，然后交回去 */
    private void consider(String u) {
        if (u == null || u.length() < 20) return;
        String low = u.toLowerCase();
        boolean isVideo = false;
        // 视频号：finder.video.qq.com 上 /20302/ 或 /20303/ 的 stodownload
        if (low.contains("finder.video.qq.com") && low.contains("stodownload")
                && (low.contains("/20302/") || low.contains("/20303/"))) {
            isVideo = true;
        }
        // 常见视频后缀
        String noq = low.split("\\?")[0];
        if (noq.endsWith(".mp4") || noq.endsWith(".m3u8")
                || noq.endsWith(".m4v") || noq.endsWith(".webm")) {
            isVideo = true;
        }
        // 抖音
        if (low.contains("aweme/v1/play") || low.contains("douyinvod.com")) {
            isVideo = true;
        }
        // 命中就记下，更新计数，然后交回去
        if (isVideo) {
            synchronized (found) {
                if (found.contains(u)) return;
                found.add(u);
                final int cnt = found.size();
                try { getActivity().runOnUiThread(new Runnable() { public void run() {
                    if (bar != null) bar.setText("抓到了 " + cnt + " 个地址，正在回去…");
                }}); } catch (Exception e) {}
            }
            try { getActivity().runOnUiThread(new Runnable() { public void run() { finishOk(); } }); }
            catch (Exception e) {}
        }
    }

    private void finishOk() {
        List<String> out;
        synchronized (found) { out = new ArrayList<String>(found); }
        tearDown();
        JSObject r = new JSObject();
        r.put("status", out.isEmpty() ? "empty" : "ok");
        // URL 逐条做 JSON 字符串转义，外包 [ ]，拼成 JSON 数组
        StringBuilder urls = new StringBuilder("[");
        for (int i = 0; i < out.size(); i++) {
            if (i > 0) urls.append(',');
            urls.append(JSONObject.quote(out.get(i)));
        }
        urls.append(']');
        try { r.put("urls", new JSONArray(urls.toString())); }
        catch (Exception e) { r.put("urls", urls.toString()); /* 转不成数组就退回字符串，JS 端自己 JSON.parse */ }
        if (pending != null) { pending.resolve(r); pending = null; }
    }

    private void finishFail(String msg) {
        tearDown();
        JSObject r = new JSObject();
        r.put("status", "fail");
        r.put("msg", msg == null ? "" : msg);
        if (pending != null) { pending.resolve(r); pending = null; }
    }

    private void tearDown() {
        try { if (overlay != null && overlay.getParent() instanceof ViewGroup)
            ((ViewGroup) overlay.getParent()).removeView(overlay); } catch (Exception e) {}
        try { if (web != null) { web.stopLoading(); web.destroy(); } } catch (Exception e) {}
        overlay = null; web = null; bar = null;
    }

    private int dp(int v) {
        return (int) (v * getActivity().getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void handleOnDestroy() { tearDown(); super.handleOnDestroy(); }
}
