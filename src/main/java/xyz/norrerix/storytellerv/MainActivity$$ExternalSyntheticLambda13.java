package xyz.norrerix.storytellerv;

import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Download progress listener that passes the captured activity, layout, two strings and text view,
 * plus the byte counts, to one MainActivity method.
 */
public final class MainActivity$$ExternalSyntheticLambda13 implements AssetDownloader.Listener {
    public final MainActivity f$0;
    public final LinearLayout f$1;
    public final String f$2;
    public final String f$3;
    public final TextView f$4;

    public MainActivity$$ExternalSyntheticLambda13(MainActivity mainActivity, LinearLayout linearLayout, String firstValue, String secondValue, TextView textView) {
        this.f$0 = mainActivity;
        this.f$1 = linearLayout;
        this.f$2 = firstValue;
        this.f$3 = secondValue;
        this.f$4 = textView;
    }

    @Override
    public final void progress(long downloaded, long total) {
        // Arguments keep the constructor's capture order.
        MainActivity.$r8$lambda$QN0sadRX_qL54IfEuMnh3FL4VHY(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, downloaded, total);
    }
}
