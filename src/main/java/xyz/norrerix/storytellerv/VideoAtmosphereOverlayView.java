/*
 * Draws a layer of soft glowing dots over video for three named presets, drifting over time unless
 * the device is low on RAM or motion is static. The constructor fixes all per-view state once: a
 * clamped strength, a per-preset alpha multiplier, and 112 particles of four random values each
 * (x, y, depth, seed, each in 0 to 1). onDraw turns those values plus seconds since construction
 * into positions, sizes and alphas, and when animating it requests the next frame itself.
 */
package xyz.norrerix.storytellerv;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

import java.util.Random;

public final class VideoAtmosphereOverlayView extends View {
    private static final int PARTICLE_COUNT = 112;
    private final String preset;
    private final float strength;
    private final float visibilityMultiplier;
    private final boolean animate;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] particles = new float[PARTICLE_COUNT * 4];
    private final long epoch;

    public VideoAtmosphereOverlayView(Context context, String preset, float strength, String seed, String motion) {
        super(context);
        this.preset = preset;
        // Strength is held to 0.45..1, so 0.2 becomes 0.45 and 3 becomes 1.
        this.strength = Math.max(0.45f, Math.min(1f, strength));
        visibilityMultiplier = motionBoost(preset);
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean lowRam = manager != null && manager.isLowRamDevice();
        // Any motion value other than "static", including null, animates.
        animate = !lowRam && !"static".equals(motion);
        // The generator is seeded from the seed and preset hashes, so equal inputs give equal
        // layouts; a null seed hashes as 0, leaving the preset hash alone to pick the layout.
        Random random = new Random((seed == null ? 0 : seed.hashCode()) ^ preset.hashCode());
        for (int i = 0; i < particles.length; i += 4) {
            particles[i] = random.nextFloat();
            particles[i + 1] = random.nextFloat();
            particles[i + 2] = random.nextFloat();
            particles[i + 3] = random.nextFloat();
        }
        epoch = System.currentTimeMillis();
        setContentDescription(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Any other preset draws nothing and, by returning here, never schedules another frame.
        if (!"dust".equals(preset) && !"embers".equals(preset) && !"fantasy_light".equals(preset)) return;
        float time = (System.currentTimeMillis() - epoch) / 1000f;
        int width = getWidth();
        int height = getHeight();
        // 176 floats is 44 particles, so fantasy_light draws fewer, larger glows while the other
        // presets use all 112.
        int limit = "fantasy_light".equals(preset) ? 176 : particles.length;
        for (int i = 0; i < limit; i += 4) {
            float depth = particles[i + 2];
            float seed = particles[i + 3];
            if ("fantasy_light".equals(preset)) {
                drawFantasyLight(canvas, width, height, time, i, depth, seed);
                continue;
            }
            boolean embers = "embers".equals(preset);
            float rise = embers ? 0.046f * depth + 0.022f : 0.008f * depth + 0.002f;
            float swirl = animate ? (embers ? 0.006f : 0.002f) * time * (seed - 0.5f) : 0f;
            float x = particles[i] + swirl;
            // The double modulo wraps negative swirl back into 0..1: an x of -0.1 gives 0.9, while
            // 0.3 stays 0.3.
            x = ((x % 1f) + 1f) % 1f;
            float y = animate ? (particles[i + 1] - rise * time) % 1f : particles[i + 1];
            // Java's % keeps the sign, so with y 0.3, rise 0.01 and time 50 the remainder is -0.2
            // and this shifts it to 0.8, wrapping risen particles back to the bottom.
            if (y < 0f) y += 1f;
            float drift = animate ? (float) Math.sin(time * 0.7 + seed * 14f) * width * 0.008f : 0f;
            float px = x * width + drift;
            float py = y * height;
            float nearEdge = Math.min(Math.min(x, 1f - x), Math.min(y, 1f - y));
            // Only particles near an edge show: fade is 1 within 0.06 of an edge and 0 beyond
            // 0.31. A nearEdge of 0.185 gives 0.5, which the smoothstep below keeps at 0.5.
            float fade = clamp01((0.31f - nearEdge) / 0.25f);
            fade = fade * fade * (3f - 2f * fade);
            if (fade < 0.035f) continue;
            // Embers doubles and dust triples the alpha before it is clamped to 0..255: with
            // strength 1, seed 0.5 and fade 1, embers gives 185*0.725*2=268, clamped to 255, and
            // dust gives 112*0.725*3=244.
            int alpha = boostedAlpha((embers ? 185f : 112f) * strength * (0.45f + 0.55f * seed) * fade);
            float radius = (embers ? 2.1f : 1.2f) + depth * (embers ? 5.2f : 3.6f);
            int color = embers ? (seed > 0.48f ? 0xffffb532 : 0xffff5a1f) : 0xffffe4b5;
            // The gradient is rebuilt for each particle on each frame because its center moves;
            // the shader is cleared after drawing so later draws with this paint start plain.
            paint.setShader(new RadialGradient(px, py, radius * 2.4f, new int[]{
                    Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)),
                    Color.argb(alpha / 3, Color.red(color), Color.green(color), Color.blue(color)),
                    Color.TRANSPARENT}, new float[]{0f, 0.38f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(px, py, radius * 2.4f, paint);
            paint.setShader(null);
        }
        // Static overlays draw once per invalidation; only animating ones queue the next frame.
        if (animate) postInvalidateOnAnimation();
    }

    // Draws one large soft glow for the fantasy_light preset, drifting slowly when animated.
    private void drawFantasyLight(Canvas canvas, int width, int height, float time, int i, float depth, float seed) {
        float drift = animate ? 0.004f * time * (seed - 0.5f) : 0f;
        float x = particles[i] + drift;
        x = ((x % 1f) + 1f) % 1f;
        float y = particles[i + 1] + (animate ? (float) Math.sin(time * 0.24 + seed * 9f) * 0.018f : 0f);
        // edgeFade is 1 within 0.08 of an edge and 0 beyond 0.38, then floored at 0.12 so glows in
        // the middle stay faintly visible.
        float edgeFade = clamp01((0.38f - Math.min(Math.min(x, 1f - x), Math.min(y, 1f - y))) / 0.30f);
        edgeFade = Math.max(0.12f, edgeFade);
        float px = x * width;
        float py = y * height;
        // Radius is in pixels: 16 to 64 times strength, so 7.2 to 64 across the strength range.
        float radius = (16f + depth * 48f) * strength;
        int color = seed > 0.52f ? 0xff84fff0 : 0xffffd286;
        int alpha = boostedAlpha(92f * strength * (0.45f + 0.55f * seed) * edgeFade);
        paint.setShader(new RadialGradient(px, py, radius, new int[]{
                Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)),
                Color.argb(alpha / 3, Color.red(color), Color.green(color), Color.blue(color)),
                Color.TRANSPARENT}, new float[]{0f, 0.28f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(px, py, radius, paint);
        paint.setShader(null);
    }

    private static float motionBoost(String preset) {
        if ("embers".equals(preset)) return 2.0f;
        if ("dust".equals(preset) || "fantasy_light".equals(preset)) return 3.0f;
        return 1.0f;
    }

    private int boostedAlpha(float alpha) {
        return Math.max(0, Math.min(255, Math.round(alpha * visibilityMultiplier)));
    }

    private static float clamp01(float value) { return Math.max(0f, Math.min(1f, value)); }
}
