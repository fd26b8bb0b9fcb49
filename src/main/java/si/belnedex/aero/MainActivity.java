/*
 * Builds a screen with an Open Chat button and opens the web chat in a Trusted Web Activity, or in
 * a plain Custom Tab when no browser session exists, then exchanges JSON messages with the page
 * over a postMessage channel. The channel is requested only after the origin relationship is
 * validated and a navigation has finished; a new navigation, a failure or a disconnect invalidates
 * it and bumps channelEpoch so that replies meant for the old page are dropped. Accepted requests
 * run on the main thread: pairing goes to its own worker, reminder sync goes through SyncQueue and
 * draft text comes from LocketDraft. It also schedules background sync and requests one soon
 * whenever a default network becomes available.
 */
package si.belnedex.aero;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  private static final Uri ORIGIN = Uri.parse("https://webapp.example");
  private static final Uri DEFAULT = Uri.parse("https://webapp.example/aero/");
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Two single-thread executors let a slow sync never hold up pairing, while each runs one task at
   * a time.
   */
  private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor();
  private final ExecutorService pairingExecutor = Executors.newSingleThreadExecutor();
  private final Runnable draftChanged = () -> ui.post(this::publishDraftState);
  /**
   * After each sync the reply is unpaired if no pairing is stored, sync-failed on a failure,
   * synced when alarm and notification permission are both held, else needs-permission; it is
   * posted to the main thread because send reads channel state kept there.
   */
  private final SyncQueue syncQueue = new SyncQueue(syncExecutor,
    () -> AlarmStore.sync(getApplicationContext()), (requestId, failure) -> ui.post(() ->
      send("aero.native." + (!paired() ? "unpaired" : failure != null ? "sync-failed"
        : AlarmStore.canAlarm(this) && AlarmStore.canNotify(this) ? "synced" : "needs-permission"), requestId)));
  private CustomTabsServiceConnection connection;
  private CustomTabsSession session;
  private boolean bound;
  private boolean destroyed;
  /**
   * validated and navigated are the two preconditions for requesting a channel; channelReady
   * records whether both still held when the channel opened.
   */
  private boolean validated, navigated, channelReady, pairingInProgress;
  /**
   * Volatile because the pairing worker reads it off the main thread.
   */
  private volatile int channelEpoch;
  private ConnectivityManager connectivity;
  private boolean launched;
  private final ConnectivityManager.NetworkCallback network = new ConnectivityManager.NetworkCallback() {
    @Override public void onAvailable(Network value) { SyncJob.requestSoon(MainActivity.this); }
  };
  private final CustomTabsCallback callback = new CustomTabsCallback() {
    @Override
    public void onRelationshipValidationResult(int relation, Uri origin, boolean using, Bundle extras) {
      // Only the result for the chat origin counts; a false using clears validation, so no channel
      // is requested.
      if (relation == CustomTabsService.RELATION_USE_AS_ORIGIN && ORIGIN.equals(origin)) {
        validated = using;
        channel();
      }
    }

    @Override public void onNavigationEvent(int event, Bundle extras) {
      // Any navigation start, abort or failure invalidates the channel; showing the tab again
      // while no channel is ready treats the page as loaded and requests a fresh one.
      if (event == NAVIGATION_FINISHED) { navigated = true; channel(); }
      else if (event == NAVIGATION_STARTED || event == NAVIGATION_ABORTED
        || event == NAVIGATION_FAILED) invalidateChannel();
      else if (event == TAB_SHOWN && !channelReady) { navigated = true; channel(); }
    }

    @Override public void onMessageChannelReady(Bundle extras) {
      // If either precondition was lost between request and ready, channelReady stays false and
      // send below drops the ready message too.
      channelReady = validated && navigated;
      try { send(envelope("aero.native.ready", "").put("phoneUi", 1).put("paired", paired())
        .put("draftReady", LocketDraft.ready(SystemClock.elapsedRealtime()))); }
      catch (JSONException ignored) { }
    }

    @Override public void onPostMessage(String text, Bundle extras) {
      // Messages are ignored unless the channel is ready and validated and the text is present and
      // at most 1,200 characters; nothing is sent back for rejected messages.
      if (!channelReady || !validated || text == null || text.length() > 1_200) return;
      // The epoch is captured before hopping to the main thread, so a navigation in between makes
      // the posted task discard the request.
      final int epoch = channelEpoch;
      try {
        JSONObject message = new JSONObject(text);
        if (message.optInt("version") != 1) return;
        String requestId = message.optString("requestId");
        // requestId must be 1 to 64 letters, digits or hyphens, since it is echoed back in every
        // reply.
        if (!requestId.matches("[a-zA-Z0-9-]{1,64}")) return;
        ui.post(() -> {
          if (epoch != channelEpoch || !channelReady || destroyed) return;
          switch (message.optString("type")) {
            case "aero.phone.pair": pair(message.optJSONObject("pairing"), requestId, epoch); break;
            case "aero.reminders.changed": sync(requestId); break;
            case "aero.locket.draft.get": sendDraft(requestId); break;
            default: break;
          }
        });
      } catch (JSONException ignored) { }
    }
  };

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    AlarmUi screen = new AlarmUi(this);
    LinearLayout content = screen.start();
    screen.header("Aero", "Chat, voice drafts, and phone alarms.");
    screen.button(content, "Open Chat", true, this::openChat);
    PhoneNav.attach(screen, PhoneNav.Screen.CHAT);
    LocketDraft.watch(draftChanged);
    SyncJob.schedule(this);
    SyncJob.requestSoon(this);
    connectivity = getSystemService(ConnectivityManager.class);
    if (connectivity != null) {
      // Without permission the launch continues; only the sync request on network arrival is lost.
      try { connectivity.registerDefaultNetworkCallback(network); }
      catch (SecurityException ignored) { }
    }
    bindBrowser();
  }

  private void bindBrowser() {
    // null means no browser offers Custom Tabs, so the chat opens with no session and goes to the
    // fallback.
    String provider = CustomTabsClient.getPackageName(this, null);
    if (provider == null) { launchInitialScreen(); return; }
    connection = new CustomTabsServiceConnection() {
      @Override public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        client.warmup(0);
        session = client.newSession(callback);
        if (session == null) { launchInitialScreen(); return; }
        // The validation result arrives later through the callback while the chat launches at
        // once; channel() is called from both the validation and navigation paths, so whichever
        // finishes last requests the channel.
        session.validateRelationship(CustomTabsService.RELATION_USE_AS_ORIGIN, ORIGIN, null);
        launchInitialScreen();
      }

      @Override public void onServiceDisconnected(ComponentName name) {
        session = null;
        validated = false;
        invalidateChannel();
      }
    };
    bound = CustomTabsClient.bindCustomTabsService(this, provider, connection);
    if (!bound) launchInitialScreen();
  }

  private void launchInitialScreen() {
    if (offline()) {
      Toast.makeText(this, "Offline. Voice, alarms and installed models are available here.",
        Toast.LENGTH_LONG).show();
      return;
    }
    openChat();
  }

  private boolean offline() {
    // A SecurityException counts as online so the chat still tries to open.
    try { return connectivity != null && connectivity.getActiveNetwork() == null; }
    catch (SecurityException failure) { return false; }
  }

  private Uri launchUrl() {
    Uri requested = getIntent().getData();
    if (requested == null) return DEFAULT;
    String path = requested.getPath();
    // Only the origin's host over https with no explicit port or user info passes: /aero and
    // /aero/x are accepted, /aerofoo is not, and /auth/google or /auth/callback may have further
    // segments; anything else opens DEFAULT.
    if ("https".equals(requested.getScheme()) && "webapp.example".equals(requested.getHost())
      && requested.getPort() == -1 && requested.getUserInfo() == null && path != null
      && (path.matches("^/aero(?:/.*)?$") || path.matches("^/auth/(google|callback)(?:/.*)?$"))) {
      return requested;
    }
    return DEFAULT;
  }

  private void openChat() {
    // Without a session the chat opens as a plain Custom Tab, which gets no message channel.
    if (session == null) { fallback(); return; }
    new TrustedWebActivityIntentBuilder(launchUrl()).build(session).launchTrustedWebActivity(this);
    launched = true;
  }

  private void fallback() {
    try {
      new CustomTabsIntent.Builder().build().launchUrl(this, launchUrl());
      launched = true;
    }
    catch (ActivityNotFoundException failure) {
      Toast.makeText(this, "Install a browser such as Chrome to open Aero Chat.", Toast.LENGTH_LONG).show();
    }
  }

  private void invalidateChannel() {
    navigated = false;
    channelReady = false;
    // Work captured with an older epoch compares against this value and discards itself.
    channelEpoch++;
  }

  private void channel() {
    if (validated && navigated && session != null) {
      session.requestPostMessageChannel(ORIGIN, ORIGIN, new Bundle());
    }
  }

  private boolean paired() {
    // A device counts as paired when a non-empty pairing string is stored.
    return !AlarmStore.prefs(this).getString("pairing", "").isEmpty();
  }

  private JSONObject envelope(String type, String requestId) throws JSONException {
    return new JSONObject().put("type", type).put("version", 1).put("requestId", requestId);
  }

  private void send(JSONObject message) {
    // Anything sent while the channel is not fully ready is dropped silently.
    if (channelReady && validated && navigated && session != null) session.postMessage(message.toString(), null);
  }

  private void send(String type, String requestId) {
    try { send(envelope(type, requestId)); } catch (JSONException ignored) { }
  }

  private void publishDraftState() {
    try {
      send(envelope("aero.native.draft-state", "")
        .put("available", LocketDraft.ready(SystemClock.elapsedRealtime())));
    } catch (JSONException ignored) { }
  }

  private void sendDraft(String requestId) {
    try { send(envelope("aero.native.locket-draft", requestId)
      .put("text", LocketDraft.take(SystemClock.elapsedRealtime()))); }
    catch (JSONException ignored) { }
  }

  private void pair(JSONObject pairing, String requestId, int epoch) {
    if (pairing == null || pairingInProgress || paired()) {
      // Already paired replies pair-exists; a missing pairing object or a pairing already running
      // replies pair-failed.
      send(paired() ? "aero.native.pair-exists" : "aero.native.pair-failed", requestId);
      return;
    }
    pairingInProgress = true;
    pairingExecutor.execute(() -> {
      String outcome = "pair-failed";
      try {
        // A navigation since the request skips the store and leaves pair-failed; otherwise
        // pairIfEmpty's true or false maps to paired or pair-exists, and any exception also leaves
        // pair-failed.
        if (epoch == channelEpoch)
          outcome = AlarmStore.pairIfEmpty(getApplicationContext(), pairing)
            ? "paired" : "pair-exists";
      } catch (Exception ignored) { }
      String result = outcome;
      ui.post(() -> {
        // Cleared before the destroyed and epoch checks so a stale result never blocks later
        // pairing attempts.
        pairingInProgress = false;
        if (destroyed || epoch != channelEpoch) return;
        send("aero.native." + result, requestId);
        if (result.equals("paired")) SyncJob.requestSoon(this);
      });
    });
  }

  private void sync(String requestId) {
    // Checked here too so an unpaired device gets an answer without queuing a sync.
    if (!paired()) { send("aero.native.unpaired", requestId); return; }
    syncQueue.submit(requestId);
  }

  @Override protected void onResume() {
    super.onResume();
    // Sync on resume is requested only once a chat has been launched.
    if (launched) SyncJob.requestSoon(this);
    publishDraftState();
  }

  @Override protected void onDestroy() {
    // destroyed and the epoch change come first so tasks still queued on the main thread drop out
    // before the session is cleared.
    destroyed = true;
    invalidateChannel();
    validated = false;
    session = null;
    LocketDraft.unwatch(draftChanged);
    syncExecutor.shutdown();
    pairingExecutor.shutdown();
    if (bound && connection != null) unbindService(connection);
    if (connectivity != null) {
      try { connectivity.unregisterNetworkCallback(network); }
      catch (IllegalArgumentException ignored) { }
    }
    super.onDestroy();
  }
}
