/*
 * Poses addition questions from a SecureRandom and counts correct answers down from an attempt
 * budget clamped to 1 to 3.
 */
package si.belnedex.aero;

import java.security.SecureRandom;

final class MathChallenge {
  private final SecureRandom random = new SecureRandom();
  private int left, right, remaining;
  MathChallenge(int attempts) { remaining = Math.max(1, Math.min(3, attempts)); next(); }
  int remaining() { return remaining; }
  String question() { return left + " + " + right + " = ?"; }
  int answer() { return left + right; }
  /**
   * Wrong or unparsable answers keep the same question and cost nothing; each correct one uses an
   * attempt and draws new numbers, sums 12 to 100, until none remain.
   */
  boolean submit(String text) {
    if (remaining == 0) return false;
    final int supplied;
    try { supplied = Integer.parseInt(text.trim()); }
    catch (NumberFormatException ignored) { return false; }
    if (supplied != answer()) return false;
    if (--remaining > 0) next();
    return true;
  }
  private void next() { left = 10 + random.nextInt(60); right = 2 + random.nextInt(30); }
}
