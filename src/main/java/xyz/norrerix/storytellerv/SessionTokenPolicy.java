/*
 * Treats a token as usable only if it is non-empty, has no surrounding whitespace, and is not
 * "[redacted]" in any case.
 */
package xyz.norrerix.storytellerv;

public final class SessionTokenPolicy {
    private SessionTokenPolicy() {
    }

    public static boolean isUsable(String token) {
        return token != null && !token.isEmpty() && token.equals(token.trim())
                && !"[redacted]".equalsIgnoreCase(token);
    }
}
