package xyz.norrerix.storytellerv;

/** The photo reveal presets and the overlay drawable of each. */
public final class PhotoTransformPreset {
    private PhotoTransformPreset() {
    }

    public static boolean isSupported(String presetId) {
        return overlayDrawable(presetId) != 0;
    }

    /** Returns 0 for an unknown preset id. */
    public static int overlayDrawable(String presetId) {
        if ("apocalypse_grime".equals(presetId)) return R.drawable.photo_overlay_apocalypse_grime;
        if ("dreamlight".equals(presetId)) return R.drawable.photo_overlay_dreamlight;
        if ("frost".equals(presetId)) return R.drawable.photo_overlay_frost;
        if ("spectral_fog".equals(presetId)) return R.drawable.photo_overlay_spectral_fog;
        return 0;
    }
}
