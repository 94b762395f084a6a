/*
 * Calls window.__ttsDone(id) in the page, if the page defines it, passing the id as a quoted
 * JavaScript string literal.
 */
package com.dallanix.petquiz;

import android.webkit.WebView;

import org.json.JSONObject;

public final class TtsJsRun implements Runnable {
    private final WebView view;
    private final String id;
    public TtsJsRun(WebView view, String id) { this.view = view; this.id = id; }

    public void run() {
        try {
            // id 는 JS 문자열 리터럴로 이스케이프해서 넣음
            String js = "window.__ttsDone&&window.__ttsDone(" + JSONObject.quote(id) + ");";
            view.evaluateJavascript(js, null);
        } catch (Exception ignored) {}
    }
}
