/*
 * Decides whether a scanned QR payload or NFC tag unlocks a step, using the step's "unlock"
 * object, which holds one rule per mode. A rule either accepts anything or lists exact payloads;
 * for modes other than "qr" it lists tag ids or text payloads.
 */
package xyz.norrerix.storytellerv;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScanUnlockPolicy {
    private ScanUnlockPolicy() {
    }

    /**
     * A missing unlock object or rule for the mode rejects the scan, and accept_any wins before
     * any payload check. A match on either list is enough.
     */
    public static boolean accepts(JSONObject scan, String mode, String payload, String tagId) {
        JSONObject unlock = scan == null ? null : scan.optJSONObject("unlock");
        if (unlock == null) return false;
        JSONObject rule = unlock.optJSONObject(mode);
        if (rule == null) return false;
        if (rule.optBoolean("accept_any")) return true;
        if ("qr".equals(mode)) {
            return containsExact(rule.optJSONArray("payloads"), payload);
        }
        return containsTag(rule.optJSONArray("tag_ids"), tagId)
                || containsExact(rule.optJSONArray("text_payloads"), payload);
    }

    /**
     * Removes colons and spaces and upper-cases, so "04:a2 1b" and "04A21B" compare equal. Null
     * becomes "".
     */
    static String normalizeTag(String value) {
        return value == null ? "" : value.replace(":", "").replace(" ", "").toUpperCase(Locale.ROOT);
    }

    private static boolean containsExact(JSONArray values, String expected) {
        if (values == null || expected == null) return false;
        for (int index = 0; index < values.length(); index++) {
            if (values.optString(index).equals(expected)) return true;
        }
        return false;
    }

    /**
     * Both the stored ids and the scanned id are normalised before they are compared.
     */
    private static boolean containsTag(JSONArray values, String tagId) {
        if (values == null || tagId == null) return false;
        String normalizedTag = normalizeTag(tagId);
        for (int index = 0; index < values.length(); index++) {
            if (normalizeTag(values.optString(index)).equals(normalizedTag)) return true;
        }
        return false;
    }
}
