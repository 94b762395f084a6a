/*
 * The page in HtmlUnit, with the five bridges given as small script objects: a round played with
 * one right and one wrong answer ends in a save, and the back key returns to the lobby.
 */
package com.dallanix.petquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Under Robolectric, since HtmlUnit's script engine reads android.os.Build when it is on the class path.
@RunWith(RobolectricTestRunner.class)
public class PageTest {

    @Test
    @SuppressWarnings("unchecked")
    public void roundEndsInASaveAndBackReturnsToTheLobby() throws Exception {
        // Seed 7 gives a fixed add/easy round; cutting it to two questions makes the page's round
        // end after two answers.
        Map<String, Object> round = QuizGen.newRound("add", "easy", 7);
        List<Object> questions = (List<Object>) round.get("questions");
        round.put("questions", questions.subList(0, 2));
        // The bridges are script objects placed first in head, so they exist before the page's own
        // scripts run; saved keeps the last text given to save, and bars keeps every colour given
        // to setBar.
        String bridges = "<script>var saved = null, bars = [];"
                + "var AndroidPet = { load: function () { return saved || " + JSONObject.quote(Json.stringify(SaveCodec.defaults())) + "; },"
                + "  save: function (j) { saved = j; return j; }, clear: function () { saved = null; }, version: function () { return '1.0'; } };"
                + "var AndroidQuiz = { info: function () { return '{\"lobby\":\"SH\"}'; }, newRound: function () { return " + JSONObject.quote(Json.stringify(round)) + "; } };"
                + "var AndroidTTS = { ready: function () { return false; }, speak: function () {}, stop: function () {}, speakTracked: function () {} };"
                + "var AndroidUI = { setBar: function (c) { bars.push(c); }, version: function () { return 'v1.0'; } };"
                + "var AndroidGuide = { openGuide: function () {} };</script>";
        // The page is read from the app's assets, and the bridge script is inserted right after
        // the opening head tag.
        String html = new String(Files.readAllBytes(Paths.get("src/main/assets/index.html")), "UTF-8")
                .replace("<head>", "<head>" + bridges);

        try (WebClient client = new WebClient()) {
            // A mock connection serves the edited HTML at a localhost URL, so the page loads
            // without a network.
            MockWebConnection conn = new MockWebConnection();
            URL url = new URL("http://localhost/index.html");
            conn.setResponse(url, html, "text/html; charset=utf-8");
            client.setWebConnection(conn);
            HtmlPage page = client.getPage(url);

            page.getHtmlElementById("start").click();
            // The first answer clicks the right choice; its element id is choice plus answerIdx.
            int answer = ((Number) ((Map<String, Object>) questions.get(0)).get("answerIdx")).intValue();
            page.getHtmlElementById("choice" + answer).click();
            // Waits for the page's timers between questions before the second question is
            // answered.
            client.waitForBackgroundJavaScript(3000);
            answer = ((Number) ((Map<String, Object>) questions.get(1)).get("answerIdx")).intValue();
            // (answer + 1) % 4 is always a different index from 0 to 3, so this answer is wrong:
            // answerIdx 3 clicks choice0.
            page.getHtmlElementById("choice" + ((answer + 1) % 4)).click();
            // A wrong answer shows the hint at once, before the page moves on.
            assertTrue(page.getHtmlElementById("hint").isDisplayed());
            client.waitForBackgroundJavaScript(3000);

            JSONObject saved = new JSONObject((String) page.executeJavaScript("saved").getJavaScriptResult());
            // The expected totals after one right and one wrong answer, starting from the default
            // save.
            assertEquals(65, saved.getInt("coins"));
            assertEquals(10, saved.getJSONObject("pets").getJSONObject("choco").getInt("exp"));
            assertEquals(1, saved.getInt("totalCorrect"));
            assertEquals(1, saved.getInt("cleared"));
            // bestCombo is 1 because the wrong answer ended the streak after a single right one.
            assertEquals(1, saved.getInt("bestCombo"));
            assertTrue(page.getHtmlElementById("result").isDisplayed());

            // Back on the result screen is handled by the page and returns to the lobby; back
            // again at the lobby returns false, which the activity turns into moving the task to
            // the back.
            assertEquals(true, page.executeJavaScript("window.__onBack()").getJavaScriptResult());
            assertTrue(page.getHtmlElementById("lobby").isDisplayed());
            assertEquals(false, page.executeJavaScript("window.__onBack()").getJavaScriptResult());
            // The last colour sent through setBar is the lobby's, the same colour the activity
            // shows at start.
            assertEquals("#FB9A6E", page.executeJavaScript("bars[bars.length - 1]").getJavaScriptResult());
        }
    }
}
