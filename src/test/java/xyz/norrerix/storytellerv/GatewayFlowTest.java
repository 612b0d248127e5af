/*
 * Robolectric tests of the app's dealings with the gateway stub. They cover sign-in and sign-out,
 * the refusal of a stored token, and the paged, searchable library with adult stories filtered
 * out. They also cover the kept catalogue once the server is gone, and back navigation.
 */
package xyz.norrerix.storytellerv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class GatewayFlowTest extends AppHarness {
    @Test
    public void signInIsRefusedOrKeptAndSignOutClearsIt() {
        launch();
        tap("Sign in");
        // Submitting the empty form gets a prompt without a refusal from the server.
        tap("Sign in");
        assertTrue(shows("Enter your name and password."));
        type("Name", "ada");
        type("Password", "wrong");
        tap("Sign in");
        waitFor("the refusal", () -> shows("Wrong name or password."));
        // A refused sign-in stores no token.
        assertEquals("", store.token());
        signIn("ada", "lantern");
        assertTrue(SessionTokenPolicy.isUsable(store.token()));
        assertTrue(store.hasAccountIdentity());
        tap("Sign out");
        assertEquals("", store.token());
        assertTrue(find("Sign in") != null);
    }

    @Test
    public void aTokenTheGatewayRefusesIsClearedAndSignInAsked() {
        store.selectCustomServer(gatewayUrl());
        // This token, stored before launch, is one that the stub refuses.
        store.setToken("left-over");
        launch();
        waitFor("sign in again", () -> shows("Your session has ended. Sign in again."));
        assertEquals("", store.token());
    }

    @Test
    public void libraryPagesSearchesAndHidesAdultStories() throws Exception {
        // Nine extra stories are added to the copied data so that the library spills onto a second
        // page.
        for (int index = 0; index < 9; index++) {
            Files.write(new File(data, "stories/extra" + index + ".json").toPath(),
                    ("{\"story_id\": \"extra" + index + "\", \"story_name\": \"Extra " + index + "\"}").getBytes());
        }
        launch();
        waitFor("two pages", () -> shows("Page 1 / 2"));
        assertFalse(shows("The Lighthouse"));
        assertFalse(shows("Tutorial"));
        tap("Next");
        assertTrue(shows("Page 2 / 2"));
        assertTrue(shows("The Lighthouse"));
        assertFalse(shows("Nightfall"));
        // The search matches regardless of case.
        type("Search stories", "LIGHT");
        tap("Search");
        assertTrue(shows("Page 1 / 1"));
        assertTrue(shows("The Lighthouse"));
        assertFalse(shows("Field Trip"));
        // Adult stories show only after the setting is on and the search runs again.
        store.setAdultContentEnabled(true);
        type("Search stories", "night");
        tap("Search");
        assertTrue(shows("Nightfall"));
    }

    @Test
    public void keptCatalogueShowsWithTheErrorWhenTheGatewayIsDown() {
        launch();
        waitFor("the catalogue", () -> shows("The Lighthouse"));
        gateway.stop(0);
        // Going to Settings and back makes the library load again from the stopped server.
        tap("Settings");
        activity.onBackPressed();
        waitFor("the error", () -> shows("Could not connect to the selected server."));
        assertTrue(shows("The Lighthouse"));
    }

    @Test
    public void backLeavesAStoryThenTwoPressesExit() {
        launch();
        tap("Tutorial");
        waitFor("the tutorial", () -> shows("Welcome, storyteller."));
        activity.onBackPressed();
        assertTrue(shows("Search"));
        // The first back press on the library only warns with a toast; the second one exits.
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
