/*
 * The jobs that run through MainActivity under Robolectric: start, insets, saves, quiz rounds,
 * speech, status bar, guide link, back key, teardown and the update check.
 */
package com.dallanix.petquiz;

import static com.dallanix.petquiz.StartApp.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

/**
 * Each test gets a fresh MainActivity from start(), so bridges, page, speech engine and window
 * state never carry over between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The names the page calls the bridges by; every one must be registered at start and gone
     * after teardown.
     */
    private static final String[] BRIDGES = {"AndroidPet", "AndroidQuiz", "AndroidTTS", "AndroidUI", "AndroidGuide"};

    private ActivityController<MainActivity> app;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so the page is already
        // loaded and the bridges registered before any test body runs.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        webView = activity.webView;
        // The shadow records the last loaded URL, the last evaluated script with its callback, and
        // the registered interfaces, so tests check what the activity asked of the WebView.
        web = shadowOf(webView);
    }

    @Test
    public void startShowsThePageWithFiveBridges() {
        assertNotNull(activity.findViewById(R.id.root));
        assertEquals(webView, activity.findViewById(R.id.webview));
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        // The status bar starts in the same colour the page later sets for the lobby (see
        // PageTest).
        assertEquals(Color.parseColor("#FB9A6E"), activity.getWindow().getStatusBarColor());
        for (String b : BRIDGES) assertNotNull(b, web.getJavascriptInterface(b));
    }

    @Test
    public void teardownRemovesBridgesAndBlanksThePage() {
        // The engine's shadow is taken before destroy so that its stop and shutdown can still be
        // checked afterwards.
        ShadowTextToSpeech tts = shadowOf(activity.tts);
        app.destroy();
        for (String b : BRIDGES) assertNull(b, web.getJavascriptInterface(b));
        assertEquals("about:blank", web.getLastLoadedUrl());
        assertTrue(tts.isStopped());
        assertTrue(tts.isShutdown());
        // Teardown also clears the activity's webView field, not just the page and bridges.
        assertNull(activity.webView);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void insetsWaitForThePageThenArriveInDp() {
        // At xhdpi the density is 2, so the system-bar insets of 48 px top and 96 px bottom should
        // reach the page as 24 and 48 dp.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 48, 0, 96)).build();
        ViewCompat.dispatchApplyWindowInsets(activity.findViewById(R.id.root), insets);
        // No script is sent while the page is still loading; the insets are held until it
        // finishes.
        assertNull(web.getLastEvaluatedJavascript());
        // Finishing the page sends the held insets as top then bottom in dp: 48 / 2 = 24 and 96 /
        // 2 = 48.
        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        assertEquals("window.__insets&&window.__insets(24,48);", web.getLastEvaluatedJavascript());
    }

    @Test
    public void saveLoadAndClear() throws Exception {
        // With nothing stored, load returns the default save as JSON text.
        String defaults = Json.stringify(SaveCodec.defaults());
        assertEquals(defaults, call(web, "AndroidPet", "load"));
        // save stores and returns the repaired save: coins of -5 come back as 0, while the known
        // pet "mong" stays active.
        String saved = (String) call(web, "AndroidPet", "save", "{\"coins\":-5,\"activePet\":\"mong\"}");
        JSONObject s = new JSONObject(saved);
        assertEquals(0, s.getInt("coins"));
        assertEquals("mong", s.getString("activePet"));
        // load hands back exactly the text save returned.
        assertEquals(saved, call(web, "AndroidPet", "load"));
        // JSON that is not an object is not stored; save answers with the defaults instead.
        assertEquals(defaults, call(web, "AndroidPet", "save", "[1,2]"));
        call(web, "AndroidPet", "clear");
        assertEquals(defaults, call(web, "AndroidPet", "load"));
        assertEquals("1.0", call(web, "AndroidPet", "version"));
    }

    @Test
    public void quizRoundHasTenQuestionsWithTheAnswerAmongFourChoices() throws Exception {
        // The clock round at "five" must put every minute on a five-minute mark and carry the
        // difficulty back unchanged.
        JSONObject round = new JSONObject((String) call(web, "AndroidQuiz", "newRound", "clock", "five"));
        assertEquals("five", round.getString("difficulty"));
        JSONArray qs = round.getJSONArray("questions");
        assertEquals(10, qs.length());
        for (int i = 0; i < qs.length(); i++) {
            JSONObject q = qs.getJSONObject(i);
            assertEquals(4, q.getJSONArray("choices").length());
            // answerIdx indexes into choices, and the entry there must equal answer.
            assertEquals(q.getString("answer"), q.getJSONArray("choices").getString(q.getInt("answerIdx")));
            assertEquals(0, q.getInt("minute") % 5);
        }
        // An unknown subject falls back to "add".
        assertEquals("add", new JSONObject((String) call(web, "AndroidQuiz", "newRound", "art", "x")).getString("subject"));
        // info reports ten questions per round, the same count newRound produced above.
        assertEquals(10, new JSONObject((String) call(web, "AndroidQuiz", "info")).getInt("round"));
    }

    @Test
    public void speechReachesTheEngineAndTellsThePageWhenDone() throws Exception {
        ShadowTextToSpeech tts = shadowOf(activity.tts);
        // The shadow engine never starts by itself, so onInit is fired with SUCCESS by hand before
        // ready can report true.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(true, call(web, "AndroidTTS", "ready"));
        call(web, "AndroidTTS", "speak", "안녕");
        assertEquals("안녕", tts.getLastSpokenText());

        // Empty text with an id is not spoken; the page is told at once that the id is done.
        call(web, "AndroidTTS", "speakTracked", "", "t1");
        assertEquals("window.__ttsDone&&window.__ttsDone(\"t1\");", web.getLastEvaluatedJavascript());
        call(web, "AndroidTTS", "speakTracked", "둘", "t2");
        assertEquals("둘", tts.getLastSpokenText());
        // The done message is posted to the main looper, so the page sees it only after the looper
        // is idled.
        tts.getUtteranceProgressListener().onDone("t2");
        ShadowLooper.idleMainLooper();
        assertEquals("window.__ttsDone&&window.__ttsDone(\"t2\");", web.getLastEvaluatedJavascript());
        // Empty text with a null id sends no script, so the last one is still the t2 message.
        call(web, "AndroidTTS", "speakTracked", "", null);
        assertEquals("window.__ttsDone&&window.__ttsDone(\"t2\");", web.getLastEvaluatedJavascript());
    }

    @Test
    public void statusBarColourSetsIconsAndIgnoresBadColours() throws Exception {
        // The controller reads the appearance flags the activity set on this window.
        WindowInsetsControllerCompat c = new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView());
        call(web, "AndroidUI", "setBar", "#FFFFFF");
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        // A light colour such as white turns on light status-bar appearance, so the icons are
        // drawn dark; a dark colour turns it off.
        assertTrue(c.isAppearanceLightStatusBars());
        call(web, "AndroidUI", "setBar", "#202040");
        assertFalse(c.isAppearanceLightStatusBars());
        // A colour that does not parse leaves the previous colour in place.
        call(web, "AndroidUI", "setBar", "#GGG");
        assertEquals(Color.parseColor("#202040"), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void guideOpensTheGuideUrl() throws Exception {
        call(web, "AndroidGuide", "openGuide");
        // openGuide must start a VIEW intent on GUIDE_URL.
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse(MainActivity.GUIDE_URL), i.getData());
    }

    @Test
    public void backGoesToThePageFirst() {
        // Back first asks the page; the script yields 1 when the page's __onBack handled it and 0
        // otherwise.
        activity.onBackPressed();
        assertEquals("(window.__onBack&&window.__onBack())?1:0", web.getLastEvaluatedJavascript());
        // Answer "1" means the page handled back, so the task stays; "0" moves the task to the
        // back.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void updateCheckStartsTheImmediateFlowOnlyWhenAnUpdateIsOut() {
        // The fake store reports no update until setUpdateAvailable is called; it goes in through
        // the overload that takes a manager.
        FakeAppUpdateManager store = new FakeAppUpdateManager(activity);
        UpdateChecker.check(activity, store);
        // Idling runs the success listener that decides whether to start the flow.
        ShadowLooper.idleMainLooper();
        assertFalse(store.isImmediateFlowVisible());
        // Offers version code 2 as an available update, so the next check starts the immediate
        // flow.
        store.setUpdateAvailable(2);
        UpdateChecker.check(activity, store);
        ShadowLooper.idleMainLooper();
        assertTrue(store.isImmediateFlowVisible());
    }
}
