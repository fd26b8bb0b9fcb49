/*
 * Static helpers let tests find, read and tap views by their visible text, walking down from an
 * activity's decor view. views is the base: button, tap and shows search only what it returns, so
 * hidden views and everything inside a hidden group are skipped. tap and await drain the main
 * looper so posted work runs before the test goes on.
 */
package si.belnedex.aero;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** What a user sees and does on a screen, for the tests. */
final class Phone {
  private Phone() {}

  /**
   * Allows exact alarms and grants notification permission, so alarm code is not stopped by
   * permission checks.
   */
  static void grantAlarms() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  static <T extends View> List<T> views(View view, Class<T> type) {
    List<T> found = new ArrayList<>();
    // The walk is depth-first with each parent before its children, so index 0 is the first
    // visible match in layout order.
    if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) found.add(type.cast(view));
    if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), type));
    return found;
  }

  static View root(Activity activity) { return activity.getWindow().getDecorView(); }

  static Button button(View root, String text) {
    for (Button button : views(root, Button.class)) if (text.contentEquals(button.getText())) return button;
    return null;
  }

  static void tap(View root, String text) {
    Button button = button(root, text);
    assertNotNull("no button " + text, button);
    button.performClick();
    // Click handlers may post work to the main looper; idling runs it before tap returns.
    ShadowLooper.idleMainLooper();
  }

  static boolean shows(View root, String text) {
    for (TextView view : views(root, TextView.class)) if (view.getText().toString().contains(text)) return true;
    return false;
  }

  /** Runs the main looper until the condition holds, for work that finishes on another thread. */
  static void await(BooleanSupplier condition) {
    // The limit is 15 seconds of wall-clock time.
    long deadline = System.currentTimeMillis() + 15_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
      ShadowLooper.idleMainLooper();
      // The 10 ms sleep gives background threads time to post their results between looper drains.
      try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }
}
