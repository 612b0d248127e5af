/*
 * Runs once when the process starts, before any screen, to set app-wide defaults for theming and
 * for map tile requests.
 */
package xyz.norrerix.storytellerv;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import org.osmdroid.config.Configuration;

public final class StorytellerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        // Map tile servers see requests as the package name, a slash, then the version name.
        Configuration.getInstance().setUserAgentValue(getPackageName() + "/" + BuildConfig.VERSION_NAME);
    }
}
