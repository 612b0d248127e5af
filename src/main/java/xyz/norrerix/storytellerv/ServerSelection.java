/*
 * Validates custom server addresses, puts them in canonical form, and derives display labels and
 * preference keys from that form. normalizeCustomUrl feeds displayName and, through
 * serverFingerprint, the token and progress keys. As a result, different spellings of one address
 * share a stored token and progress. The official server uses fixed keys without a fingerprint.
 */
package xyz.norrerix.storytellerv;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public final class ServerSelection {
    public static final String MODE_OFFICIAL = "official";
    public static final String MODE_CUSTOM = "custom";
    public static final String OFFICIAL_LABEL = "Official NorreRix server";

    private ServerSelection() {
    }

    public static String normalizeCustomUrl(String raw) {
        try {
            String value = raw == null ? "" : raw.trim();
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme())) {
                throw new IllegalArgumentException("Custom servers must use HTTPS.");
            }
            if (uri.getHost() == null || uri.getHost().isEmpty()) {
                throw new IllegalArgumentException("Enter a complete HTTPS server address.");
            }
            if (uri.getRawUserInfo() != null) {
                throw new IllegalArgumentException(
                        "Server addresses cannot contain usernames or passwords.");
            }
            if (uri.getRawQuery() != null || uri.getRawFragment() != null) {
                throw new IllegalArgumentException(
                        "Server addresses cannot contain a query or fragment.");
            }
            int port = uri.getPort();
            // getPort returns -1 when no port is given; that passes and is kept as "no port".
            if (port == 0 || port > 65535) {
                throw new IllegalArgumentException("The custom server port is invalid.");
            }
            String path = uri.getPath();
            if (path == null || "/".equals(path)) path = "";
            else path = path.replaceAll("/+$", "");
            return new URI("https", null, uri.getHost().toLowerCase(Locale.ROOT), port, path,
                    null, null).normalize().toASCIIString();
        } catch (IllegalArgumentException error) {
            // Validation messages pass through unchanged. Any other failure, such as a URI syntax
            // error, becomes the generic message below.
            throw error;
        } catch (Exception error) {
            throw new IllegalArgumentException("Enter a valid HTTPS server address.");
        }
    }

    /**
     * An invalid custom address gives the plain "Custom server" label instead of an exception. The
     * port is shown only when the address names one.
     */
    public static String displayName(boolean official, String customUrl) {
        if (official) return OFFICIAL_LABEL;
        try {
            String normalized = normalizeCustomUrl(customUrl);
            URI uri = new URI(normalized);
            String port = uri.getPort() < 0 ? "" : ":" + uri.getPort();
            String path = uri.getPath() == null ? "" : uri.getPath();
            return "Custom server · " + uri.getHost() + port + path;
        } catch (Exception error) {
            return "Custom server";
        }
    }

    /**
     * For custom servers this throws IllegalArgumentException on an invalid address, because the
     * fingerprint normalises first.
     */
    public static String tokenPreferenceKey(boolean official, String customUrl) {
        if (official) return "token";
        return "token:server:" + serverFingerprint(customUrl);
    }

    public static String progressPreferenceKey(boolean official, String customUrl, String storyId) {
        // Tutorial progress uses one key on every server, because the tutorial is local.
        if ("tutorial".equals(storyId) || official) return "progress:" + storyId;
        return "progress:server:" + serverFingerprint(customUrl) + ":" + storyId;
    }

    /**
     * Returns the first 12 bytes of SHA-256 over the normalised address as lowercase hex, which is
     * 24 characters.
     */
    static String serverFingerprint(String customUrl) {
        String normalized = normalizeCustomUrl(customUrl);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(normalized.getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder();
            for (int index = 0; index < 12; index++) {
                text.append(String.format(Locale.US, "%02x", hash[index]));
            }
            return text.toString();
        } catch (Exception error) {
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }
}
