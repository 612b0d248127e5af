/*
 * Lays out a media view and its backdrop in a centered box with the video's aspect ratio,
 * letterboxed inside whatever size this layout is given; every other child fills the whole layout.
 * setMedia, setBackdrop and setVideoSize only record state and request layout, and measuring and
 * layout both recompute the box through contentSize.
 */
package xyz.norrerix.storytellerv;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public final class VideoContentLayout extends FrameLayout {
    private View media;
    private View backdrop;
    private int videoWidth;
    private int videoHeight;

    public VideoContentLayout(Context context) {
        super(context);
    }

    public void setMedia(View media) {
        this.media = media;
        requestLayout();
    }

    public void setBackdrop(View backdrop) {
        this.backdrop = backdrop;
        requestLayout();
    }

    public void setVideoSize(int width, int height) {
        // Non-positive sizes are ignored, keeping the last valid size.
        if (width <= 0 || height <= 0) return;
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super measures every child, media and backdrop included, at FrameLayout sizes; those two
        // are then re-measured exactly to the content box, so that size is the one they keep.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int[] size = contentSize(getMeasuredWidth(), getMeasuredHeight());
        int width = View.MeasureSpec.makeMeasureSpec(size[0], View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(size[1], View.MeasureSpec.EXACTLY);
        if (backdrop != null) backdrop.measure(width, height);
        if (media != null) media.measure(width, height);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int availableWidth = right - left;
        int availableHeight = bottom - top;
        int[] size = contentSize(availableWidth, availableHeight);
        int contentLeft = (availableWidth - size[0]) / 2;
        int contentTop = (availableHeight - size[1]) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == media || child == backdrop) child.layout(contentLeft, contentTop, contentLeft + size[0], contentTop + size[1]);
            else child.layout(0, 0, availableWidth, availableHeight);
        }
    }

    private int[] contentSize(int availableWidth, int availableHeight) {
        // Until a video size is known, or when there is no space, the box is the full space, at
        // least 1x1.
        if (availableWidth <= 0 || availableHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) return new int[]{Math.max(1, availableWidth), Math.max(1, availableHeight)};
        float availableAspect = availableWidth / (float) availableHeight;
        float videoAspect = videoWidth / (float) videoHeight;
        // Wider video fills the width: a 1920x1080 video in 1000x1000 gives 1000x563, centered
        // with 218 px above and below; taller video fills the height instead.
        if (videoAspect > availableAspect) return new int[]{availableWidth, Math.max(1, Math.round(availableWidth / videoAspect))};
        return new int[]{Math.max(1, Math.round(availableHeight * videoAspect)), availableHeight};
    }
}
