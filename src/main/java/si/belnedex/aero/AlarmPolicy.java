/*
 * Time and identity rules for alarms, measured in epoch milliseconds against a now that the caller
 * passes in. They decide what counts as a test and what is kept, scheduled or accepted as new.
 */
package si.belnedex.aero;

final class AlarmPolicy {
  static final long MAX_AHEAD = 366L * 24 * 60 * 60 * 1_000;
  /**
   * This is fifteen minutes. An alarm that fell due less than this long ago still counts as
   * current.
   */
  static final long RECOVERY_WINDOW = 15L * 60 * 1_000;
  static final int MAX_TITLE = 160;
  static final int MAX_LOCAL_ALARMS = 32;
  static final String TEST_TITLE = "Aero maths alarm test";
  static final String TEST_BODY = "Solve three sums to finish this local test.";

  static boolean isTest(boolean local, boolean marked, String title, String body) {
    return local && (marked || (TEST_TITLE.equals(title) && TEST_BODY.equals(body)));
  }

  static boolean sameOccurrence(long dueA, String idA, long dueB, String idB) {
    return dueA == dueB && idA.equals(idB);
  }

  /**
   * Test alarms are kept whatever their age. Other alarms are kept only within the recovery
   * window. A responded alarm is never kept.
   */
  static boolean keepLocal(long due, long now, boolean responded, boolean test) {
    return !responded && (test || due >= now - RECOVERY_WINDOW);
  }

  static boolean shouldSchedule(long due, long now, boolean responded, boolean cancelled) {
    return !responded && !cancelled && due >= now - RECOVERY_WINDOW && due <= now + MAX_AHEAD;
  }

  /**
   * A new time must be at least two seconds ahead and at most 366 days ahead.
   */
  static boolean validNewTime(long due, long now) {
    return due >= now + 2_000 && due <= now + MAX_AHEAD;
  }
}
