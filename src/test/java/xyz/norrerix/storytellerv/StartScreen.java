package xyz.norrerix.storytellerv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: StorytellerApplication and MainActivity under Robolectric, pointed at the
 * gateway stand-in. Taps the texts given in -Dtaps (separated by |), prints the screen's texts and
 * saves it to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen extends AppHarness {
    @Test
    public void start() throws Exception {
        if (!Boolean.getBoolean("firstRun")) launch();
        else activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String text : System.getProperty("taps", "").split("\\|")) {
            if (!text.isEmpty()) tap(text);
        }
        Thread.sleep(1500);
        idle();
        System.out.println("SCREEN " + texts());
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }
}
