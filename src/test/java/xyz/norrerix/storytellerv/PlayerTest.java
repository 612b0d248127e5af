/*
 * Plays the Lighthouse story through the UI and checks the progress the store saves: answer
 * highlighting, resuming at the saved node, the chosen ending, completion and score, restart,
 * endings seen in order, the language switch, a story the app refuses, progress synced through a
 * signed-in account, and the tutorial with the server stopped. The asserts read store.load, so
 * these tests pin progress key names such as completion_percent, score_percent and endings_seen.
 */
package xyz.norrerix.storytellerv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PlayerTest extends AppHarness {
    @Test
    public void storyReachesBothEndingsResumesAndRestarts() {
        launch();
        tap("The Lighthouse");
        waitFor("the story", () -> shows("Waves break below the lighthouse."));
        tap("Continue");
        tap("The keeper");
        // The correct choice gets the answer_correct drawable as its background; Robolectric's
        // shadow reports the resource id the drawable was created from.
        assertEquals(R.drawable.answer_correct, shadowOf(find("The keeper").getBackground()).getCreatedFromResId());
        tap("Continue");
        // Leaving for the library and opening the story again must resume at the second question
        // rather than at the start.
        tap("Library");
        tap("The Lighthouse");
        waitFor("the resumed node", () -> shows("What guides the ships?"));
        tap("The light");
        tap("Continue");
        assertTrue(shows("You keep the light now."));
        JSONObject progress = store.load("lighthouse");
        assertEquals("keeper", progress.optString("ending_id"));
        // Two of two questions answered correctly, with the keeper met, gives the keeper ending at
        // 100 percent for both completion and score.
        assertEquals(100.0, progress.optDouble("completion_percent"), 0);
        assertEquals(100.0, progress.optDouble("score_percent"), 0);
        assertEquals(1, progress.optInt("last_played_content_version"));
        tap("Restart");
        // Restart zeroes the answered count, but endings_seen survives, as the final assert shows.
        assertEquals(0, store.load("lighthouse").optInt("answered_questions"));
        tap("Continue");
        tap("A gull");
        assertEquals(R.drawable.answer_incorrect, shadowOf(find("A gull").getBackground()).getCreatedFromResId());
        // A wrong answer still counts as answered, so one of two questions gives 50 percent
        // completion.
        assertEquals(50.0, store.load("lighthouse").optDouble("completion_percent"), 0);
        tap("Continue");
        tap("The light");
        tap("Continue");
        // With only one correct answer, the rank rules choose the lost ending, as RulesTest also
        // checks.
        assertTrue(shows("The fog takes the coast."));
        // Endings are kept in the order they were first reached.
        assertEquals("[\"keeper\",\"lost\"]", store.load("lighthouse").optJSONArray("endings_seen").toString());
    }

    @Test
    public void languageSwitchesAndARejectedStoryShowsItsMessage() {
        launch();
        tap("The Lighthouse");
        // The de button switches the text and stores de as this story's language; en is only the
        // default passed to storyLanguage.
        tap("de");
        assertTrue(shows("Wellen brechen unter dem Leuchtturm."));
        assertEquals("de", store.storyLanguage("lighthouse", "en"));
        tap("Library");
        tap("The Broken Riddle");
        // Loading this story is refused with the answer-count message, and the Search text is
        // still on screen afterwards.
        waitFor("the refusal", () -> shows("Question answers must be 2-4"));
        assertTrue(shows("Search"));
    }

    @Test
    public void signedInProgressComesBackMergedOnAFreshInstall() throws Exception {
        launch();
        signIn("ben", "harbour");
        tap("The Lighthouse");
        tap("Continue");
        tap("The keeper");
        tap("Continue");
        waitFor("the question", () -> shows("What guides the ships?"));
        // Saves are sent as they happen; wait until the stand-in holds the latest.
        GatewayApi api = new GatewayApi(gatewayUrl(), store.token());
        // The one-element array lets the callback replace the held response from inside the
        // lambda; a null response keeps the previous one, so the check never reads null.
        JSONObject[] held = {new JSONObject()};
        waitFor("the synced save", () -> {
            api.get("/v1/progress/lighthouse", (response, error) -> held[0] = response == null ? held[0] : response);
            // The server returns the saved progress under state, and the wait ends once that node
            // is q2, the second question.
            return "q2".equals(held[0].optJSONObject("state") == null ? "" : held[0].optJSONObject("state").optString("node"));
        });
        // Clearing the storyteller-v preferences wipes local progress, so whatever shows after
        // signing in again must come from the server.
        RuntimeEnvironment.getApplication().getSharedPreferences("storyteller-v", 0).edit().clear().commit();
        launch();
        signIn("ben", "harbour");
        tap("The Lighthouse");
        waitFor("the synced node", () -> shows("What guides the ships?"));
        // The restored progress holds the one correct answer and a revision above 0, which only
        // the server assigns.
        assertEquals(1, store.load("lighthouse").optInt("correct_answers"));
        assertTrue(store.load("lighthouse").optLong("revision") > 0);
    }

    @Test
    public void tutorialPlaysWithTheGatewayStoppedUnderItsSharedKey() {
        // The server is stopped before launch, so the tutorial has to play with no network at all.
        gateway.stop(0);
        launch();
        tap("Tutorial");
        tap("Continue");
        tap("Continue");
        tap("Continue");
        tap("The answer I choose");
        tap("Continue");
        waitFor("the ending", () -> shows("You know the ways of a story."));
        // Progress is read after switching to the official server, so the tutorial's completion
        // must sit under the shared TUTORIAL key rather than under a per-server one.
        store.selectOfficialServer();
        assertEquals(100.0, store.load(MainActivity.TUTORIAL).optDouble("completion_percent"), 0);
    }
}
