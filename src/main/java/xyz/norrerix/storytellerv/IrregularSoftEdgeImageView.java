/*
 * Draws the view's image with a ragged, feathered transparent border whose shape comes from a seed
 * string. With the effect on, onDraw renders the ordinary image once into an offscreen bitmap,
 * scales each pixel's alpha by OrganicEdgeMask, and caches the result in rendered until something
 * sets dirty. The setters and a new drawable set dirty; a size change and detaching also free the
 * cached bitmap, so the next draw rebuilds it. The same seed, image and size give the same edge.
 */
package xyz.norrerix.storytellerv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** Draws its image with deterministic, irregular transparent edges. */
public final class IrregularSoftEdgeImageView extends AppCompatImageView {
    private boolean irregularSoftEdges;
    /**
     * Used when no seed is set and restored when setEdgeSeed gets null; its hashCode becomes the
     * mask seed.
     */
    private String edgeSeed = "storyteller-v";
    private Bitmap rendered;
    private boolean dirty = true;

    public IrregularSoftEdgeImageView(Context context) { super(context); }
    public IrregularSoftEdgeImageView(Context context, AttributeSet attrs) { super(context, attrs); }
    public IrregularSoftEdgeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIrregularSoftEdges(boolean enabled) {
        irregularSoftEdges = enabled;
        dirty = true;
        invalidate();
    }

    public void setEdgeSeed(String seed) {
        edgeSeed = seed == null ? "storyteller-v" : seed;
        dirty = true;
        invalidate();
    }

    @Override public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        dirty = true;
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        dirty = true;
        recycleRendered();
    }

    @Override protected void onDraw(Canvas canvas) {
        // The mask divides by width - 1 and height - 1, so views one pixel wide or tall draw
        // unmasked, as they do when the effect is off.
        if (!irregularSoftEdges || getWidth() <= 1 || getHeight() <= 1) {
            super.onDraw(canvas);
            return;
        }
        if (dirty || rendered == null) rebuild();
        if (rendered != null) canvas.drawBitmap(rendered, 0, 0, null);
    }

    private void rebuild() {
        recycleRendered();
        int width = getWidth();
        int height = getHeight();
        if (width <= 1 || height <= 1) return;
        Bitmap scene = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Lets the base class draw the image, with its usual scaling, into the offscreen bitmap
        // instead of the screen.
        super.onDraw(new Canvas(scene));
        int[] pixels = new int[width * height];
        scene.getPixels(pixels, 0, width, 0, 0, width, height);
        int seed = edgeSeed.hashCode();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                float visible = OrganicEdgeMask.visibleAlpha(x, y, width, height, seed, 0.15f);
                // Rounds to nearest: alpha 200 at visibility 0.5 gives 200 * 0.5 + 0.5 = 100.5,
                // stored as 100, while the colour bits are kept below.
                int alpha = (int) ((pixels[index] >>> 24 & 0xff) * visible + 0.5f);
                pixels[index] = (alpha << 24) | (pixels[index] & 0x00ffffff);
            }
        }
        rendered = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        // The masked pixels now live in rendered, so the scratch bitmap is freed at once.
        scene.recycle();
        dirty = false;
    }

    private void recycleRendered() {
        if (rendered != null) {
            rendered.recycle();
            rendered = null;
        }
    }

    @Override protected void onDetachedFromWindow() {
        recycleRendered();
        super.onDetachedFromWindow();
    }
}
