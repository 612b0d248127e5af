/*
 * Keeps the app's settings and per-story progress in one private SharedPreferences file. Most keys
 * are built on each call from storageScope (the official server or a fingerprint of the custom
 * URL) and accountScope (a hash of the stored account identity), so switching server or account
 * changes which values are read without moving any data. Progress is one JSON object per story,
 * read and written whole. Most writes use apply; the account identity and the token use commit, so
 * they are written before the call returns.
 */
package xyz.norrerix.storytellerv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalProgressStore {
    private static final String STORE = "storyteller-v";
    private final SharedPreferences preferences;

    public LocalProgressStore(Context context) {
        preferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    public boolean muted() {
        return preferences.getBoolean("muted", false);
    }

    public void setMuted(boolean muted) {
        preferences.edit().putBoolean("muted", muted).apply();
    }

    /**
     * An unset mode reads as "official", so a fresh install uses the official server.
     */
    public boolean usesOfficialServer() {
        if (!"custom".equals(preferences.getString("server_mode", "official"))) {
            return true;
        }
        // A stored custom URL that no longer validates falls back to the official server.
        try {
            ServerSelection.normalizeCustomUrl(customServerUrl());
            return false;
        } catch (IllegalArgumentException exception) {
            return true;
        }
    }

    public boolean serverConfigured() {
        return preferences.getBoolean("server_configured", false);
    }

    public String customServerUrl() {
        return preferences.getString("custom_server_url", "");
    }

    public String selectedServerLabel() {
        return ServerSelection.displayName(usesOfficialServer(), customServerUrl());
    }

    /**
     * With a valid custom URL this is "custom-" plus ServerSelection's fingerprint of it;
     * otherwise, including when the stored URL no longer validates, it is "official".
     */
    public String storageScope() {
        return usesOfficialServer()
                ? "official"
                : "custom-" + ServerSelection.serverFingerprint(customServerUrl());
    }

    private String accountIdentityKey() {
        return "account_identity." + storageScope();
    }

    public boolean hasAccountIdentity() {
        // An identity made only of spaces counts as missing.
        return !preferences.getString(accountIdentityKey(), "").trim().isEmpty();
    }

    public void setAccountIdentity(String identity) {
        // Blank input leaves the stored identity unchanged; the saved value is trimmed, and commit
        // writes it before returning.
        if (identity == null || identity.trim().isEmpty()) return;
        preferences.edit().putString(accountIdentityKey(), identity.trim()).commit();
    }

    /**
     * Without an identity the scope is the hash of "anonymous"; lowercasing with Locale.ROOT makes
     * "Alice" and "alice" share a scope. The hash is printed unsigned, so a hash of -1 becomes
     * "user-ffffffff".
     */
    public String accountScope() {
        String identity = preferences.getString(accountIdentityKey(), "anonymous");
        return "user-" + Integer.toUnsignedString(identity.toLowerCase(Locale.ROOT).hashCode(), 16);
    }

    public String gatewayBaseUrl(String officialBaseUrl) {
        // The official URL passed in is returned as is; a custom URL goes through the same
        // normalization used to validate it.
        return usesOfficialServer() ? officialBaseUrl : ServerSelection.normalizeCustomUrl(customServerUrl());
    }

    public void selectOfficialServer() {
        // Only the mode changes; the stored custom URL is left in place.
        preferences.edit().putString("server_mode", "official").putBoolean("server_configured", true).apply();
    }

    public void selectCustomServer(String rawUrl) {
        // Normalizing before editing means a URL rejected here throws and nothing is stored.
        String normalized = ServerSelection.normalizeCustomUrl(rawUrl);
        preferences.edit()
                .putString("server_mode", "custom")
                .putString("custom_server_url", normalized)
                .putBoolean("server_configured", true)
                .apply();
    }

    private String tokenKey() {
        return ServerSelection.tokenPreferenceKey(usesOfficialServer(), customServerUrl());
    }

    private String progressKey(String storyId) {
        // The tutorial keeps the one shared key that ServerSelection gives it.
        String namespace = "tutorial".equals(storyId) ? storyId : accountScope() + "." + storyId;
        return ServerSelection.progressPreferenceKey(usesOfficialServer(), customServerUrl(), namespace);
    }

    public String token() {
        return preferences.getString(tokenKey(), "");
    }

    public boolean setToken(String token) {
        // A null token is stored as an empty string; the result is commit's, false when the write
        // failed.
        return preferences.edit().putString(tokenKey(), token == null ? "" : token).commit();
    }

    private String adultContentKey() {
        // Adult content is both server- and account-scoped.
        return "adult_content_enabled." + storageScope() + "." + accountScope();
    }

    public boolean adultContentEnabled() { return preferences.getBoolean(adultContentKey(), false); }

    public void setAdultContentEnabled(boolean enabled) {
        preferences.edit().putBoolean(adultContentKey(), enabled).apply();
    }

    public boolean tutorialUnlocked() {
        return preferences.getBoolean("tutorial_unlocked", false);
    }

    public void unlockTutorial() {
        preferences.edit().putBoolean("tutorial_unlocked", true).apply();
    }

    public String language() {
        return preferences.getString("language", "en");
    }

    public void setLanguage(String language) {
        preferences.edit().putString("language", language).apply();
    }

    /** Per-story language, scoped by server and account. */
    public String storyLanguage(String storyId, String fallback) {
        // Example key: "story_language.official.user-ffffffff.s1".
        return preferences.getString("story_language." + storageScope() + "." + accountScope() + "." + storyId, fallback);
    }

    public void setStoryLanguage(String storyId, String language) {
        preferences.edit().putString("story_language." + storageScope() + "." + accountScope() + "." + storyId, language).apply();
    }

    public boolean autoUpdateStories() {
        // Both account-wide offline policies default to true when never set.
        return preferences.getBoolean("offline_auto_update." + storageScope() + "." + accountScope(), true);
    }

    public void setAutoUpdateStories(boolean enabled) {
        preferences.edit().putBoolean("offline_auto_update." + storageScope() + "." + accountScope(), enabled).apply();
    }

    public boolean wifiOnlyDownloads() {
        return preferences.getBoolean("offline_wifi_only." + storageScope() + "." + accountScope(), true);
    }

    public void setWifiOnlyDownloads(boolean enabled) {
        preferences.edit().putBoolean("offline_wifi_only." + storageScope() + "." + accountScope(), enabled).apply();
    }

    private String storyPolicyKey(String name, String storyId) {
        // storyPolicyKey("wifi_only", "s1") on the official server gives
        // "offline_wifi_only.official.user-ffffffff.s1", the account key plus the story id.
        return "offline_" + name + "." + storageScope() + "." + accountScope() + "." + storyId;
    }

    /** Optional per-story overrides of the account policies. Values: -1 inherit, 0 off, 1 on. */
    public int storyAutoUpdateOverride(String storyId) {
        return preferences.getInt(storyPolicyKey("auto_update", storyId), -1);
    }

    public void setStoryAutoUpdateOverride(String storyId, int value) {
        // Clamps to the three legal values: 5 is stored as 1 and -7 as -1.
        preferences.edit().putInt(storyPolicyKey("auto_update", storyId), Math.max(-1, Math.min(1, value))).apply();
    }

    public int storyWifiOnlyOverride(String storyId) {
        return preferences.getInt(storyPolicyKey("wifi_only", storyId), -1);
    }

    public void setStoryWifiOnlyOverride(String storyId, int value) {
        preferences.edit().putInt(storyPolicyKey("wifi_only", storyId), Math.max(-1, Math.min(1, value))).apply();
    }

    public boolean effectiveAutoUpdate(String storyId) {
        int override = storyAutoUpdateOverride(storyId);
        // A negative override inherits the account policy; otherwise only 1 means on, so 0 means
        // off.
        return override < 0 ? autoUpdateStories() : override == 1;
    }

    public boolean effectiveWifiOnly(String storyId) {
        int override = storyWifiOnlyOverride(storyId);
        return override < 0 ? wifiOnlyDownloads() : override == 1;
    }

    public void saveCatalogue(JSONObject catalogue) {
        preferences.edit().putString("catalogue." + storageScope() + "." + accountScope(), catalogue.toString()).apply();
    }

    public JSONObject loadCatalogue() {
        try {
            // A missing catalogue reads as "{}", and unparsable text also yields an empty object
            // rather than an exception.
            return new JSONObject(preferences.getString("catalogue." + storageScope() + "." + accountScope(), "{}"));
        } catch (JSONException exception) {
            return new JSONObject();
        }
    }

    public JSONObject load(String storyId) {
        try {
            return new JSONObject(preferences.getString(progressKey(storyId), "{}"));
        } catch (JSONException exception) {
            return new JSONObject();
        }
    }

    /**
     * Replaces the whole stored object, so callers load, change and save to update one field.
     */
    public void save(String storyId, JSONObject progress) {
        preferences.edit().putString(progressKey(storyId), progress.toString()).apply();
    }

    public int lastPlayedContentVersion(String storyId) {
        return load(storyId).optInt("last_played_content_version", 0);
    }

    public void setLastPlayedContentVersion(String storyId, int version) {
        // Versions below 1 are ignored, keeping 0 as the never-played default that
        // lastPlayedContentVersion returns.
        if (version < 1) return;
        JSONObject progress = load(storyId);
        try { progress.put("last_played_content_version", version); } catch (JSONException ignored) {}
        save(storyId, progress);
    }

    /**
     * Restart keeps the endings seen, the best completion percent and the last played version
     * marker; all other progress is dropped.
     */
    public void restart(String storyId) {
        JSONObject current = load(storyId);
        JSONArray endingsSeen = current.optJSONArray("endings_seen");
        double maxCompletion = current.optDouble("max_completion_percent", 0d);
        int version = current.optInt("last_played_content_version", 0);
        JSONObject fresh = new JSONObject();
        try {
            // A story with no endings array gets an empty one, and a version of 0 is left out,
            // matching the missing-key default.
            fresh.put("endings_seen", endingsSeen == null ? new JSONArray() : endingsSeen);
            fresh.put("max_completion_percent", maxCompletion);
            if (version > 0) fresh.put("last_played_content_version", version);
        } catch (JSONException ignored) {}
        save(storyId, fresh);
    }
}
