/*
 * Paints a black background and places one content view inside a per-style rectangle given as
 * fractions of this layout's size, while every other child fills the whole layout. setContent
 * stores the view and its aperture and requests layout; onMeasure and onLayout both scale the
 * fractions by the current size. Clipping is turned off so children may draw past their bounds.
 */
package xyz.norrerix.storytellerv;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

public final class VideoFrameLayout extends FrameLayout {
    private View content;
    private float left;
    private float top;
    private float right = 1f;
    private float bottom = 1f;

    public VideoFrameLayout(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        setClipChildren(false);
        setClipToPadding(false);
    }

    public void setContent(View video, String frameStyle) {
        this.content = video;
        float[] aperture = aperture(frameStyle);
        this.left = aperture[0];
        this.top = aperture[1];
        this.right = aperture[2];
        this.bottom = aperture[3];
        requestLayout();
    }

    public void setVideo(View video, String frameStyle) { setContent(video, frameStyle); }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (content == null) return;
        // With the default aperture the content gets the full size; wooden_painting on a 1000x600
        // frame gives 892x490.
        int contentWidth = Math.max(1, Math.round(getMeasuredWidth() * (right - left)));
        int contentHeight = Math.max(1, Math.round(getMeasuredHeight() * (bottom - top)));
        content.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.EXACTLY));
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == content) {
                // Each edge is rounded on its own, so the laid-out width or height can differ by a
                // pixel from the measured one.
                child.layout(Math.round(width * left), Math.round(height * top),
                        Math.round(width * right), Math.round(height * bottom));
            } else {
                child.layout(0, 0, width, height);
            }
        }
    }

    /**
     * Width-to-height ratio for each frame style; null or unknown styles get 1.16.
     */
    static float aspect(String frameStyle) {
        if ("polaroid_tilted".equals(frameStyle)) return 0.84628975f;
        if ("ornate_fantasy".equals(frameStyle) || "damaged_screen".equals(frameStyle)
                || "wooden_painting".equals(frameStyle)) return 1.7768332f;
        if ("fog".equals(frameStyle)) return 1.8217489f;
        if ("authored_frame".equals(frameStyle)) return 1f;
        return 1.16f;
    }

    // Fractions of the frame (left, top, right, bottom) where the video is placed.
    private static float[] aperture(String frameStyle) {
        if ("wooden_painting".equals(frameStyle)) return new float[]{0.0538f, 0.0925f, 0.9462f, 0.9086f};
        if ("polaroid_tilted".equals(frameStyle)) return new float[]{0.0553f, 0.0486f, 0.9489f, 0.7606f};
        if ("ornate_fantasy".equals(frameStyle)) return new float[]{0.0383f, 0.1073f, 0.9623f, 0.8863f};
        if ("damaged_screen".equals(frameStyle)) return new float[]{0.0359f, 0.0648f, 0.9653f, 0.933f};
        if ("fog".equals(frameStyle)) return new float[]{0.13f, 0.16f, 0.87f, 0.84f};
        if ("authored_frame".equals(frameStyle)) return new float[]{0.2065f, 0.2329f, 0.7927f, 0.7536f};
        // Null or unknown styles get the whole frame, so the content fills the layout edge to
        // edge.
        return new float[]{0f, 0f, 1f, 1f};
    }
}
