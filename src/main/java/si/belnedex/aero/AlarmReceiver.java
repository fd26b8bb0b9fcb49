/*
 * Handles the ring broadcast. It looks up the alarm by the intent's id and starts RingService in
 * the foreground only if that alarm exists and has no response yet.
 */
package si.belnedex.aero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public final class AlarmReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    if (!"si.belnedex.aero.RING".equals(intent.getAction())) return;
    String id = intent.getStringExtra("id");
    JSONObject alarm = AlarmStore.find(context, id);
    if (alarm != null && !alarm.optBoolean("responded"))
      context.startForegroundService(new Intent(context, RingService.class).putExtra("id", id));
  }
}
