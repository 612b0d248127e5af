/*
 * Drives MainActivity through the "Sights and Sounds" story under Robolectric with native
 * graphics. It checks that each media presentation puts the expected view on screen, that the
 * downloaded clip lands in the cache at its source size, that looping audio plays and obeys Mute,
 * and that a progress callback and a bad checksum show their texts. The player is read from
 * MainActivity's private audio field by reflection, so renaming that field breaks the helper and
 * every audio assert.
 */
package xyz.norrerix.storytellerv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest extends AppHarness {
    /**
     * Returns the current activity's MediaPlayer, which can still be null before playback begins;
     * that is why the waits below test for null first. A missing or renamed field becomes an
     * AssertionError that carries the reflective cause.
     */
    private MediaPlayer audio() {
        try {
            Field field = MainActivity.class.getDeclaredField("audio");
            field.setAccessible(true);
            return (MediaPlayer) field.get(activity);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    @Test
    public void eachPresentationAudioAndFramedImageShowAndMuteReachesThePlayer() throws Exception {
        launch();
        tap("Sights and Sounds");
        waitFor("the downloaded video", () -> view(FramedVideoView.class) != null);
        // The first presentation wraps the video in VideoContentLayout; the later taps expect
        // VideoFrameLayout and then the atmosphere overlay, so the story's node order must match
        // this sequence of Continue taps.
        assertTrue(view(FramedVideoView.class).getParent() instanceof VideoContentLayout);
        File cached = new File(activity.getCacheDir(), "assets/media/clip");
        // The cached copy is stored without an extension, and its length must equal the source
        // file's byte count, showing that the whole clip was written.
        assertEquals(Files.size(new File(data, "media/clip.mp4").toPath()), cached.length());
        tap("Continue");
        // The cached clip is reused at once, with no download.
        assertEquals(0.8f, view(FramedVideoView.class).getAlpha(), 0.001f);
        tap("Continue");
        assertTrue(view(FramedVideoView.class).getParent() instanceof VideoFrameLayout);
        tap("Continue");
        assertNotNull(view(VideoFrameLayout.class));
        tap("Continue");
        assertNotNull(view(VideoAtmosphereOverlayView.class));
        tap("Continue");
        waitFor("the waveform", () -> view(WaveformView.class) != null);
        // audio() is read again on each poll because the field may be null or not yet playing
        // until the audio node has loaded.
        waitFor("the playing audio", () -> audio() != null && audio().isPlaying());
        assertTrue(audio().isLooping());
        tap("Mute");
        assertTrue(store.muted());
        // Mute must reach the live player and not just the stored setting: Robolectric's shadow
        // records the volume it was given, and 0 means silent.
        assertEquals(0f, shadowOf(audio()).getLeftVolume(), 0);
        tap("Continue");
        waitFor("the framed image", () -> view(IrregularSoftEdgeImageView.class) != null);
        assertTrue(view(IrregularSoftEdgeImageView.class).getParent() instanceof VideoFrameLayout);
    }

    @Test
    public void downloadShowsItsProgressAndAWrongChecksumItsMessage() throws Exception {
        LinearLayout slot = new LinearLayout(org.robolectric.RuntimeEnvironment.getApplication());
        TextView state = new TextView(slot.getContext());
        slot.addView(state);
        launch();
        // The listener is called directly with 3072 of 6144 bytes; after idle() the label must
        // read 3 KB of 6 KB, that is 3072/1024 and 6144/1024.
        new DownloadProgressListener(activity, slot, "media", "clip", state).progress(3072, 6144);
        idle();
        assertEquals("Downloading media · clip: 3 KB of 6 KB", state.getText().toString());
        // The story now names a sha256 that the clip's bytes cannot match, so the download must
        // fail with the mismatch message and leave no cache file behind.
        editStory("media", "\"file\": \"clip.mp4\",", "\"file\": \"clip.mp4\", \"sha256\": \"00\",");
        tap("Sights and Sounds");
        waitFor("the checksum message", () -> shows("Asset checksum mismatch"));
        assertFalse(new File(activity.getCacheDir(), "assets/media/clip").exists());
    }
}
