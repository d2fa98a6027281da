/*
 * Posts task reminder notifications when a scheduled broadcast arrives, and plays short sound
 * previews. onReceive reads the title, message, sound key and notification id extras, ensures a
 * high-importance channel for that sound on Android 8+, and posts a notification that opens the
 * app. reminderSound resolves a sound key for both paths. Preview state lives in one static
 * ringtone driven by a main-looper handler, so a new preview replaces the previous one.
 */
package com.ixdeto.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public class LumoReminderReceiver extends BroadcastReceiver {
  private static final String CHANNEL_PREFIX = "lumo_task_reminders_v3_";
  private static Ringtone previewRingtone;
  private static final Handler PREVIEW_HANDLER = new Handler(Looper.getMainLooper());

  @Override
  public void onReceive(Context context, Intent intent) {
    String title = intent.getStringExtra("title");
    String message = intent.getStringExtra("message");
    String soundKey = intent.getStringExtra("sound");
    int notificationId = intent.getIntExtra("notificationId", 0);
    // A channel's sound is fixed once the channel is created, so each sound key gets its own
    // channel id; an empty or absent key uses the system suffix.
    String channelId = CHANNEL_PREFIX + (soundKey == null || soundKey.isEmpty() ? "system" : soundKey);
    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
          channelId,
          "Lumo reminders",
          NotificationManager.IMPORTANCE_HIGH
      );
      channel.setSound(
          reminderSound(context, soundKey),
          new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION)
              .build()
      );
      channel.enableVibration(true);
      // The pattern starts at once, buzzes 90 ms, pauses 65 ms, then buzzes 110 ms; the builder
      // repeats it for versions without channels.
      channel.setVibrationPattern(new long[]{0, 90, 65, 110});
      manager.createNotificationChannel(channel);
    }

    Intent launchIntent = context.getPackageManager()
        .getLaunchIntentForPackage(context.getPackageName());
    // The notificationId request code gives each reminder its own tap PendingIntent, since the
    // launch intents themselves compare equal.
    PendingIntent contentIntent = launchIntent == null
        ? null
        : PendingIntent.getActivity(
        context,
        notificationId,
        launchIntent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );

    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(context, channelId)
        : new Notification.Builder(context);
    builder.setSmallIcon(context.getApplicationInfo().icon)
        .setContentTitle(title == null ? "Lumo reminder" : title)
        .setContentText(message == null ? "" : message)
        .setVibrate(new long[]{0, 90, 65, 110})
        .setAutoCancel(true);
    if (contentIntent != null) builder.setContentIntent(contentIntent);
    // The id comes from the scheduler's hash of the task id, so a repeat reminder for one task
    // replaces its earlier notification.
    manager.notify(notificationId, builder.build());
  }

  private Uri reminderSound(Context context, String soundKey) {
    int resId = context.getResources().getIdentifier(
        soundKey == null ? "" : soundKey,
        "raw",
        context.getPackageName()
    );
    if (resId == 0) return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
  }

  public static void previewSound(Context context, String soundKey) {
    try {
      // Stopping first cancels any preview still playing and its pending auto-stop before the new
      // one starts.
      stopPreview();
      Ringtone ringtone = RingtoneManager.getRingtone(
          context.getApplicationContext(),
          new LumoReminderReceiver().reminderSound(context, soundKey)
      );
      previewRingtone = ringtone;
      if (ringtone == null) return;
      ringtone.play();
      // The preview auto-stops after three seconds; stopPreview clears every callback on this
      // handler, including this one if it is called earlier.
      PREVIEW_HANDLER.postDelayed(LumoReminderReceiver::stopPreview, 3000);
    } catch (Exception ignored) {
    }
  }

  private static void stopPreview() {
    PREVIEW_HANDLER.removeCallbacksAndMessages(null);
    if (previewRingtone == null) return;
    try {
      previewRingtone.stop();
    } catch (Exception ignored) {
    }
    previewRingtone = null;
  }
}
