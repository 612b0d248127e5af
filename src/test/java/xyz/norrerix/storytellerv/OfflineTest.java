/*
 * Covers offline packages and settings that persist. A story is downloaded, played after the local
 * gateway server is stopped, and then removed. A newer content version must install only when
 * auto-update is on and the Wi-Fi rule allows it. Settings must read the same after the activity
 * is rebuilt. installed() asks an OfflineStoryStore, under the current storage scope, for the
 * newest English version it holds; 0 is what the test expects once a story has been removed.
 */
package xyz.norrerix.storytellerv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public class OfflineTest extends AppHarness {
    private int installed(String story) {
        return new OfflineStoryStore(activity, store.storageScope()).newestInstalledVersion(story, "en");
    }

    /** Reloads the library, as leaving and coming back does. */
    private void reloadLibrary() throws Exception {
        tap("Settings");
        activity.onBackPressed();
        waitFor("the catalogue", () -> shows("The Lighthouse"));
        // The sleep gives background work started by the reload, such as the version check and any
        // install, time to run before idle(); several asserts read the installed version right
        // after this returns, without waiting.
        Thread.sleep(300);
        idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void storyIsDownloadedPlayedWithNoGatewayAndRemoved() {
        launch();
        tapBeside("Sights and Sounds", "Download");
        waitFor("the package", () -> shows("Downloaded for offline play."));
        assertEquals(1, installed("media"));
        // Stopping the server with no delay shows that the play below comes from the package and
        // not from the network.
        gateway.stop(0);
        tap("Sights and Sounds");
        waitFor("the packaged video", () -> view(FramedVideoView.class) != null);
        tap("Library");
        tapBeside("Sights and Sounds", "Remove");
        assertEquals(0, installed("media"));
    }

    @Test
    public void newerVersionIsInstalledOnlyAsAutoUpdateAndWifiOnlyAllow() throws Exception {
        launch();
        tapBeside("The Lighthouse", "Download");
        waitFor("the package", () -> installed("lighthouse") == 1);
        editStory("lighthouse", "\"content_version\": 1", "\"content_version\": 2");
        store.setAutoUpdateStories(false);
        reloadLibrary();
        // With auto-update off, content version 2 on the server must not replace installed version
        // 1.
        assertEquals(1, installed("lighthouse"));
        store.setAutoUpdateStories(true);
        reloadLibrary();
        // Auto-update alone is not enough: the global Wi-Fi-only setting, which the settings test
        // shows starts checked, still blocks the update on a network that has no Wi-Fi transport
        // yet.
        assertEquals(1, installed("lighthouse"));
        // After this tap the story's override reads 0, and the next reload installs version 2
        // without Wi-Fi.
        tapBeside("The Lighthouse", "Wi-Fi only: inherit");
        assertEquals(0, store.storyWifiOnlyOverride("lighthouse"));
        reloadLibrary();
        waitFor("the update", () -> installed("lighthouse") == 2);
        // With the override at -1 and a Wi-Fi transport added to the active network, version 3
        // must install, so Wi-Fi satisfies the rule.
        store.setStoryWifiOnlyOverride("lighthouse", -1);
        ConnectivityManager network = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), wifi);
        editStory("lighthouse", "\"content_version\": 2", "\"content_version\": 3");
        reloadLibrary();
        waitFor("the update on Wi-Fi", () -> installed("lighthouse") == 3);
    }

    @Test
    public void settingsChangeWhatTheyNameAndSurviveARestart() {
        launch();
        tap("Settings");
        tap("Adult content");
        tap("Update offline stories automatically");
        tap("Download on Wi-Fi only");
        tap("Mute");
        // The language is typed and applied before the restart so that store.language() can be
        // checked afterwards.
        type("Language", "de");
        tap("Set language");
        assertTrue(shows("v3.2.1"));
        // A new activity is built directly with Robolectric, so the checkbox states below can only
        // come from stored settings.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap("Settings");
        // Each tapped box has flipped from its default: adult content and mute now read checked,
        // and the two download options read unchecked.
        assertTrue(((CheckBox) find("Adult content")).isChecked());
        assertFalse(((CheckBox) find("Update offline stories automatically")).isChecked());
        assertFalse(((CheckBox) find("Download on Wi-Fi only")).isChecked());
        assertTrue(((CheckBox) find("Mute")).isChecked());
        assertEquals("de", store.language());
        assertTrue(store.adultContentEnabled() && store.muted() && !store.autoUpdateStories() && !store.wifiOnlyDownloads());
    }
}
