package xyz.norrerix.storytellerv;

/** Small pure UI copy decisions. */
public final class AppChrome {
  private AppChrome() {}
  /** Trimmed version name prefixed with "v"; null or blank input omits the label. */
  public static String versionLabel(String versionName) {
    // Null is treated as blank, so " 3.2 " gives "v3.2" and null or "   " gives "".
    String value = versionName == null ? "" : versionName.trim();
    return value.isEmpty() ? "" : "v" + value;
  }
}
