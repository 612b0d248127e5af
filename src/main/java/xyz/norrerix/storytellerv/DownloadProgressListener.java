package xyz.norrerix.storytellerv;

import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Download progress listener that passes the captured activity, slot, story and asset ids and
 * state text, plus the byte counts, to one MainActivity method.
 */
public final class DownloadProgressListener implements AssetDownloader.Listener {
    public final MainActivity activity;
    public final LinearLayout slot;
    public final String storyId;
    public final String assetId;
    public final TextView state;

    public DownloadProgressListener(MainActivity activity, LinearLayout slot, String storyId, String assetId, TextView state) {
        this.activity = activity;
        this.slot = slot;
        this.storyId = storyId;
        this.assetId = assetId;
        this.state = state;
    }

    @Override
    public final void progress(long downloaded, long total) {
        // Arguments keep the constructor's capture order.
        MainActivity.showDownloadProgress(this.activity, this.slot, this.storyId, this.assetId, this.state, downloaded, total);
    }
}
