/*
 * Stores downloaded stories on disk under the app's files folder, one tree per server, laid out as
 * story, then version, then either "full" or a language folder. install builds a complete package
 * in a staging folder beside the target, downloads every listed asset, writes story.json and
 * manifest.json, and only then renames staging into place. read and asset look in the full package
 * first and fall back to the language folder. installed and newestInstalledVersion count a folder
 * as present when it holds a manifest. Names pass through safe before becoming path parts.
 */
package xyz.norrerix.storytellerv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineStoryStore {
    private final File root;

    public OfflineStoryStore(Context context, String server) {
        root = new File(context.getFilesDir(), "offline-stories/" + safe(server));
    }

    public boolean installed(String storyId, int version, String language) {
        return fullManifest(storyId, version).isFile() || manifest(storyId, version, language).isFile();
    }

    public int newestInstalledVersion(String storyId, String language) {
        File storyDir = new File(root, safe(storyId));
        int newest = 0;
        File[] children = storyDir.listFiles();
        // A missing story folder, or one that cannot be listed, counts as no installed version.
        if (children == null) return 0;
        for (File child : children) {
            if (!child.isDirectory()) continue;
            try {
                // Only numeric folder names count: with folders 3, 5 and notes, the result is 5 if
                // folder 5 holds a manifest, else 3 if it does.
                int version = Integer.parseInt(child.getName());
                if (new File(child, "full/manifest.json").isFile() || new File(child, safe(language) + "/manifest.json").isFile()) {
                    newest = Math.max(newest, version);
                }
            } catch (NumberFormatException ignored) {}
        }
        return newest;
    }

    public JSONObject read(String storyId, int version, String language) throws Exception {
        File storyFile = new File(fullPackageDir(storyId, version), "story.json");
        // If neither file exists, opening the stream below throws FileNotFoundException.
        if (!storyFile.isFile()) storyFile = new File(packageDir(storyId, version, language), "story.json");
        byte[] bytes = new byte[(int) storyFile.length()];
        try (FileInputStream input = new FileInputStream(storyFile)) {
            int offset = 0;
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                // Stops at end of stream, so a file that shrank after its length was taken leaves
                // the buffer's tail zeroed instead of looping.
                if (read <= 0) break;
                offset += read;
            }
        }
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    public File asset(String storyId, int version, String language, String logicalName) {
        // Logical names are sanitized as at install, so "bg/forest" is looked up as
        // "bg_forest.asset"; null means neither package has it.
        File stored = new File(fullPackageDir(storyId, version), "assets/" + safe(logicalName) + ".asset");
        if (!stored.isFile()) stored = new File(packageDir(storyId, version, language), "assets/" + safe(logicalName) + ".asset");
        return stored.isFile() ? stored : null;
    }

    public void install(
            JSONObject release,
            String requestedLanguage,
            OfflineStoryStore.Progress progress) throws Exception {
        String storyId = release.getString("story_id");
        // Version comes from the release, then from the story, then defaults to 1; the story
        // object is fetched even when the release has a version, so a release without a story
        // throws here.
        int version = release.optInt("content_version", release.getJSONObject("story").optInt("content_version", 1));
        File destination = fullPackageDir(storyId, version);
        // A nanoTime suffix keeps staging folders apart, and mkdirs also creates the story and
        // version folders.
        File staging = new File(destination.getParentFile(), "full.staging-" + System.nanoTime());
        if (!staging.mkdirs()) throw new IllegalStateException("Offline staging folder could not be created");
        try {
            JSONObject story = release.getJSONObject("story");
            story.put("story_id", storyId);
            story.put("story_name", release.optString("story_name", story.optString("story_name")));
            write(new File(staging, "story.json"), story.toString());
            File assets = new File(staging, "assets");
            if (!assets.mkdirs()) throw new IllegalStateException("Offline media folder could not be created");
            JSONObject catalogue = story.optJSONObject("assets");
            // The total counts every catalogue entry, including ones that turn out not to need a
            // download.
            int totalAssets = catalogue == null ? 0 : catalogue.length();
            int doneAssets = 0;
            if (catalogue != null) for (Iterator<String> names = catalogue.keys(); names.hasNext();) {
                String name = names.next();
                JSONObject metadata = catalogue.optJSONObject(name);
                if (OfflineStoryStore.shouldDownloadForCompletePackage(metadata)) {
                    String url = metadata.optString("url");
                    String source = metadata.optString("source");
                    // Entries with no URL or a drawable: source are not fetched but still count
                    // toward progress.
                    if (!url.isEmpty() && !source.startsWith("drawable:")) {
                        File target = new File(assets, safe(name) + ".asset");
                        AssetDownloader.download(
                                url,
                                target,
                                metadata.optLong("size_bytes", -1L),
                                metadata.optString("sha256"),
                                null);
                        // A missing file after the download aborts the whole install.
                        if (!target.isFile()) throw new IllegalStateException("Offline media was not stored: " + name);
                    }
                    if (progress != null) progress.update("Downloading story media\u2026 " + (++doneAssets) + " / " + Math.max(1, totalAssets));
                }
            }
            JSONArray availableLanguages = new JSONArray();
            JSONObject locales = story.optJSONObject("locales");
            // The manifest's language list is the keys of the story's locales object.
            if (locales != null) for (Iterator<String> names = locales.keys(); names.hasNext();) availableLanguages.put(names.next());
            JSONObject finalManifest = new JSONObject()
                    .put("story_id", storyId)
                    .put("content_version", version)
                    .put("complete_media", true)
                    .put("languages", availableLanguages)
                    .put("installed_at", System.currentTimeMillis());
            write(new File(staging, "manifest.json"), finalManifest.toString());
            File parent = destination.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) throw new IllegalStateException("Offline story folder could not be created");
            // An older copy of this version is deleted first, since renameTo onto an existing
            // folder can fail.
            if (destination.exists()) deleteTree(destination);
            if (!staging.renameTo(destination)) throw new IllegalStateException("Offline story could not be activated atomically");
        } catch (Exception ex) {
            // On any failure the staging folder is removed and the exception rethrown.
            deleteTree(staging);
            throw ex;
        }
    }

    public void remove(String storyId, int version, String language) {
        File full = fullPackageDir(storyId, version);
        // Each folder is deleted only when its canonical path lies inside root.
        if (isWithinRoot(full)) deleteTree(full);
        File legacy = packageDir(storyId, version, language);
        if (isWithinRoot(legacy)) deleteTree(legacy);
    }

    private File manifest(String storyId, int version, String language) {
        return new File(packageDir(storyId, version, language), "manifest.json");
    }

    private File fullManifest(String storyId, int version) {
        return new File(fullPackageDir(storyId, version), "manifest.json");
    }

    private File fullPackageDir(String storyId, int version) {
        return new File(root, safe(storyId) + "/" + version + "/full");
    }

    private File packageDir(String storyId, int version, String language) {
        return new File(root, safe(storyId) + "/" + version + "/" + safe(language));
    }

    private boolean isWithinRoot(File file) {
        // The separator after root stops a sibling such as "official-old" matching "official", and
        // root itself never matches; any error returns false.
        try { return file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator); }
        catch (Exception ignored) { return false; }
    }

    private static void write(File file, String value) throws Exception {
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IllegalStateException("Folder could not be created");
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(value.getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
    }

    private static void deleteTree(File file) {
        if (file == null || !file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        // Files that cannot be deleted now are scheduled for deletion when the JVM exits.
        if (!file.delete()) file.deleteOnExit();
    }

    static boolean belongsToLanguage(JSONObject manifest, String requestedLanguage) {
        String nativeLanguage = manifest.optString("language").trim();
        // A single recorded language wins and is compared ignoring case, so "EN" matches "en" but
        // not "fr".
        if (!nativeLanguage.isEmpty()) return nativeLanguage.equalsIgnoreCase(requestedLanguage);
        // Without a recorded language or language list, the package matches every language.
        JSONArray languages = manifest.optJSONArray("languages");
        if (languages == null || languages.length() == 0) return true;
        for (int index = 0; index < languages.length(); index++) if (requestedLanguage.equalsIgnoreCase(languages.optString(index))) return true;
        return false;
    }

    /**
     * Every character other than letters, digits, dot, underscore and hyphen becomes an
     * underscore, so "my story" becomes "my_story"; null becomes "unknown".
     */
    static String safe(String value) { return value == null ? "unknown" : value.replaceAll("[^A-Za-z0-9._-]", "_"); }

    public interface Progress { void update(String message); }

    static boolean shouldDownloadForCompletePackage(JSONObject asset) {
        // A complete package keeps every listed asset.
        return asset != null;
    }
}
