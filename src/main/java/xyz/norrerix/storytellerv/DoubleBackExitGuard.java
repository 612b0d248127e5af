package xyz.norrerix.storytellerv;

/** Tracks exactly one armed press; the second press inside the window permits exit. */
final class DoubleBackExitGuard {
  private final long windowMillis;
  private long firstPress = -1L;

  DoubleBackExitGuard(long windowMillis) {
    if (windowMillis <= 0L) throw new IllegalArgumentException("Exit window must be positive");
    this.windowMillis = windowMillis;
  }

  boolean shouldExit(long nowMillis) {
    // A clock earlier than the armed press re-arms instead of exiting; presses exactly
    // windowMillis apart still exit.
    if (firstPress >= 0L && nowMillis >= firstPress && nowMillis - firstPress <= windowMillis) {
      firstPress = -1L;
      return true;
    }
    firstPress = nowMillis;
    return false;
  }

  void reset() {
    firstPress = -1L;
  }
}
