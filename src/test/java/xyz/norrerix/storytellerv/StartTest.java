/*
 * Checks a fresh MainActivity built directly with Robolectric rather than through launch(). The
 * first screen must open the server choice with night mode, the osmdroid user agent, the app
 * theme, background colour and font. Choosing the official server and then a custom one must both
 * work, and an http address must be refused while the earlier custom server stays selected. The
 * last test walks R's nested classes to confirm that every committed id resolves to its own type
 * and name.
 */
package xyz.norrerix.storytellerv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.res.ResourcesCompat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.osmdroid.config.Configuration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppHarness {
    @Test
    public void firstRunOpensTheServerChoiceInTheAppTheme() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // osmdroid's user agent is the package name followed by the version name.
        assertEquals("xyz.norrerix.storytellerv/3.2.1", Configuration.getInstance().getUserAgentValue());
        assertEquals(R.style.Theme_StorytellerV, activity.getThemeResId());
        assertTrue(shows("Choose a server"));
        assertEquals(activity.getColor(R.color.stv_bg), ((ColorDrawable) view(ScrollView.class).getBackground()).getColor());
        assertEquals(ResourcesCompat.getFont(activity, R.font.lora_variable), find("Choose a server").getTypeface());
    }

    @Test
    public void serverChoiceTakesOfficialAndCustomAndKeepsItOnABadAddress() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(ServerSelection.OFFICIAL_LABEL);
        assertTrue(shows(ServerSelection.OFFICIAL_LABEL));
        assertTrue(store.serverConfigured());
        tap("Server");
        type("https://", gatewayUrl() + "/");
        tap("Use custom server");
        waitFor("the custom server's library", () -> shows("The Lighthouse"));
        assertTrue(shows("Custom server · localhost:" + gateway.getAddress().getPort()));
        tap("Server");
        type("https://", "http://localhost:1");
        tap("Use custom server");
        assertTrue(shows("Custom servers must use HTTPS."));
        // After the refusal, the stored base URL is still the custom one, without the trailing
        // slash typed earlier; the official URL is only the fallback argument.
        assertEquals(gatewayUrl(), store.gatewayBaseUrl(BuildConfig.OFFICIAL_GATEWAY_URL));
    }

    @Test
    public void everyCommittedIdNamesItsResource() throws Exception {
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // Each field in R's nested classes is a static int, so getInt(null) reads it.
                int id = field.getInt(null);
                assertEquals(type.getSimpleName(), RuntimeEnvironment.getApplication().getResources().getResourceTypeName(id));
                // Resource names containing dots appear in R with underscores, so the entry name
                // is mapped the same way before the comparison.
                assertEquals(field.getName(), RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id).replace('.', '_'));
            }
        }
    }
}
