/*
 * Base for Robolectric tests of the app: before each test it copies the gateway stub's data folder
 * into a fresh temporary directory, starts the stub HTTPS server on that copy and resets per-test
 * Android state, and after each test it stops the server. Subclasses call launch to point the
 * stored server setting at the stub and build MainActivity, then drive the UI with tap, type and
 * signIn, which search the whole view tree by text or hint. Server replies arrive off the main
 * thread, so waitFor idles the paused main looper in a loop until a condition holds, and fails the
 * test after 15 seconds.
 */
package xyz.norrerix.storytellerv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpsServer;

import gateway.GatewayStub;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts the gateway stand-in on a copy of its data, then MainActivity, and taps views by text. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * Temporary copy of the stub's data, made fresh for each test so that edits such as editStory
     * never touch the checked-in files.
     */
    protected File data;
    protected HttpsServer gateway;
    protected LocalProgressStore store;
    protected MainActivity activity;

    @Before
    public void startGateway() throws Exception {
        data = Files.createTempDirectory("gateway").toFile();
        Path source = new File("stubs/gateway/data").toPath();
        // Files.walk visits each directory before its contents, starting with the source folder
        // itself, which relativizes to an empty path and so maps onto data; every directory
        // therefore exists before any file in it is copied.
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path copy = data.toPath().resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(copy); else Files.copy(path, copy);
            }
        }
        // Port 0 lets the system pick a free port, and gatewayUrl reads the bound port back.
        gateway = GatewayStub.start(0, data, new File("stubs/gateway/localhost.jks"));
        // FileProvider keeps the first files folder it saw; each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        store = new LocalProgressStore(RuntimeEnvironment.getApplication());
        // The host's part: Robolectric's MediaPlayer plays a second of each clip.
        ShadowMediaPlayer.setMediaInfoProvider(clip -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stopGateway() {
        gateway.stop(0);
    }

    /** Changes a story in the stand-in's data, as a new release would. */
    protected void editStory(String id, String from, String to) throws Exception {
        Path story = new File(data, "stories/" + id + ".json").toPath();
        // Replaces every occurrence of from, using the platform default charset for both reading
        // and writing.
        Files.write(story, new String(Files.readAllBytes(story)).replace(from, to).getBytes());
    }

    protected String gatewayUrl() {
        return "https://localhost:" + gateway.getAddress().getPort();
    }

    /** Starts the app with the custom-server setting on the stand-in, as the README's start does. */
    protected MainActivity launch() {
        // The settings are stored before the activity is built, so its first load already goes to
        // the stub.
        store.selectCustomServer(gatewayUrl());
        store.unlockTutorial();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected void idle() {
        // Robolectric's main looper is paused, so posted work runs only when it is idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitFor(String what, BooleanSupplier condition) {
        // Each round idles the looper, then checks the condition, then sleeps 20 ms; an interrupt
        // ends the wait early and still fails the test.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException stop) {
                break;
            }
        }
        fail("Timed out waiting for " + what + "; the screen shows " + texts());
    }

    protected List<View> views() {
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        return found;
    }

    /**
     * Walks depth-first, parent before children, and includes hidden views; callers filter with
     * isShown.
     */
    private static void collect(View view, List<View> found) {
        found.add(view);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) collect(((ViewGroup) view).getChildAt(index), found);
        }
    }

    protected List<String> texts() {
        List<String> found = new ArrayList<>();
        for (View view : views()) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) found.add(((TextView) view).getText().toString());
        }
        return found;
    }

    /** The shown view whose text is exactly the given one, or null. */
    protected TextView find(String text) {
        for (View view : views()) {
            // When several shown views share the text, the first one in tree order wins.
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        }
        return null;
    }

    /** Whether a shown view's text holds the given one. */
    protected boolean shows(String text) {
        for (String shown : texts()) if (shown.contains(text)) return true;
        return false;
    }

    /** Waits until a view with exactly the text shows, then taps it. */
    protected void tap(String text) {
        waitFor(text, () -> find(text) != null);
        find(text).performClick();
        idle();
    }

    /** Taps the button with the text in the library row of the story. */
    protected void tapBeside(String story, String text) {
        waitFor(story, () -> find(story) != null);
        for (View view : views()) {
            // The button's text need only start with the given text, and its grandparent must be
            // the story title's parent, so it sits one layout deeper in the same row; visibility
            // is not checked here.
            if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)
                    && view.getParent().getParent() == find(story).getParent()) {
                view.performClick();
                idle();
                return;
            }
        }
        fail("No " + text + " beside " + story);
    }

    protected void signIn(String name, String password) {
        // The first tap opens the form; the second hits its submit button, which carries the same
        // text.
        tap("Sign in");
        type("Name", name);
        type("Password", password);
        tap("Sign in");
        waitFor("signed in", () -> find("Sign out") != null);
    }

    protected void type(String hint, String value) {
        for (View view : views()) {
            // Matches on the field's hint; setText does not idle the looper.
            if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) {
                ((EditText) view).setText(value);
                return;
            }
        }
        fail("No field " + hint);
    }

    protected <T extends View> T view(Class<T> type) {
        // Returns the first match in depth-first order, or null.
        for (View view : views()) if (type.isInstance(view)) return type.cast(view);
        return null;
    }
}
