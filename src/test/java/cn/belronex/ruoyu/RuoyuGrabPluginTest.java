package cn.belronex.ruoyu;

import static cn.belronex.ruoyu.RuoyuExample.call;
import static cn.belronex.ruoyu.RuoyuExample.find;
import static cn.belronex.ruoyu.RuoyuExample.launch;
import static cn.belronex.ruoyu.RuoyuExample.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RuoyuGrabPluginTest {

    private static final String PAGE = "https://example.com/s/1";

    private ActivityController<MainActivity> controller;
    private String[] answer;

    @Before
    public void open() throws Exception {
        controller = launch();
        answer = call(controller.get(), "RuoyuGrab", "grab", "{\"url\":\"" + PAGE + "\"}");
    }

    private View root() {
        return controller.get().getWindow().getDecorView();
    }

    private WebView web() {
        return find(root(), WebView.class, null);
    }

    private String barText() {
        return ((TextView) ((ViewGroup) find(root(), TextView.class, "✕ 关").getParent())
                .getChildAt(0)).getText().toString();
    }

    private void pageRequests(String address) {
        shadowOf(web()).getWebViewClient().shouldInterceptRequest(web(), request(address));
    }

    private void pageFinished() {
        shadowOf(web()).getWebViewClient().onPageFinished(web(), PAGE);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void grabEndsOnTheFirstVideoRequestOfThePage() {
        assertEquals(PAGE, shadowOf(web()).getLastLoadedUrl());
        assertTrue(web().getSettings().getUserAgentString().contains("Android"));
        pageRequests("https://example.com/static/app.js?v=1");
        pageRequests("https://example.com/static/page.css");
        assertNull(answer[0]);
        pageRequests("https://cdn.example.com/v/1.mp4?token=abc");
        assertEquals("{\"status\":\"ok\",\"urls\":[\"https://cdn.example.com/v/1.mp4?token=abc\"]}",
                answer[0].replace("\\/", "/"));
        assertNull(web());
    }

    @Test
    public void eachVideoRuleEndsTheGrab() throws Exception {
        String[] videos = {
            "https://finder.video.qq.com/251/20302/stodownload?encfilekey=abc",
            "https://cdn.example.com/live/index.M3U8?x=.mp4.txt",
            "https://aweme.snssdk.com/aweme/v1/play/?video_id=v1",
            "https://v3-web.douyinvod.com/abc/video/tos/xyz/",
        };
        pageRequests("https://finder.video.qq.com/251/20304/stodownload?encfilekey=abc");
        pageRequests("https://cdn.example.com/v/clip.mp4.html");
        assertNull(answer[0]);
        for (String video : videos) {
            answer = call(controller.get(), "RuoyuGrab", "grab", "{\"url\":\"" + PAGE + "\"}");
            pageRequests(video);
            assertEquals(video, "{\"status\":\"ok\",\"urls\":[\"" + video + "\"]}", answer[0].replace("\\/", "/"));
        }
    }

    @Test
    public void closeHandsBackThePageImages() {
        pageFinished();
        idle(1800);
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue(
                "\"https:\\/\\/img.example.com\\/a.jpg\\u0001data:image/png;base64,AAAA\\u0001http://a.b"
                + "\\u0001https:\\/\\/img.example.com\\/a.jpg\\u0001https://img.example.com/b.jpg\"");
        assertTrue(barText().startsWith("已抓到 2 个"));
        assertNull(answer[0]);
        find(root(), TextView.class, "✕ 关").performClick();
        assertEquals("{\"status\":\"ok\",\"urls\":[\"https://img.example.com/a.jpg\",\"https://img.example.com/b.jpg\"]}",
                answer[0].replace("\\/", "/"));
        assertNull(web());
    }

    @Test
    public void closeWithNothingFoundIsEmpty() {
        find(root(), TextView.class, "✕ 关").performClick();
        assertEquals("{\"status\":\"empty\",\"urls\":[]}", answer[0]);
    }

    @Test
    public void retryReloadsAndAutoPlayGivesUpAfterSevenRounds() {
        find(root(), TextView.class, "↻ 重试").performClick();
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        assertEquals("重新加载了，再点一下播放", barText());
        pageFinished();
        idle(6 * 1200);
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("play-button"));
        assertEquals("页面已加载，正在找图…", barText());
        idle(1200);
        assertTrue(barText().startsWith("没自动播起来"));
    }

    @Test
    public void destroyRemovesTheOverlay() {
        WebView web = web();
        controller.pause().stop().destroy();
        assertNull(web());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
