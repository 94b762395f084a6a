/*
 * Listens for text-to-speech progress and sends the utterance id to the page when speech finishes
 * or fails, posting the JavaScript call to the UI thread through TtsJsRun.
 */
package com.dallanix.petquiz;

import android.speech.tts.UtteranceProgressListener;
import android.webkit.WebView;

/**
 * TTS 발화 종료 콜백 → WebView 자바스크립트(window.__ttsDone)로 알림.
 * 콜백은 백그라운드 스레드에서 올 수 있으므로 runOnUiThread 로 메인 스레드로 옮깁니다.
 */
public final class TtsCb extends UtteranceProgressListener {

    private final MainActivity host;

    public TtsCb(MainActivity host) { this.host = host; }

    @Override
    public void onStart(String id) {
        // 발화 시작은 알리지 않음
    }

    @Override
    public void onDone(String id) {
        tell(id);
    }

    @Override
    public void onError(String id) {
        tell(id);
    }

    @Override
    public void onError(String id, int errorCode) {
        tell(id);
    }

    /**
     * Stopped or flushed utterances, such as those cut off by TtsSay's stop(), send no notice from
     * here.
     */
    @Override
    public void onStop(String id, boolean interrupted) {}

    /** 발화 종료를 웹으로 알림. 백그라운드 스레드에서 호출됨 → UI 스레드로 전환. */
    private void tell(String id) {
        if (id == null) return;
        WebView webView = host.webView;
        if (webView == null) return;
        host.runOnUiThread(new TtsJsRun(webView, id));
    }
}
