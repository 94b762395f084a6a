/*
 * Hosts a full-screen WebView that loads the bundled page and gives its scripts five native
 * bridges, for saves, quiz rounds, speech, status bar color and opening the guide. System bar
 * insets are converted to dp and pushed into the page. Until the page finishes loading, only the
 * latest values are kept, and onPageFinished replays them. The back key goes to the page first.
 * Text-to-speech starts alongside the page, and onDestroy tears it down together with the bridges
 * and the WebView.
 */
package com.dallanix.petquiz;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.Locale;

/**
 * SH 펫 퀴즈 하우스 — WebView 호스트.
 * - assets/index.html 로드.
 * - 세이브: SharedPreferences.
 */
public class MainActivity extends ComponentActivity {

    WebView webView;
    /**
     * Set once the page finishes loading. Until then pushInsets skips the script call, because the
     * page's inset hook may not exist yet.
     */
    private boolean pageReady;
    /**
     * Most recent insets in dp, kept so they can be replayed after the page loads.
     */
    private int lastTop, lastBottom;

    private static final String PREFS = "petquiz";
    private static final String KEY_STATE = "state.v1";
    // 타이틀 배너 = 가이드 링크 — 탭 시 기본 브라우저로 연다
    static final String GUIDE_URL = "https://guide.example/petquiz";
    private static final String HEADER = "#FB9A6E";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        View root = findViewById(R.id.root);
        webView = findViewById(R.id.webview);

        // 상태바·내비게이션 바 색 지정, 상태바 아이콘은 밝은 색
        getWindow().setStatusBarColor(Color.parseColor(HEADER));
        getWindow().setNavigationBarColor(Color.parseColor("#FDF6E9"));
        setLightStatusBar(false);

