/*
 * Arms and cancels per-task reminder alarms that fire LumoReminderReceiver. schedule parses a JSON
 * config, validates it, packs the display extras into the broadcast and sets a wakeup alarm;
 * cancel rebuilds the same intent from the task id alone. Both depend on reminderIntent and
 * pendingIntent producing an equal PendingIntent for the same id.
 */
package com.ixdeto.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import org.json.JSONObject;

final class LumoReminderScheduler {
  private LumoReminderScheduler() {
  }

  static String schedule(Context context, String configJson) {
    try {
      JSONObject config = new JSONObject(configJson);
      String id = config.optString("id");
      long triggerAt = config.optLong("triggerAt");
      if (id.isEmpty()) return "missing task id";
      // A missing triggerAt reads as 0 and also lands here.
      if (triggerAt <= System.currentTimeMillis()) return "reminder time has passed";

      Intent intent = reminderIntent(context, id);
      intent.putExtra("title", config.optString("title"));
      intent.putExtra("message", config.optString("message"));
      intent.putExtra("sound", config.optString("sound"));
      intent.putExtra("notificationId", notificationId(id));

      AlarmManager manager =
          (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      if (manager == null) return "alarm service unavailable";
      PendingIntent pendingIntent = pendingIntent(context, intent);
      // Without exact-alarm access on Android 12+, the code falls back to an inexact alarm that
      // may fire late rather than failing.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
          && !manager.canScheduleExactAlarms()) {
        manager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerAt,
            pendingIntent
        );
      } else {
        manager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerAt,
            pendingIntent
        );
      }
      return "scheduled";
    } catch (Exception error) {
      return "schedule error";
    }
  }

  static void cancel(Context context, String id) {
    if (id == null || id.isEmpty()) return;
    AlarmManager manager =
        (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (manager == null) return;
    manager.cancel(pendingIntent(context, reminderIntent(context, id)));
  }

  private static Intent reminderIntent(Context context, String id) {
    // The encoded task id in the data URI makes intents for different tasks unequal under
    // filterEquals, so each task keeps its own alarm.
    return new Intent(context, LumoReminderReceiver.class)
        .setAction("com.ixdeto.widget.REMIND_TASK")
        .setData(Uri.parse("lumo://reminder/" + Uri.encode(id)));
  }

  private static PendingIntent pendingIntent(Context context, Intent intent) {
    // The request code is a hash of the data URI, so rescheduling a task updates its existing
    // PendingIntent, and cancel finds it again.
    return PendingIntent.getBroadcast(
        context,
        notificationId(intent.getDataString()),
        intent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
  }

  private static int notificationId(String text) {
    return text.hashCode() ^ 0x4c554d4f;
  }
}
