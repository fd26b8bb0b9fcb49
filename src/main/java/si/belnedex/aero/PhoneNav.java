/*
 * Builds the bottom navigation row and moves between the four top-level screens without stacking
 * extra chat screens. A screen reached from chat, marked by an extra or by an incoming URI with
 * scheme aero and from=chat, returns to chat by finishing itself instead of starting a new chat.
 */
package si.belnedex.aero;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;

final class PhoneNav {
  enum Screen {
    CHAT("Chat", MainActivity.class),
    VOICE("Voice", LocketLabActivity.class),
    ALARMS("Alarms", AlarmSettingsActivity.class),
    MODELS("Models", PhoneModelsActivity.class);

    final String title;
    final Class<? extends Activity> activity;

    Screen(String title, Class<? extends Activity> activity) {
      this.title = title;
      this.activity = activity;
    }
  }

  private static final String RETURN = "si.belnedex.aero.return_to_chat";

  private PhoneNav() {}

  static void attach(AlarmUi ui, Screen current) {
    LinearLayout row = ui.footer();
    // Adds one button per Screen in declaration order; only the current screen passes true as its
    // selected flag.
    for (Screen screen : Screen.values()) {
      ui.navButton(row, screen.title, screen == current, () -> go(ui.activity, screen));
    }
  }

  static void go(Activity activity, Screen screen) {
    Intent intent = activity.getIntent();
    Uri data = intent.getData();
    // && binds tighter than ||, so either the extra alone or the whole URI test makes this true.
    boolean fromChat = intent.getBooleanExtra(RETURN, false)
        || data != null && "aero".equals(data.getScheme()) && "chat".equals(data.getQueryParameter("from"));
    // Finishing reveals the chat activity below instead of starting a second one.
    if (screen == Screen.CHAT && fromChat) {
      activity.finish();
      return;
    }
    // Passes the flag on so later screens also return to the existing chat, which stays below
    // whenever MainActivity opens the next screen.
    Intent next = new Intent(activity, screen.activity)
        .putExtra(RETURN, fromChat || activity instanceof MainActivity);
    if (screen == Screen.CHAT) next.setData(Uri.parse("https://app.example/aero/"));
    activity.startActivity(next);
    // A screen other than chat replaces itself, so those screens do not pile up behind each other.
    if (!(activity instanceof MainActivity)) activity.finish();
  }
}