        // 시스템 바·노치 인셋을 dp 단위로 페이지에 전달한다
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            float d = getResources().getDisplayMetrics().density;
            int top = Math.round(bars.top / d);     // 인셋은 물리 픽셀 → dp로 변환
            int bottom = Math.round(bars.bottom / d);
            pushInsets(top, bottom);
            // Returning CONSUMED keeps the insets from reaching child views, so the WebView gets
            // no padding and the spacing is left to the page's __insets hook.
            return WindowInsetsCompat.CONSUMED;
        });

        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);
        // Consuming every long press stops the WebView's default long-press handling.
        webView.setOnLongClickListener(v -> true);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // Fixed at 100 so the system font scale does not resize page text.
        s.setTextZoom(100);
        s.setLoadWithOverviewMode(false);
        s.setUseWideViewPort(true);
        s.setAllowContentAccess(false);
        s.setAllowFileAccess(true);
        s.setGeolocationEnabled(false);
        // Lets the page start audio without a tap first.
        s.setMediaPlaybackRequiresUserGesture(false);

        // Each object is exposed to page scripts as a global under the given name. onDestroy
        // removes the same five names.
        webView.addJavascriptInterface(new PetBridge(), "AndroidPet");
        webView.addJavascriptInterface(new QuizBridge(), "AndroidQuiz");
        webView.addJavascriptInterface(new TtsBridge(), "AndroidTTS");
        webView.addJavascriptInterface(new UiBridge(), "AndroidUI");
        webView.addJavascriptInterface(new GuideBridge(), "AndroidGuide");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pageReady = true;
                // Replays insets that arrived before the page loaded, because pushInsets dropped
                // them while pageReady was false.
                pushInsets(lastTop, lastBottom);
            }
        });
        webView.loadUrl("file:///android_asset/index.html");

        tts = new TextToSpeech(this, status -> {
            // The tts != null check makes a callback that arrives after onDestroy cleared the
            // field leave ttsReady false.
            ttsReady = (status == TextToSpeech.SUCCESS && tts != null);
            if (!ttsReady) return;
            try {
                int r = tts.setLanguage(Locale.KOREAN);
                // Falls back to the device default locale when the Korean voice data is missing or
                // unsupported.
                if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED)
                    tts.setLanguage(Locale.getDefault());
                tts.setSpeechRate(0.92f);
                tts.setPitch(1.1f);
                // Inside the lambda, this refers to the activity itself.
                tts.setOnUtteranceProgressListener(new TtsCb(this));
            } catch (Exception ignored) {}
        });
        UpdateChecker.check(this);
    }

    /**
     * Always records the values, even when it cannot send them yet. For example, top 24 and bottom
     * 48 produce the script window.__insets&&window.__insets(24,48); and the guard turns it into a
     * no-op if the page defines no hook.
     */
    private void pushInsets(int top, int bottom) {
        lastTop = top; lastBottom = bottom;
        if (webView == null || !pageReady) return;
        webView.evaluateJavascript("window.__insets&&window.__insets(" + top + "," + bottom + ");", null);
    }

    private void setLightStatusBar(boolean light) {
        // Failures from the insets controller are swallowed, which leaves the icon appearance
        // unchanged.
        try {
            WindowInsetsControllerCompat c =
                    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            c.setAppearanceLightStatusBars(light);
        } catch (Exception ignored) {}
    }

    /** 뒤로가기 = 먼저 JS에 넘긴다. JS가 처리하지 않으면 앱을 백그라운드로 보낸다. */
    @Override
    public void onBackPressed() {
        if (webView == null) { super.onBackPressed(); return; }
        // The expression yields 1 only when the page's handler returns a truthy value. An unloaded
        // page or a missing handler yields 0, and the task is moved to the background rather than
        // finished.
        webView.evaluateJavascript("(window.__onBack&&window.__onBack())?1:0", value -> {
            if (!"1".equals(value)) moveTaskToBack(true);
        });
    }

    /**
     * Created in onCreate and nulled in onDestroy. The bridges check it before each use.
     */
    TextToSpeech tts;
    private boolean ttsReady;

    @Override
    protected void onDestroy() {
        if (tts != null) {
            // Stop comes before shutdown, and exceptions are ignored so that the WebView cleanup
            // below still runs.
            try { tts.stop(); tts.shutdown(); } catch (Exception ignored) {}
            tts = null;
        }
        if (webView != null) {
            webView.removeJavascriptInterface("AndroidPet");
            webView.removeJavascriptInterface("AndroidQuiz");
            webView.removeJavascriptInterface("AndroidTTS");
            webView.removeJavascriptInterface("AndroidUI");
            webView.removeJavascriptInterface("AndroidGuide");
            // The bridges are removed and a blank page is loaded before destroy, so page scripts
            // cannot reach the bridges during teardown.
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /** 퀴즈 문제 생성 (네이티브) */
    private class QuizBridge {
        @JavascriptInterface
        public String newRound(String subject, String difficulty) {
            // Math.random() * 1_000_003 truncates to a value from 0 to 1,000,002. XOR-ing it into
            // the clock makes two requests in the same millisecond still likely to get different
            // seeds.
            long seed = System.currentTimeMillis() ^ (long) (Math.random() * 1_000_003L);
            return Json.stringify(QuizGen.newRound(subject, difficulty, seed));
        }
        @JavascriptInterface
        public String info() { return "{\"lobby\":\"SH 펫 퀴즈 하우스\",\"round\":10,\"choices\":4}"; }
    }

    /** 네이티브 TTS (한국어, 없으면 기기 기본 언어) */
    private class TtsBridge {
        @JavascriptInterface
        public void speak(String text) {
            // Bridge calls arrive off the UI thread, so the engine is driven through
            // runOnUiThread. Stopping first plus QUEUE_FLUSH means only the newest text is heard.
            if (text == null || text.isEmpty() || tts == null) return;
            runOnUiThread(() -> { try { tts.stop(); tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "petquiz"); } catch (Exception ignored) {} });
        }
        @JavascriptInterface public void stop() { if (tts == null) return; runOnUiThread(() -> { try { tts.stop(); } catch (Exception ignored) {} }); }
        /**
         * Reflects only whether engine initialization succeeded.
         */
        @JavascriptInterface public boolean ready() { return ttsReady; }

        /** 재생 추적 발화 — 토큰으로 JS에 종료를 알린다. 말할 수 없으면 바로 알린다. */
        @JavascriptInterface
        public void speakTracked(String text, String token) {
            // A null token returns without any notification, since no page waiter could be matched
            // to it.
            if (token == null) return;
            if (text == null || text.isEmpty() || tts == null) {
                runOnUiThread(new TtsJsRun(webView, token));
                return;
            }
            runOnUiThread(new TtsSay(MainActivity.this, text, token));
        }
    }

    /** UI 연동 (상태바 색) */
    private class UiBridge {
        @JavascriptInterface
        public void setBar(String hex) {
            runOnUiThread(() -> {
                try {
                    // parseColor throws on a null or malformed string. The catch leaves the bar as
                    // it was.
                    int c = Color.parseColor(hex);
                    getWindow().setStatusBarColor(c);
                    // 밝기로 아이콘 색 결정 (밝은 배경=어두운 아이콘, 어두운 배경=흰 아이콘)
                    double lum = Color.red(c) * 0.299 + Color.green(c) * 0.587 + Color.blue(c) * 0.114;
                    // Worked example: #FB9A6E gives 251*0.299 + 154*0.587 + 110*0.114 ≈ 178, which
                    // is above 165, so this color gets dark icons.
                    setLightStatusBar(lum > 165);
                } catch (Exception ignored) {}
            });
        }
        @JavascriptInterface public String version() { return "SH 펫 퀴즈 하우스 v1.0"; }
    }

    /** 타이틀 배너 = 가이드 링크 — 기본 브라우저로 연다 */
    private class GuideBridge {
        @JavascriptInterface
        public void openGuide() {
            runOnUiThread(() -> {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(GUIDE_URL));
                    // The catch swallows any startActivity failure, such as no app being able to
                    // handle the link.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } catch (Exception ignored) {}
            });
        }
        @JavascriptInterface
        public String guideUrl() { return GUIDE_URL; }
    }

    /** 세이브 (SharedPreferences).
     *  load/save 모두 검증된 저장본을 반환 → JS는 그 값을 메모리에 반영 */
    private class PetBridge {
        @JavascriptInterface
        public String load() {
            SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
            String raw = sp.getString(KEY_STATE, null);
            // Defaults are only returned here, never written back. The first save stores real
            // state.
            if (raw == null || raw.isEmpty()) return Json.stringify(SaveCodec.defaults());
            String n = SaveCodec.normalize(raw);   // 검증·정규화 — 깨진 저장본은 기본값
            return n == null ? Json.stringify(SaveCodec.defaults()) : n;
        }
        @JavascriptInterface
        public String save(String json) {
            String n = SaveCodec.normalize(json); // 검증 실패 시 저장하지 않고 현재 저장본 반환
            // The page receives the last good stored state, or the defaults, so it can resync its
            // memory.
            if (n == null) return load();
            // The normalized string is stored and returned, not the raw input. apply() writes in
            // the background.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_STATE, n).apply();
            return n;
        }
        @JavascriptInterface public String version() { return "1.0"; }
        /**
         * Removes only the state key, so the next load returns defaults.
         */
        @JavascriptInterface public void clear() { getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove(KEY_STATE).apply(); }
    }
}
