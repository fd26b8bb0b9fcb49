/*
 * Robolectric tests for MainActivity's launch, its link rules, the page bridge, background sync
 * jobs and the footer navigation between screens. StandIns.install() runs before each test, and
 * Browser.install decides what browser the app finds. browser.load() loads the page; browser.post
 * sends page messages, and replies collect in browser.received in order, index 0 being the ready
 * message. AeroServer issues pairing files, counts syncs and can revoke a device. AlarmStore.pair
 * and Phone.grantAlarms set the state that later replies depend on.
 */
package si.belnedex.aero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.AeroServer;
import stubs.Browser;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
  @Before public void standIns() { StandIns.install(); }

  /**
   * The first message the page receives must be the ready message, and it reports the phone as
   * unpaired.
   */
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

  /**
   * Waits until the message at that index exists, since replies are not in the list as soon as
   * post returns. Index 0 is always the ready message.
   */
  private static JSONObject reply(Browser browser, int index) throws Exception {
    Phone.await(() -> browser.received.size() > index);
    return new JSONObject(browser.received.get(index));
  }

  /**
   * Builds the envelope every request shares: type, version 1 and requestId.
   */
  private static String message(String type, String requestId) throws Exception {
    return new JSONObject().put("type", type).put("version", 1).put("requestId", requestId).toString();
  }

  /**
   * Pairing the same file twice gives pair-exists. A sync before the grants gives
   * needs-permission, and the same request after Phone.grantAlarms() gives synced.
   */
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

  /**
   * checkActivities(true) makes startActivity throw when nothing resolves the link, which produces
   * the install-a-browser toast. Browser.install(false) must lead to a plain view intent for the
   * chat URL without the trusted-activity flag. With no active network nothing is shown, and the
   * offline toast appears instead.
   */
  @Test public void launchFallsBackWithoutCustomTabsBrowserOrNetwork() {
    // Android 12+ hands a web link to this app only when its domain is approved, which this test
    // build's is not, so the app's own link filter must not catch the chat link here.
    Context app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, MainActivity.class));
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    Robolectric.buildActivity(MainActivity.class).setup();
    assertEquals("Install a browser such as Chrome to open Aero Chat.", ShadowToast.getTextOfLatestToast());

    Browser.install(false);
    MainActivity plain = Robolectric.buildActivity(MainActivity.class).setup().get();
    Intent tab = shadowOf(plain).getNextStartedActivity();
    assertEquals(Uri.parse("https://webapp.example/aero/"), tab.getData());
    assertFalse(tab.getBooleanExtra("android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY", false));

    Browser browser = Browser.install(true);
    ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    shadowOf(connectivity).setActiveNetworkInfo(null);
    Robolectric.buildActivity(MainActivity.class).setup();
    browser.load();
    assertTrue(browser.shown.isEmpty());
    assertEquals("Offline. Voice, alarms and installed models are available here.", ShadowToast.getTextOfLatestToast());
  }

  /**
   * Launches MainActivity with a VIEW intent for the link and returns the first page the browser
   * showed.
   */
  private static Uri opened(String link) {
    Browser browser = Browser.install(true);
    Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
    browser.load();
    return browser.shown.get(0);
  }

  @Test public void linksOpenAsGivenOnlyUnderLaunchRules() {
    for (String kept : new String[] {"https://webapp.example/aero", "https://webapp.example/aero/today/?new=reminder",
        "https://webapp.example/auth/google", "https://webapp.example/auth/callback/x?code=1"})
      assertEquals(Uri.parse(kept), opened(kept));
    // Each refused link must fall back to the chat root. The links differ by scheme, host, port,
    // user info, a prefix that is not a path segment, an unlisted auth path, and the bare site
    // root. The link itself is the assertion message.
    for (String refused : new String[] {"http://webapp.example/aero/", "https://other.example/aero/",
        "https://webapp.example:8443/aero/", "https://user@webapp.example/aero/", "https://webapp.example/aerox",
        "https://webapp.example/auth/other", "https://webapp.example/"})
      assertEquals(refused, Uri.parse("https://webapp.example/aero/"), opened(refused));
  }

  @Test public void bridgeRepliesFailuresAndIgnoresBadMessages() throws Exception {
    Browser browser = openChat();
    browser.post(message("aero.reminders.changed", "u1"));
    assertEquals("aero.native.unpaired", reply(browser, 1).getString("type"));
    browser.post(new JSONObject(message("aero.phone.pair", "f1")).put("pairing", new JSONObject().put("format", "other")).toString());
    assertEquals("aero.native.pair-failed", reply(browser, 2).getString("type"));
    String pairing = AeroServer.pairingFile("Revoked phone");
    browser.post(new JSONObject(message("aero.phone.pair", "p1")).put("pairing", new JSONObject(pairing)).toString());
    assertEquals("aero.native.paired", reply(browser, 3).getString("type"));
    AeroServer.revoke(pairing);
    browser.post(message("aero.reminders.changed", "s1"));
    assertEquals("aero.native.sync-failed", reply(browser, 4).getString("type"));

    // Four requests follow: a 65-character requestId, version 2, a message padded past 1200
    // characters, and a valid one. Only d1 is answered at index 5, and a total of 6 shows that the
    // three messages posted before it got no reply at all.
    browser.post(message("aero.locket.draft.get", "x".repeat(65)));
    browser.post(new JSONObject(message("aero.locket.draft.get", "v2")).put("version", 2).toString());
    browser.post(new JSONObject(message("aero.locket.draft.get", "long")).put("pad", "x".repeat(1_200)).toString());
    browser.post(message("aero.locket.draft.get", "d1"));
    assertEquals("d1", reply(browser, 5).getString("requestId"));
    assertEquals(6, browser.received.size());
  }

  @Test public void untrustedOriginGetsNoChannel() {
    Browser browser = Browser.install(true);
    // With no valid origin, no channel opens and not even the ready message arrives.
    browser.validOrigins.clear();
    Robolectric.buildActivity(MainActivity.class).setup();
    browser.load();
    assertFalse(browser.channelOpen());
    assertTrue(browser.received.isEmpty());
  }

  @Test public void voiceDraftIsOfferedAndHandedOverOnce() throws Exception {
    Browser browser = openChat();
    // Staging a draft pushes a draft-state message without a request. The first get hands over the
    // trimmed text and is followed by a state that is no longer available, so the second get
    // returns empty text.
    assertTrue(LocketDraft.stage(" Call the dentist ", SystemClock.elapsedRealtime()));
    JSONObject state = reply(browser, 1);
    assertEquals("aero.native.draft-state", state.getString("type"));
    assertTrue(state.getBoolean("available"));
    browser.post(message("aero.locket.draft.get", "d1"));
    assertEquals("Call the dentist", reply(browser, 2).getString("text"));
    assertFalse(reply(browser, 3).getBoolean("available"));
    browser.post(message("aero.locket.draft.get", "d2"));
    assertEquals("", reply(browser, 4).getString("text"));
  }

  @Test public void networkBackOrResumeAfterLaunchAsksForSync() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // Pairing before launch is what makes the launch schedule job 401. Job 403 is cancelled before
    // each trigger, so its reappearance proves that the network callback and then the pause and
    // resume each scheduled it again.
    AlarmStore.pair(app, new JSONObject(AeroServer.pairingFile("Phone")));
    Browser.install(true);
    ActivityController<MainActivity> chat = Robolectric.buildActivity(MainActivity.class).setup();
    JobScheduler jobs = app.getSystemService(JobScheduler.class);
    assertNotNull(jobs.getPendingJob(401));
    jobs.cancel(403);
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
      callback.onAvailable(connectivity.getActiveNetwork());
    assertNotNull(jobs.getPendingJob(403));
    jobs.cancel(403);
    chat.pause().resume();
    assertNotNull(jobs.getPendingJob(403));
  }

  @Test public void alarmsLinksOpenChatAtTheirOwnPaths() throws Exception {
    AlarmSettingsActivity alarms = Robolectric.buildActivity(AlarmSettingsActivity.class).setup().get();
    // Both alarm-screen links must route through MainActivity to their own chat paths. Pairing
    // swaps the pair button for the synced-reminder button on a freshly built screen.
    Phone.tap(Phone.root(alarms), "Pair this phone in Aero");
    Intent pair = shadowOf(alarms).getNextStartedActivity();
    assertEquals(Uri.parse("https://webapp.example/aero/models/?connect=android"), opened(pair));
    AlarmStore.pair(alarms, new JSONObject(AeroServer.pairingFile("Phone")));
    alarms = Robolectric.buildActivity(AlarmSettingsActivity.class).setup().get();
    Phone.tap(Phone.root(alarms), "Set a synced reminder");
    assertEquals(Uri.parse("https://webapp.example/aero/today/?new=reminder"), opened(shadowOf(alarms).getNextStartedActivity()));
  }

  private static Uri opened(Intent intent) {
    // Checks the intent targets MainActivity, then replays its data string through the string
    // overload.
    assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    return opened(intent.getDataString());
  }

  @Test public void footerMovesBetweenScreensAndReturnsToOpenChat() {
    Browser.install(true);
    MainActivity chat = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Drains the intent started at launch, so the next read returns the one started by the footer
    // tap.
    shadowOf(chat).getNextStartedActivity();
    Phone.tap(Phone.root(chat), "Voice");
    Intent voiceIntent = shadowOf(chat).getNextStartedActivity();
    assertEquals(LocketLabActivity.class.getName(), voiceIntent.getComponent().getClassName());
    assertFalse(chat.isFinishing());

    LocketLabActivity voice = Robolectric.buildActivity(LocketLabActivity.class, voiceIntent).setup().get();
    // When the chat screen lies beneath, Chat only finishes the voice screen and starts nothing.
    Phone.tap(Phone.root(voice), "Chat");
    assertTrue(voice.isFinishing());
    assertNull(shadowOf(voice).getNextStartedActivity());

    // Opened from a link marked from=chat, the alarm screen finishes as it starts Models, and
    // Models then returns to chat by finishing.
    AlarmSettingsActivity linked = Robolectric.buildActivity(AlarmSettingsActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse("aero://alarms?from=chat"))).setup().get();
    Phone.tap(Phone.root(linked), "Models");
    Intent models = shadowOf(linked).getNextStartedActivity();
    assertEquals(PhoneModelsActivity.class.getName(), models.getComponent().getClassName());
    assertTrue(linked.isFinishing());
    PhoneModelsActivity fromLink = Robolectric.buildActivity(PhoneModelsActivity.class, models).setup().get();
    Phone.tap(Phone.root(fromLink), "Chat");
    assertTrue(fromLink.isFinishing());
    assertNull(shadowOf(fromLink).getNextStartedActivity());

    // Opened alone with no intent data, the voice screen must start MainActivity itself before
    // finishing.
    LocketLabActivity alone = Robolectric.buildActivity(LocketLabActivity.class).setup().get();
    Phone.tap(Phone.root(alone), "Chat");
    assertEquals(MainActivity.class.getName(), shadowOf(alone).getNextStartedActivity().getComponent().getClassName());
    assertTrue(alone.isFinishing());
  }
}
