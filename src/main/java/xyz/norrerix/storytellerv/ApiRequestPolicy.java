package xyz.norrerix.storytellerv;

/** Pure guards for async results that may have gone stale. */
public final class ApiRequestPolicy {
  private ApiRequestPolicy() {}
  /** True only when both the request id and the URL still match the current ones. */
  public static boolean isCurrent(long requestId, String requestUrl, long currentId, String currentUrl) {
    // A null request URL never counts as current, even when the current URL is also null.
    return requestId == currentId && requestUrl != null && requestUrl.equals(currentUrl);
  }
}
