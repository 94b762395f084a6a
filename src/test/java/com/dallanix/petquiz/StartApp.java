/*
 * The start: Robolectric is this app's host here. It starts MainActivity as the system would,
 * prints the page the WebView loaded and what three of the registered bridges answer, then tears
 * the activity down. Run it with the README's start command; surefire's default run skips it.
 */
package com.dallanix.petquiz;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowWebView web = shadowOf(app.get().webView);
        System.out.println("page: " + web.getLastLoadedUrl());
        System.out.println("AndroidQuiz.info(): " + call(web, "AndroidQuiz", "info"));
        System.out.println("AndroidPet.load(): " + call(web, "AndroidPet", "load"));
        System.out.println("AndroidUI.version(): " + call(web, "AndroidUI", "version"));
        app.destroy();
    }

    /** Calls a bridge method the way the page does: by the bridge's name, the method's, and strings. */
    static Object call(ShadowWebView web, String bridge, String method, String... args) throws Exception {
        Object o = web.getJavascriptInterface(bridge);
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        java.lang.reflect.Method m = o.getClass().getMethod(method, types);
        m.setAccessible(true);
        return m.invoke(o, (Object[]) args);
    }
}
