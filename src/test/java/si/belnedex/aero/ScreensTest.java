/*
 * Opens each of the four activities and checks two things: its first visible ImageView shows the
 * aero_mark drawable, and some visible TextView's whole text equals the screen title.
 */
package si.belnedex.aero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  private static void assertHeader(Class<? extends Activity> screen, String title) {
    Activity activity = Robolectric.buildActivity(screen).setup().get();
    View root = activity.getWindow().getDecorView();
    // Only index 0 is checked, so the mark has to be the first visible ImageView in layout order.
    ImageView mark = Phone.views(root, ImageView.class).get(0);
    assertEquals(R.drawable.aero_mark, shadowOf(mark.getDrawable()).getCreatedFromResId());
    // contentEquals needs the whole text to match, so a longer text that merely contains the title
    // fails.
    assertTrue(Phone.views(root, TextView.class).stream().anyMatch(v -> title.contentEquals(v.getText())));
  }

  @Test public void eachScreenOpensWithItsHeaderAndMark() {
    assertHeader(MainActivity.class, "Aero");
    assertHeader(LocketLabActivity.class, "Voice");
    assertHeader(AlarmSettingsActivity.class, "Alarms");
    assertHeader(PhoneModelsActivity.class, "Phone Models");
  }
}
