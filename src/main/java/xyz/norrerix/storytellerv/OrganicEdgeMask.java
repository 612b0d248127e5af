/*
 * Computes how visible a pixel near the border of a width by height area is, from 0 to 1. Each
 * side gets its own wavy band width from seeded sums of sines, and the result is the smallest
 * smoothstep over the pixel's distances to the four sides.
 */
package xyz.norrerix.storytellerv;

/** Pure transparent edge geometry. */
final class OrganicEdgeMask {
    private OrganicEdgeMask() {}

    static float visibleAlpha(int x, int y, int width, int height, int seed, float configuredStrength) {
        if (width <= 1 || height <= 1 || configuredStrength <= 0f) return 1f;
        // Strength is capped at 0.15, so a 200 by 100 area has a base of 15 px and each band spans
        // 3.45 to 13.2 px.
        float strength = Math.min(0.15f, Math.max(0f, configuredStrength));
        float base = Math.min(width, height) * strength;
        float u = x / (float) (width - 1);
        float v = y / (float) (height - 1);
        float left = boundary(base, v, seed, 0.17f);
        float right = boundary(base, v, seed, 1.73f);
        float top = boundary(base, u, seed, 3.11f);
        float bottom = boundary(base, u, seed, 4.87f);
        float feather = 0.18f;
        return Math.min(Math.min(Math.min(
                smooth(left * feather, left, x),
                smooth(right * feather, right, width - 1 - x)),
                smooth(top * feather, top, y)),
                smooth(bottom * feather, bottom, height - 1 - y));
    }

    private static float boundary(float base, float coordinate, int seed, float phase) {
        // Only the seed's low 16 bits shift the waves, so seeds differing only above them give the
        // same edges.
        float seedPhase = (seed & 0xffff) * 0.000173f;
        float value = 0.52f
                + 0.18f * (float) Math.sin(coordinate * 12.3f + phase + seedPhase)
                + 0.11f * (float) Math.sin(coordinate * 29.7f + phase * 2.2f - seedPhase * 0.7f)
                + 0.06f * (float) Math.sin(coordinate * 53.1f - phase * 1.7f + seedPhase * 1.3f);
        return base * Math.max(0.23f, Math.min(0.88f, value));
    }

    private static float smooth(float edge0, float edge1, float value) {
        if (edge1 <= edge0) return value >= edge1 ? 1f : 0f;
        float t = Math.max(0f, Math.min(1f, (value - edge0) / (edge1 - edge0)));
        return t * t * (3f - 2f * t);
    }
}
