/*
 * Stand-in for the phone's browser, the host program that shows Aero Chat. It is registered with
 * Robolectric's package manager as an https browser activity and (unless told otherwise) as a
 * Custom Tabs service, built on androidx.browser's own CustomTabsService and handed to the app
 * through the bindService shadow. It validates only origins that the app's asset_statements
 * names, takes a launched Trusted Web Activity or Custom Tab intent as a navigation (started, then
 * finished), opens the message channel on request and plays the chat page's side of it: it keeps
 * what the app posts and posts the page's messages to the app.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public final class Browser extends CustomTabsService {
  public static final String PACKAGE = "stubs.browser";
  private static Browser current;
  /** Messages the app posted to the page, oldest first. */
  public final List<String> received = new ArrayList<>();
  /** Origins this browser verified against the app's asset_statements; clearing it fails them. */
  public final List<Uri> validOrigins = new ArrayList<>();
  /** Pages shown, oldest first. */
  public final List<Uri> shown = new ArrayList<>();
  private CustomTabsSessionToken session;
  private boolean channelOpen;

  /** Installs a browser activity and, when customTabs is true, its Custom Tabs service. */
  public static Browser install(boolean customTabs) {
    Context app = RuntimeEnvironment.getApplication();
    PackageInfo info = new PackageInfo();
    info.packageName = PACKAGE;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = PACKAGE;
    shadowOf(app.getPackageManager()).installPackage(info);
    ComponentName activity = new ComponentName(PACKAGE, PACKAGE + ".BrowserActivity");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
    IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
    view.addCategory(Intent.CATEGORY_DEFAULT);
    view.addCategory(Intent.CATEGORY_BROWSABLE);
    view.addDataScheme("http");
    view.addDataScheme("https");
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, view);
    current = null;
    if (!customTabs) return null;
    ComponentName service = new ComponentName(PACKAGE, Browser.class.getName());
    shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
    shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION));
    current = Robolectric.setupService(Browser.class);
    current.validOrigins.addAll(statedOrigins());
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service, current.onBind(new Intent(ACTION_CUSTOM_TABS_CONNECTION)));
    return current;
  }

  /** Shows the pages the app launched: each is a navigation that starts, then finishes. */
  public void load() {
    for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
      if (!Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) continue;
      shown.add(intent.getData());
      CustomTabsSessionToken token = CustomTabsSessionToken.getSessionTokenFromIntent(intent);
      if (token != null && token.equals(session)) {
        channelOpen = false;
        callback().onNavigationEvent(CustomTabsCallback.NAVIGATION_STARTED, null);
        callback().onNavigationEvent(CustomTabsCallback.NAVIGATION_FINISHED, null);
      }
    }
    ShadowLooper.idleMainLooper();
  }

  /** The page posts a message to the app, once the channel is open. */
  public boolean post(String message) {
    if (!channelOpen) return false;
    callback().onPostMessage(message, null);
    ShadowLooper.idleMainLooper();
    return true;
  }

  public boolean channelOpen() { return channelOpen; }

  private CustomTabsCallback callback() { return session.getCallback(); }

  @Override protected boolean warmup(long flags) { return true; }

  @Override protected boolean newSession(CustomTabsSessionToken token) {
    session = token;
    channelOpen = false;
    return true;
  }

  @Override protected boolean mayLaunchUrl(CustomTabsSessionToken token, Uri url, Bundle extras, List<Bundle> others) { return true; }

  @Override protected Bundle extraCommand(String command, Bundle args) { return null; }

  @Override protected boolean updateVisuals(CustomTabsSessionToken token, Bundle bundle) { return false; }

  @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken token, Uri origin) {
    if (!token.equals(session)) return false;
    channelOpen = true;
    callback().onMessageChannelReady(null);
    return true;
  }

  @Override protected int postMessage(CustomTabsSessionToken token, String message, Bundle extras) {
    if (!token.equals(session) || !channelOpen) return RESULT_FAILURE_MESSAGING_ERROR;
    received.add(message);
    return RESULT_SUCCESS;
  }

  @Override protected boolean validateRelationship(CustomTabsSessionToken token, int relation, Uri origin, Bundle extras) {
    if (!token.equals(session)) return false;
    callback().onRelationshipValidationResult(relation, origin, validOrigins.contains(origin), null);
    return true;
  }

  @Override protected boolean receiveFile(CustomTabsSessionToken token, Uri uri, int purpose, Bundle extras) { return false; }

  /** The web sites that the app's asset_statements meta-data names. */
  private static List<Uri> statedOrigins() {
    List<Uri> origins = new ArrayList<>();
    try {
      Context app = RuntimeEnvironment.getApplication();
      ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
      JSONArray statements = new JSONArray(app.getString(info.metaData.getInt("asset_statements")));
      for (int index = 0; index < statements.length(); index++) {
        String site = statements.getJSONObject(index).getJSONObject("target").optString("site");
        if (!site.isEmpty()) origins.add(Uri.parse(site));
      }
    } catch (Exception unreadable) { return origins; }
    return origins;
  }
}
