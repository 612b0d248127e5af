/*
 * Draws 96 vertical bars from a fixed-seed random profile that tapers toward both ends, so every
 * instance shows the same shape. Callers pass playback position to set progress, which brightens
 * bars up to that point, and an energy taken from nearby bars. setPlaying starts or stops a loop
 * on the view's message queue that advances a phase every 24 ms and redraws, so the bars pulse
 * faster where local energy is high.
 */
package xyz.norrerix.storytellerv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import java.util.Random;

public final class WaveformView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] signal = new float[96];
    private boolean playing;
    private float progress;
    private float phase;
    private float playbackEnergy = 0.5f;
    private final Runnable animate = new Runnable() {
        @Override public void run() {
            if (!playing) return;
            // The phase step grows from 0.24 toward 0.76 with energy, which as an average of bars
            // is at most 1.
            phase += 0.24f + playbackEnergy * 0.52f;
            invalidate();
            postDelayed(this, 24);
        }
    };

    public WaveformView(Context context) {
        super(context);
        Random random = new Random(5461078L);
        for (int i = 0; i < signal.length; i++) {
            // The envelope is sin over 0..pi raised to 0.55, 0 at both ends and 1 in the middle,
            // with the power widening the plateau; end bars come out 0.056 to 0.2 and middle bars
            // 0.28 to 1.
            float envelope = (float) Math.pow(Math.sin(Math.PI * i / (signal.length - 1.0f)), 0.55);
            signal[i] = (0.2f + 0.8f * envelope) * (0.28f + 0.72f * random.nextFloat());
        }
        paint.setStrokeCap(Paint.Cap.ROUND);
        setContentDescription("Animated audio waveform. Tap after it finishes to replay it.");
        setMinimumHeight(dp(100));
    }

    public void setProgress(float value) {
        progress = Math.max(0f, Math.min(1f, value));
        invalidate();
    }

    // Animation speed follows the average of the bars around the current position.
    public void setPlaybackPosition(long positionMillis, long durationMillis) {
        // A zero or negative duration pins progress at 0.
        setProgress(durationMillis <= 0 ? 0 : positionMillis / (float) durationMillis);
        // With progress 0.5, center is round(47.5)=48 and bars 45..51 are averaged; at either end
        // the window shrinks to four bars.
        int center = Math.max(0, Math.min(signal.length - 1, Math.round(progress * (signal.length - 1))));
        int first = Math.max(0, center - 3);
        int last = Math.min(signal.length - 1, center + 3);
        float total = 0f;
        int count = 0;
        for (int i = first; i <= last; i++) { total += signal[i]; count++; }
        playbackEnergy = count == 0 ? 0.5f : total / count;
    }

    public void setPlaying(boolean playing) {
        if (this.playing == playing) return;
        this.playing = playing;
        // Removing first keeps at most one pending loop; stopping redraws so the bars return to
        // full height.
        removeCallbacks(animate);
        if (playing) post(animate); else invalidate();
    }

    @Override protected void onDetachedFromWindow() {
        // Stops the loop so it does not keep posting after the view leaves the window, and clears
        // playing so that a later setPlaying(true) starts it again.
        playing = false;
        removeCallbacks(animate);
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float gap = getWidth() / (float) signal.length;
        float center = getHeight() / 2f;
        paint.setStrokeWidth(Math.max(dp(2), gap * 0.52f));
        paint.setShader(new LinearGradient(0, 0, getWidth(), 0,
                new int[]{0xffff477e, 0xffef5da8, 0xff76ffc2, 0xff34d6e9},
                null, Shader.TileMode.CLAMP));
        for (int i = 0; i < signal.length; i++) {
            // Bars pulse while playing; bars past the current progress are dimmed.
            float pulse = playing ? 0.72f + 0.28f * (float) Math.sin(phase + i * 0.52f) : 1f;
            float amplitude = signal[i] * pulse * getHeight() * 0.42f;
            float x = gap * (i + 0.5f);
            // Bar i is bright when i/96 is at most progress, so progress 0 still lights bar 0.
            paint.setAlpha(i / (float) signal.length <= progress ? 255 : 92);
            canvas.drawLine(x, center - amplitude, x, center + amplitude, paint);
        }
        paint.setShader(null);
        paint.setAlpha(255);
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
