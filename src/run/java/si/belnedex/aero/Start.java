/*
 * The app's start on this machine: Robolectric is its host. It launches the manifest's launcher
 * activity with the stand-ins from stubs/, reaches the named screen by tapping its footer button,
 * prints the texts on that screen and writes a PNG of it.
 */
package si.belnedex.aero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;


import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.Browser;
import stubs.StandIns;

/**
 * Native graphics mode makes draw() produce real pixels, and the qualifiers give a 400x780 dp
 * screen at xhdpi (2x). That is 800x1560 px, the size measured, laid out and drawn below.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp-xhdpi")
public final class Start {
  /**
   * JUnit builds the instance itself, so the screen name goes through the aero.screen system
   * property; with no argument it is "Chat". Failure traces go to stderr and the exit code is 0 on
   * success and 1 otherwise.
   */
  public static void main(String[] args) {
    System.setProperty("aero.screen", args.length > 0 ? args[0] : "Chat");
    Result result = JUnitCore.runClasses(Start.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test public void start() throws Exception {
    // Both installs happen before the activity is built, so its startup already finds them.
    StandIns.install();
    Browser browser = Browser.install(true);
    android.content.Context context = RuntimeEnvironment.getApplication();
    // The activity comes from the package manager's launch intent rather than a fixed class, so
    // whichever activity the manifest marks as launcher is started, loaded by class name.
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Activity activity = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    // load() runs after setup, and only then are the shown pages and received messages printed.
    browser.load();
    for (Uri page : browser.shown) System.out.println("Browser shows " + page);
    for (String message : browser.received) System.out.println("Page received " + message);
    String screen = System.getProperty("aero.screen", "Chat");
    // Every other screen is reached by tapping the button whose text equals the screen name. If
    // none matches, find returns null and performClick throws, which fails the run. The activity
    // that tap started is then built from its intent, and the main looper is idled so posted work
    // runs before printing.
    if (!screen.equals("Chat")) {
      find(activity.getWindow().getDecorView(), screen).performClick();
      Intent next = shadowOf(activity).getNextStartedActivity();
      activity = Robolectric.buildActivity(
          Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
      ShadowLooper.idleMainLooper();
    }
    View root = activity.getWindow().getDecorView();
    print(root);
    if (ShadowToast.getLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    // The exact 800x1560 px size matches the configured dp size at 2x density, so the bitmap
    // receives the whole window.
    root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1560, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 800, 1560);
    Bitmap bitmap = Bitmap.createBitmap(800, 1560, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // The file name is the lowercased screen name, for example "Models" gives target/models.png.
    // The target directory must already exist, or FileOutputStream throws.
    File png = new File("target/" + screen.toLowerCase() + ".png");
    try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    System.out.println("Screen written to " + png.getAbsolutePath());
  }

  /**
   * Searches depth first in child order and returns the first Button whose text equals the given
   * text, or null. contentEquals compares any CharSequence, so styled button text also matches.
   */
  private static Button find(View view, String text) {
    if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      Button found = find(((ViewGroup) view).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  /**
   * A view that is not VISIBLE is skipped together with its whole subtree. A TextView with text
   * prints one line, a Button in brackets, and a disabled view gets a suffix, for example "[Send]
   * (disabled)".
   */
  private static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
      System.out.println((view instanceof Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText())
          + (view.isEnabled() ? "" : " (disabled)"));
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
  }
}
