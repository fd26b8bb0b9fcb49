/*
 * Runs a ringing alarm as a foreground service. onStartCommand picks the stored alarm to ring and
 * saves its id as activeRingId in preferences. It then posts an ongoing full-screen notification
 * and loops an alarm-usage tone. Unless the alarm is localOnly, poll syncs every 30 seconds while
 * ringing. onDestroy cancels polling, clears activeRingId and releases the player.
 */
package si.belnedex.aero;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import org.json.JSONObject;

public final class RingService extends Service {
    final Handler handler = new Handler(Looper.getMainLooper());
    String activeId;
    MediaPlayer sound;
    /**
     * Volatile because the background sync thread clears it while the main-thread poll reads it;
     * it keeps this service to one sync in flight.
     */
    volatile boolean syncing = false;

    // Periodically syncs while ringing so a response made elsewhere can stop the alarm.
    final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!syncing && !AlarmStore.prefs(RingService.this).getString("pairing", "").isEmpty()) {
                syncing = true;
                new Thread(() -> {
                    try { AlarmStore.sync(RingService.this); } catch (Exception ignored) {
                    } finally { syncing = false; }
                }).start();
            }
            // Reposts on every run, including skipped ones, so polling continues until
            // removeCallbacks runs.
            handler.postDelayed(this, 30_000L);
        }
    };

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !AlarmStore.canNotify(this)) { stopSelf(); return START_NOT_STICKY; }
        String id = intent.getStringExtra("id");
        String pending = AlarmStore.prefs(this).getString("activeRingId", "");
        JSONObject pendingAlarm = AlarmStore.find(this, pending);
        // A stored ringing alarm that is still unanswered wins over the intent's id: with A
        // ringing and a start for B, A keeps ringing.
        if (pendingAlarm != null && !pendingAlarm.optBoolean("responded", false)) id = pendingAlarm.optString("id");
        JSONObject alarm = AlarmStore.find(this, id);
        if (alarm == null || alarm.optBoolean("responded", false)) { stopSelf(); return START_NOT_STICKY; }
        // A repeated start for the alarm already playing returns early, so its tone does not
        // restart.
        if (id.equals(activeId) && sound != null && sound.isPlaying()) return START_REDELIVER_INTENT;
        activeId = id;
        if (AlarmStore.isTest(alarm)) AlarmStore.prefs(this).edit().putLong("testFired", System.currentTimeMillis()).apply();
        AlarmStore.prefs(this).edit().putString("activeRingId", id).apply();
        // Cleared before reposting so repeated starts never stack poll loops.
        handler.removeCallbacks(poll);
        if (!alarm.optBoolean("localOnly", false)) handler.postDelayed(poll, 30_000L);
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel("aero-alarms-v1", "Aero alarms", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Alarms that need a response. Sound is controlled by the active alarm service.");
        // The channel is silent so only the MediaPlayer makes sound.
        channel.setSound(null, null); channel.enableVibration(true); channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE); manager.createNotificationChannel(channel);
        Intent open = new Intent(this, RingActivity.class).putExtra("id", id);
        // Request code 0 with FLAG_UPDATE_CURRENT overwrites the id extra, so the notification
        // opens the alarm now ringing.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, "aero-alarms-v1")
                .setSmallIcon(R.drawable.aero_mark).setContentTitle("Aero reminder")
                .setContentText("Open to respond or solve your challenge.").setCategory(Notification.CATEGORY_ALARM)
                .setOngoing(true).setAutoCancel(false).setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(contentIntent).setFullScreenIntent(contentIntent, true).build();
        startForeground(402, notification);
        releaseSound();
        // Falls back to the notification tone when the alarm tone is unset or cannot be played.
        for (int type : new int[] {RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_NOTIFICATION}) {
            try {
                Uri tone = RingtoneManager.getDefaultUri(type);
                sound = new MediaPlayer();
                sound.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                // prepare is synchronous, so a tone that cannot play throws here and the loop
                // tries the next type.
                sound.setDataSource(this, tone); sound.setLooping(true); sound.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK); sound.prepare(); sound.start();
                break;
            } catch (Exception ignored) { releaseSound(); }
        }
        return START_REDELIVER_INTENT;
    }
    /**
     * stop can throw IllegalStateException on a player that never prepared; it is ignored so
     * release still runs.
     */
    private void releaseSound() { if (sound != null) { try { sound.stop(); } catch (IllegalStateException ignored) {} sound.release(); sound = null; } }
    @Override public void onDestroy() { handler.removeCallbacks(poll); AlarmStore.prefs(this).edit().remove("activeRingId").apply(); releaseSound(); super.onDestroy(); }
    @Override public IBinder onBind(Intent intent) { return null; }
}
