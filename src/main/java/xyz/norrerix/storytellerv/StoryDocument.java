/*
 * Loads a story definition from JSON, picks a locale, and throws JSONException when the story
 * breaks an authoring rule. After construction, callers look up nodes, localised text and asset
 * ids, count questions, and pick an ending from a map of flags. The constructor sets every field
 * before calling validate, because validate resolves image assets through imageAssetId, which
 * needs language and assets. root is a separately parsed copy of the input, and availableLanguages
 * reads it.
 */
package xyz.norrerix.storytellerv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StoryDocument {
    public final String id;
    public final String name;
    public final String startNode;
    public final String language;
    /**
     * Defaults to 1 when the story omits content_version.
     */
    public final int contentVersion;
    public final JSONObject root;
    public final JSONObject nodes;
    public final JSONObject locale;
    public final JSONObject assets;
    public final JSONArray endings;

    /**
     * Throws when start_node is missing, blank or not a key of nodes, and when nodes, locales or
     * endings are missing. If the preferred language has no locale, the first key from the locales
     * iterator is used; an empty locales object ends in NoSuchElementException from that iterator
     * instead.
     */
    public StoryDocument(JSONObject story, String preferredLanguage) throws JSONException {
        this.root = new JSONObject(story.toString());
        this.id = story.optString("story_id", "tutorial");
        this.contentVersion = story.optInt("content_version", 1);
        this.startNode = require(story, "start_node");
        this.nodes = story.getJSONObject("nodes");
        if (!nodes.has(startNode)) throw new JSONException("start_node does not exist");
        JSONObject locales = story.getJSONObject("locales");
        JSONObject selected = locales.optJSONObject(preferredLanguage);
        String selectedLanguage = preferredLanguage;
        if (selected == null) {
            selectedLanguage = locales.keys().next();
            selected = locales.getJSONObject(selectedLanguage);
        }
        this.language = selectedLanguage;
        this.locale = selected;
        // The localised "story.name" comes first, then the top-level story_name, then "Story".
        this.name = locale.optString("story.name", story.optString("story_name", "Story"));
        // A missing assets object becomes an empty one, so asset() returns null instead of
        // failing.
        this.assets = story.optJSONObject("assets") == null
                ? new JSONObject() : story.getJSONObject("assets");
        this.endings = story.getJSONArray("endings");
        validate();
    }

    public JSONObject node(String id) throws JSONException {
        return nodes.getJSONObject(id);
    }

    /**
     * Untranslated keys are returned as themselves, so a missing string shows its key.
     */
    public String text(String key) {
        return locale.optString(key, key);
    }

    /**
     * A per-language map takes precedence over asset_id. If the map lacks the current language,
     * the result is "": with {"en":"a1"} and language "de" it returns "".
     */
    public String mediaAssetId(JSONObject media) {
        JSONObject selected = media.optJSONObject("asset_by_language");
        return selected == null ? media.optString("asset_id") : selected.optString(language);
    }

    /**
     * validate requires this to resolve to a non-empty id that points at an image asset.
     */
    public String imageAssetId(JSONObject image) {
        JSONObject selected = image.optJSONObject("asset_by_language");
        return selected == null ? image.optString("asset_id") : selected.optString(language);
    }

    public JSONObject asset(String id) {
        return assets.optJSONObject(id);
    }

    /**
     * Lists every locale in the story, sorted alphabetically, whichever language was chosen.
     */
    public List<String> availableLanguages() {
        ArrayList<String> languages = new ArrayList<>();
        JSONObject locales = root.optJSONObject("locales");
        Iterator<String> keys = locales.keys();
        while (keys.hasNext()) languages.add(keys.next());
        Collections.sort(languages);
        return languages;
    }

    /**
     * Counts nodes with a "question" object and never returns 0, so dividing by it cannot divide
     * by zero.
     */
    public int totalQuestions() {
        int count = 0;
        Iterator<String> keys = nodes.keys();
        while (keys.hasNext()) {
            if (nodes.optJSONObject(keys.next()).optJSONObject("question") != null) count++;
        }
        return Math.max(1, count);
    }

    /**
     * Endings are tried in ascending rank, and the first one that has no conditions or matches all
     * of them wins. Collections.sort is stable, so equal ranks keep their array order. With rank 1
     * requiring score gte 80 and an unconditional rank 5, a score of 60 picks rank 5. validate
     * makes the highest-ranked ending unconditional, so the throw below is reached only if that
     * rule is broken.
     */
    public String chooseEnding(JSONObject flags) throws JSONException {
        ArrayList<JSONObject> ordered = new ArrayList<>();
        for (int index = 0; index < endings.length(); index++) {
            ordered.add(endings.getJSONObject(index));
        }
        Collections.sort(ordered, (left, right) -> Integer.compare(
                left.optInt("rank", Integer.MAX_VALUE), right.optInt("rank", Integer.MAX_VALUE)));
        for (JSONObject ending : ordered) {
            JSONArray conditions = ending.optJSONArray("conditions");
            if (conditions == null || conditions.length() == 0 || matches(conditions, flags)) {
                return ending.getString("id");
            }
        }
        throw new JSONException("No fallback ending");
    }

    /**
     * Every ending needs an integer rank, and the highest rank, taking the first on ties, must
     * have no conditions. Capture ids are collected in a first pass, so a photo_reveal may refer
     * to a photo_capture node anywhere in the map.
     */
    private void validate() throws JSONException {
        if (endings.length() == 0) throw new JSONException("At least one ending is required");
        JSONObject fallback = null;
        int fallbackRank = Integer.MIN_VALUE;
        for (int index = 0; index < endings.length(); index++) {
            JSONObject ending = endings.getJSONObject(index);
            int rank = ending.getInt("rank");
            if (rank > fallbackRank) {
                fallbackRank = rank;
                fallback = ending;
            }
        }
        if (fallback != null && fallback.optJSONArray("conditions") != null
                && fallback.optJSONArray("conditions").length() > 0) {
            throw new JSONException("Last-ranked ending must be unconditional");
        }
        HashSet<String> captureIds = new HashSet<>();
        Iterator<String> keys = nodes.keys();
        while (keys.hasNext()) {
            JSONObject node = nodes.getJSONObject(keys.next());
            if ("photo_capture".equals(node.optString("type"))) {
                String captureId = node.optString("capture_id");
                if (captureId.trim().isEmpty()) {
                    throw new JSONException("Photo capture needs capture_id");
                }
                captureIds.add(captureId);
            }
        }
        keys = nodes.keys();
        while (keys.hasNext()) {
            JSONObject node = nodes.getJSONObject(keys.next());
            JSONObject question = node.optJSONObject("question");
            if (question != null) {
                // A question without an answers array throws here; otherwise it must have 2 to 4
                // answers.
                int answers = question.getJSONArray("answers").length();
                if (answers < 2 || answers > 4) {
                    throw new JSONException("Question answers must be 2-4");
                }
            }
            JSONObject media = node.optJSONObject("media");
            if (media != null && media.optBoolean("chroma_key")) {
                throw new JSONException(
                        "chroma_key was removed; use video presentation and an organic mask");
            }
            // A looping media item needs a loop_section and must be audio.
            if (media != null && media.optBoolean("loop") && media.optString("loop_section").isEmpty()) {
                throw new JSONException("Looping media needs loop_section");
            }
            if (media != null && media.optBoolean("loop") && !"audio".equals(media.optString("type"))) {
                throw new JSONException("Only authored audio sections may loop");
            }
            if (media != null && "video".equals(media.optString("type"))) {
                validateVideoPresentation(media.optJSONObject("presentation"));
            }
            JSONObject image = node.optJSONObject("image");
            if (image != null) {
                // The asset is resolved in the current language only, and its content_type must
                // start with "image/".
                String imageAsset = imageAssetId(image);
                JSONObject asset = asset(imageAsset);
                if (imageAsset.isEmpty() || asset == null
                        || !asset.optString("content_type").startsWith("image/")) {
                    throw new JSONException("Story scene references an incompatible image asset");
                }
                validateStillFrame(image.optString("frame_preset", "none"));
            }
            JSONObject marker = node.optJSONObject("marker");
            if (marker != null && marker.optBoolean("dynamic")
                    && !marker.optBoolean("recast_enabled")) {
                throw new JSONException("Dynamic marker needs Recast");
            }
            // A radius left out counts as 200 and passes.
            if (marker != null && marker.optDouble("radius_m", 200.0) > 200.0) {
                throw new JSONException("Story markers may be cast at most 200 metres away");
            }
            // The straight-line offset is checked, so north 150 and east 150 (about 212 m) is
            // rejected even though each part is under 200.
            if (marker != null
                    && Math.hypot(marker.optDouble("north_m", 0),
                    marker.optDouble("east_m", 0)) > 200.0) {
                throw new JSONException(
                        "Relative story markers may be at most 200 metres away");
            }
            if ("photo_reveal".equals(node.optString("type"))) {
                if (!captureIds.contains(node.optString("capture_id"))) {
                    throw new JSONException("Photo reveal references an unknown capture_id");
                }
                JSONObject transform = node.optJSONObject("transform");
                String preset = transform == null ? "" : transform.optString("preset_id");
                if (!PhotoTransformPreset.isSupported(preset)) {
                    throw new JSONException("Photo reveal uses an unsupported preset_id");
                }
                // A missing strength defaults to 0.85; the allowed range is 0 to 1 inclusive.
                double strength = transform == null ? 0.85 : transform.optDouble("strength", 0.85);
                if (strength < 0 || strength > 1) {
                    throw new JSONException("Photo transform strength must be between 0 and 1");
                }
                JSONObject presentation = node.optJSONObject("presentation");
                if (presentation != null) {
                    validateStillFrame(presentation.optString("frame_preset", "none"));
                }
            }
            // scan_mode defaults to "either", which needs both a qr and an nfc rule; "qr" and
            // "nfc" each need only their own. These are the unlock rules that
            // ScanUnlockPolicy.accepts reads.
            if ("scan".equals(node.optString("type"))) {
                JSONObject unlock = node.optJSONObject("unlock");
                String mode = node.optString("scan_mode", "either");
                if (unlock == null) {
                    throw new JSONException("Scan node needs an unlock object");
                }
                if (!"nfc".equals(mode) && unlock.optJSONObject("qr") == null) {
                    throw new JSONException("QR scan needs payloads or explicit accept_any");
                }
                if (!"qr".equals(mode) && unlock.optJSONObject("nfc") == null) {
                    throw new JSONException("NFC scan needs tag_ids/text_payloads or explicit accept_any");
                }
            }
        }
    }

    /**
     * A missing presentation is accepted. The mask edge defaults to 13 and must lie in 0 to 15,
     * and opacity defaults to 1 and must lie in 0.2 to 1.
     */
    private void validateVideoPresentation(JSONObject presentation) throws JSONException {
        if (presentation == null) return;
        String mode = presentation.optString("mode", "plain");
        if (!"plain".equals(mode) && !"organic_blend".equals(mode)
                && !"framed_static".equals(mode) && !"framed_motion".equals(mode)
                && !"atmospheric".equals(mode)) {
            throw new JSONException("Video presentation mode is invalid");
        }
        JSONObject mask = presentation.optJSONObject("mask");
        if (mask != null) {
            double edgePercent = mask.optDouble("max_edge_percent", 13d);
            if (edgePercent < 0 || edgePercent > 15) {
                throw new JSONException("Video soft edge may affect at most 15 percent");
            }
        }
        JSONObject atmosphere = presentation.optJSONObject("atmosphere");
        if (atmosphere != null) {
            String preset = atmosphere.optString("preset", "none");
            if (!Arrays.asList("none", "fog", "fantasy_light", "dust", "embers").contains(preset)) {
                throw new JSONException("Video atmosphere preset is invalid");
            }
        }
        double opacity = presentation.optDouble("video_opacity", 1d);
        if (opacity < 0.2 || opacity > 1) {
            throw new JSONException("video_opacity must be between 0.2 and 1");
        }
    }

    /**
     * Callers pass "none" when the story gives no frame_preset, so an absent preset is valid.
     */
    private void validateStillFrame(String preset) throws JSONException {
        if (!Arrays.asList("none", "wooden_painting", "ornate_fantasy", "damaged_screen")
                .contains(preset)) {
            throw new JSONException("Still-image frame_preset is invalid");
        }
    }

    /**
     * Every condition must hold. A non-object entry fails the whole list, and a missing op means
     * "eq". eq compares string forms, so 3 and "3" are equal but 3 and 3.0 are not, and a missing
     * fact compares as "null".
     */
    static boolean matches(JSONArray conditions, JSONObject flags) {
        for (int index = 0; index < conditions.length(); index++) {
            JSONObject condition = conditions.optJSONObject(index);
            if (condition == null) return false;
            Object fact = flags.opt(condition.optString("fact"));
            Object expected = condition.opt("value");
            String operator = condition.optString("op", "eq");
            if ("eq".equals(operator) && !String.valueOf(fact).equals(String.valueOf(expected))) {
                return false;
            }
            if ("gte".equals(operator) && asDouble(fact) < asDouble(expected)) return false;
            if ("lte".equals(operator) && asDouble(fact) > asDouble(expected)) return false;
            // The fact must itself be a JSON array that has an element whose string form equals
            // the expected value.
            if ("contains".equals(operator)
                    && (!(fact instanceof JSONArray)
                    || !contains((JSONArray) fact, expected))) {
                return false;
            }
        }
        return true;
    }

    private static boolean contains(JSONArray array, Object expected) {
        for (int index = 0; index < array.length(); index++) {
            if (String.valueOf(array.opt(index)).equals(String.valueOf(expected))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses the value's string form; anything that does not parse gives NaN.
     */
    private static double asDouble(Object value) {
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (Exception ignored) {
            return Double.NaN;
        }
    }

    /**
     * getString throws on a missing key, and a blank value is rejected as well.
     */
    private static String require(JSONObject source, String key) throws JSONException {
        String value = source.getString(key);
        if (value.trim().isEmpty()) throw new JSONException(key + " is empty");
        return value;
    }
}
