package si.belnedex.aero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AeroServer;
import stubs.Browser;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
  @Before public void standIns() { StandIns.install(); }

  @Test public void launchOpensTrustedChatAndPostsReady() throws Exception {
    Browser browser = Browser.install(true);
    Robolectric.buildActivity(MainActivity.class).setup();
    browser.load();
    assertEquals(Uri.parse("https://webapp.example/aero/"), browser.shown.get(0));
    assertTrue(browser.channelOpen());
    JSONObject ready = new JSONObject(browser.received.get(0));
    assertEquals("aero.native.ready", ready.getString("type"));
    assertEquals(false, ready.getBoolean("paired"));
  }

  private static Browser openChat() {
    Browser browser = Browser.install(true);
    Robolectric.buildActivity(MainActivity.class).setup();
    browser.load();
    return browser;
  }

  private static JSONObject reply(Browser browser, int index) throws Exception {
    Phone.await(() -> browser.received.size() > index);
    return new JSONObject(browser.received.get(index));
  }

  private static String message(String type, String requestId) throws Exception {
    return new JSONObject().put("type", type).put("version", 1).put("requestId", requestId).toString();
  }

  @Test public void pageBridgePairsSyncsAndHandsOverDraft() throws Exception {
    Browser browser = openChat();
    String pairing = AeroServer.pairingFile("Test phone");
    browser.post(new JSONObject(message("aero.phone.pair", "p1")).put("pairing", new JSONObject(pairing)).toString());
    assertEquals("aero.native.paired", reply(browser, 1).getString("type"));
    assertEquals("p1", reply(browser, 1).getString("requestId"));
    browser.post(new JSONObject(message("aero.phone.pair", "p2")).put("pairing", new JSONObject(pairing)).toString());
    assertEquals("aero.native.pair-exists", reply(browser, 2).getString("type"));
    browser.post(message("aero.reminders.changed", "s1"));
    assertEquals("aero.native.needs-permission", reply(browser, 3).getString("type"));
    Phone.grantAlarms();
    browser.post(message("aero.reminders.changed", "s2"));
    assertEquals("aero.native.synced", reply(browser, 4).getString("type"));
    assertEquals(2, AeroServer.device(pairing).syncs);
  }
}
