/*
 * Speaks one utterance after flushing any current speech, and tells the page at once that it is
 * done whenever speech cannot start.
 */
package com.dallanix.petquiz;

import android.speech.tts.TextToSpeech;

public final class TtsSay implements Runnable {
    private final MainActivity host;
    private final String text;
    private final String id;
    public TtsSay(MainActivity host, String text, String id) {
        this.host = host; this.text = text; this.id = id;
    }

    public void run() {
        try {
            TextToSpeech tts = host.tts;
            if (tts == null) { tellDoneNow(); return; }
            tts.stop();
            // SUCCESS only means the utterance was queued; the actual finish is reported later by
            // the progress listener under this id.
            int r = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
            if (r != TextToSpeech.SUCCESS) tellDoneNow();
        } catch (Exception e) {
            tellDoneNow();
        }
    }

    /** 발화할 수 없을 때 곧바로 종료를 웹에 알림. */
    private void tellDoneNow() {
        new TtsJsRun(host.webView, id).run();
    }
}
