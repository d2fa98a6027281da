/*
 * Renders the task list widget and keeps it current. update rebuilds one widget's views: click
 * targets, a progress percentage over today's tasks, localized labels, a remote list adapter and a
 * fill-in template for toggling tasks. refreshAll calls update for every id that the system
 * reports for both provider classes, plus every id remembered in lumo_widget_state, which onUpdate
 * and onDeleted keep in step. Two alarms drive redraws: a recurring tick and a refresh just after
 * local midnight. onDisabled cancels both.
 */
package com.ixdeto.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class LumoWidgetProvider extends AppWidgetProvider {
  static final String ACTION_REFRESH = "com.ixdeto.widget.REFRESH";
  static final String ACTION_COMPLETE = "com.ixdeto.widget.COMPLETE_TASK";
  static final String ACTION_TICK = "com.ixdeto.widget.REFRESH_TICK";
  static final String ACTION_REFRESH_AT_MIDNIGHT =
      "com.ixdeto.widget.REFRESH_AT_MIDNIGHT";
  /**
   * Fixed request codes give each alarm a single PendingIntent slot, so rescheduling replaces the
   * alarm rather than adding another.
   */
  private static final int MIDNIGHT_REQUEST_CODE = 7401;
  private static final int TICK_REQUEST_CODE = 7402;

  // Inexact elapsed-time alarm, re-armed on every received broadcast, so the
  // widget refreshes roughly every ten minutes.
  private static final long TICK_INTERVAL_MS = 10 * 60 * 1000L;

  @Override
  public void onUpdate(
      Context context,
      AppWidgetManager appWidgetManager,
      int[] appWidgetIds
  ) {
    // The ids are stored before drawing so that refreshAll also reaches them through the
    // preferences list.
    rememberIds(context, appWidgetIds);
    for (int appWidgetId : appWidgetIds) {
      update(context, appWidgetManager, appWidgetId);
    }
    scheduleNextMidnightRefresh(context);
    scheduleNextTick(context);
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    forgetIds(context, appWidgetIds);
    super.onDeleted(context, appWidgetIds);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // This runs before the action checks, so a tick arms the next tick, and any broadcast pushes
    // the pending tick back by a full interval; a refresh at minute 7 moves a tick due at minute
    // 10 to minute 17.
    scheduleNextTick(context);
    if (ACTION_TICK.equals(intent.getAction())) {
      refreshAll(context);
      return;
    }
    // This arrives from list item clicks through the template set in update, with taskId merged in
    // by the item's fill-in; a missing id still redraws.
    if (ACTION_COMPLETE.equals(intent.getAction())) {
      String taskId = intent.getStringExtra("taskId");
      if (taskId != null && !taskId.isEmpty()) {
        LumoWidgetStore.toggleTask(context, taskId);
      }
      refreshAll(context);
      return;
    }
    // The midnight alarm fires once, so after redrawing it re-arms itself for the following night.
    if (ACTION_REFRESH_AT_MIDNIGHT.equals(intent.getAction())) {
      refreshAll(context);
      scheduleNextMidnightRefresh(context);
      return;
    }
    if (ACTION_REFRESH.equals(intent.getAction())) {
      refreshAll(context);
      return;
    }
    // Alarms do not survive a reboot; here only the midnight alarm needs re-arming, because the
    // tick was already set above.
    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
      scheduleNextMidnightRefresh(context);
      return;
    }
    // Standard widget broadcasts such as APPWIDGET_UPDATE fall through to the base class, which
    // dispatches them to onUpdate, onDeleted or onDisabled.
    super.onReceive(context, intent);
  }

  @Override
  public void onDisabled(Context context) {
    cancelMidnightRefresh(context);
    cancelTick(context);
    super.onDisabled(context);
  }

  public static void scheduleNextTick(Context context) {
    try {
      AlarmManager manager =
          (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      if (manager == null) return;
      // The alarm is inexact and based on elapsed time, so it ignores wall-clock changes and needs
      // no exact-alarm access; the same PendingIntent replaces the previous tick.
      manager.setAndAllowWhileIdle(
          AlarmManager.ELAPSED_REALTIME_WAKEUP,
          SystemClock.elapsedRealtime() + TICK_INTERVAL_MS,
          tickPendingIntent(context)
      );
    } catch (Exception ignored) {
    }
  }

  private static void cancelTick(Context context) {
    try {
      AlarmManager manager =
          (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      if (manager != null) {
        manager.cancel(tickPendingIntent(context));
      }
    } catch (Exception ignored) {
    }
  }

  private static PendingIntent tickPendingIntent(Context context) {
    // The fixed data URI keeps this intent distinct from the midnight and refresh intents that
    // target the same provider class.
    return PendingIntent.getBroadcast(
        context,
        TICK_REQUEST_CODE,
        new Intent(context, LumoWidgetProvider.class)
            .setAction(ACTION_TICK)
            .setData(Uri.parse("lumo://widget/refresh-tick")),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
  }

  static void scheduleNextMidnightRefresh(Context context) {
    AlarmManager manager =
        (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (manager == null) return;
    // At 15:30 or at 23:59:59 on day D, this targets D+1 at 00:00:02 local time, just past the
    // date change.
    Calendar midnight = Calendar.getInstance();
    midnight.add(Calendar.DAY_OF_YEAR, 1);
    midnight.set(Calendar.HOUR_OF_DAY, 0);
    midnight.set(Calendar.MINUTE, 0);
    midnight.set(Calendar.SECOND, 2);
    midnight.set(Calendar.MILLISECOND, 0);
    PendingIntent pendingIntent = midnightPendingIntent(context);
    // This uses the same fallback as reminders: without exact-alarm access on Android 12+, the
    // redraw may arrive late.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        && !manager.canScheduleExactAlarms()) {
      manager.setAndAllowWhileIdle(
          AlarmManager.RTC_WAKEUP,
          midnight.getTimeInMillis(),
          pendingIntent
      );
    } else {
      manager.setExactAndAllowWhileIdle(
          AlarmManager.RTC_WAKEUP,
          midnight.getTimeInMillis(),
          pendingIntent
      );
    }
  }

  private static void cancelMidnightRefresh(Context context) {
    AlarmManager manager =
        (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (manager != null) {
      manager.cancel(midnightPendingIntent(context));
    }
  }

  private static PendingIntent midnightPendingIntent(Context context) {
    return PendingIntent.getBroadcast(
        context,
        MIDNIGHT_REQUEST_CODE,
        new Intent(context, LumoWidgetProvider.class)
            .setAction(ACTION_REFRESH_AT_MIDNIGHT)
            .setData(Uri.parse("lumo://widget/midnight-refresh")),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
  }

  public static void refreshAll(Context context) {
    Context app = context.getApplicationContext();
    AppWidgetManager manager = AppWidgetManager.getInstance(app);
    // The LinkedHashSet drops duplicates between the two sources, so each widget is drawn once per
    // call, in the order found.
    Set<Integer> target = new LinkedHashSet<>();
    for (String className : new String[]{
        "com.ixdeto.widget.LumoWidgetProvider",
        "com.ixdeto.widget.LumoWidgetWideProvider"
    }) {
      for (int appWidgetId : manager.getAppWidgetIds(
          new ComponentName(app, className)
      )) {
        target.add(appWidgetId);
      }
    }
    SharedPreferences state =
        app.getSharedPreferences("lumo_widget_state", Context.MODE_PRIVATE);
    // Empty and non-numeric entries are skipped; for example, "12,,x,15" adds 12 and 15.
    String[] remembered = state.getString("widget_ids", "").split(",");
    for (String item : remembered) {
      try {
        if (!item.isEmpty()) target.add(Integer.parseInt(item));
      } catch (Exception ignored) {
      }
    }
    for (Integer appWidgetId : target) {
      update(app, manager, appWidgetId);
    }
  }

  /**
   * This reads, merges and writes back the comma-separated list, parsing it the same way
   * refreshAll does; new ids follow the remembered ones in insertion order.
   */
  private static void rememberIds(Context context, int[] appWidgetIds) {
    Set<Integer> ids = new LinkedHashSet<>();
    String[] remembered =
        context.getSharedPreferences("lumo_widget_state", Context.MODE_PRIVATE)
            .getString("widget_ids", "")
            .split(",");
    for (String item : remembered) {
      try {
        if (!item.isEmpty()) ids.add(Integer.parseInt(item));
      } catch (Exception ignored) {
      }
    }
    for (int id : appWidgetIds) ids.add(id);
    saveIds(context, ids);
  }

  /**
   * Removing the deleted ids stops refreshAll from redrawing them, and ids that were never stored
   * are simply ignored.
   */
  private static void forgetIds(Context context, int[] appWidgetIds) {
    Set<Integer> ids = new LinkedHashSet<>();
    String[] remembered =
        context.getSharedPreferences("lumo_widget_state", Context.MODE_PRIVATE)
            .getString("widget_ids", "")
            .split(",");
    for (String item : remembered) {
      try {
        if (!item.isEmpty()) ids.add(Integer.parseInt(item));
      } catch (Exception ignored) {
      }
    }
    for (int id : appWidgetIds) ids.remove(id);
    saveIds(context, ids);
  }

  /**
   * Ids are joined with commas, so {12, 15} becomes "12,15"; apply writes asynchronously.
   */
  private static void saveIds(Context context, Set<Integer> ids) {
    StringBuilder builder = new StringBuilder();
    for (Integer id : ids) {
      if (builder.length() > 0) builder.append(',');
      builder.append(id);
    }
    context.getSharedPreferences("lumo_widget_state", Context.MODE_PRIVATE)
        .edit()
        .putString("widget_ids", builder.toString())
        .apply();
  }

  static void update(
      Context context,
      AppWidgetManager appWidgetManager,
      int appWidgetId
  ) {
    // A fresh RemoteViews replaces the widget's whole state, so every click target, label and
    // adapter must be set again on each call.
    RemoteViews views =
        new RemoteViews(context.getPackageName(), R.layout.lumo_widget);
    Intent launch = context.getPackageManager()
        .getLaunchIntentForPackage(context.getPackageName());
    if (launch != null) {
      launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // Using appWidgetId as the request code gives each widget its own launch PendingIntent,
      // shared by the root, header and empty view.
      PendingIntent openPendingIntent = PendingIntent.getActivity(
          context,
          appWidgetId,
          launch,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
      );
      views.setOnClickPendingIntent(R.id.widget_root, openPendingIntent);
      views.setOnClickPendingIntent(R.id.widget_header, openPendingIntent);
      views.setOnClickPendingIntent(R.id.empty_view, openPendingIntent);
    }

    JSONArray todayTasks = LumoWidgetStore.readVisibleTasks(context);
    int total = 0;
    int completed = 0;
    for (int index = 0; index < todayTasks.length(); index++) {
      JSONObject task = todayTasks.optJSONObject(index);
      // Non-object entries and entries outside the today section are left out of the count.
      if (task == null || !"today".equals(task.optString("section"))) continue;
      total++;
      if (isCompleted(task)) completed++;
    }
    // For example, 3 of 7 completed gives 300/7 = 42.86, shown as 43%; with no today tasks it
    // shows 0%.
    int progress = total == 0 ? 0 : Math.round(completed * 100f / total);
    views.setTextViewText(R.id.widget_progress, progress + "%");

    String language =
        context.getSharedPreferences("lumo_widget_state", Context.MODE_PRIVATE)
            .getString("language", "en");
    // Any stored language other than zh, including none, gets the English labels.
    boolean zh = "zh".equals(language);
    views.setTextViewText(R.id.widget_title, zh ? "\u4eca\u65e5" : "Today");
    views.setTextViewText(R.id.empty_view, zh ? "\u5168\u90e8\u5b8c\u6210" : "All clear");

    Intent serviceIntent = new Intent(context, LumoWidgetService.class);
    serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    // The timestamp makes each adapter intent differ from the previous one under filterEquals,
    // while the widget id keeps widgets apart.
    serviceIntent.setData(
        Uri.parse("lumo://widget/" + appWidgetId + "/" + System.currentTimeMillis())
    );
    views.setRemoteAdapter(R.id.task_list, serviceIntent);
    views.setEmptyView(R.id.task_list, R.id.empty_view);

    PendingIntent refreshIntent = PendingIntent.getBroadcast(
        context,
        91000 + appWidgetId,
        new Intent(context, LumoWidgetProvider.class)
            .setAction(ACTION_REFRESH)
            .setData(Uri.parse("lumo://refresh/" + appWidgetId)),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
    views.setOnClickPendingIntent(R.id.widget_refresh, refreshIntent);

    // On Android 12+ the template must be mutable so each list item's fill-in can add its extras;
    // an immutable template would drop them.
    PendingIntent toggleIntent = PendingIntent.getBroadcast(
        context,
        appWidgetId,
        new Intent(context, LumoWidgetProvider.class)
            .setAction(ACTION_COMPLETE)
            .setData(Uri.parse("lumo://complete/" + appWidgetId)),
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            : PendingIntent.FLAG_UPDATE_CURRENT
    );
    views.setPendingIntentTemplate(R.id.task_list, toggleIntent);

    // Setting the views first and then notifying makes the list's data source reload instead of
    // keeping its cached rows.
    appWidgetManager.updateAppWidget(appWidgetId, views);
    appWidgetManager.notifyAppWidgetViewDataChanged(
        new int[]{appWidgetId},
        R.id.task_list
    );
  }

  /**
   * A task counts as completed if its status says so, or if it has subtasks and each one is marked
   * completed; no subtasks, or any non-object entry, means not completed.
   */
  private static boolean isCompleted(JSONObject task) {
    if ("completed".equals(task.optString("status"))) return true;
    JSONArray subtasks = task.optJSONArray("subtasks");
    if (subtasks == null || subtasks.length() == 0) return false;
    for (int index = 0; index < subtasks.length(); index++) {
      JSONObject subtask = subtasks.optJSONObject(index);
      if (subtask == null || !subtask.optBoolean("completed")) return false;
    }
    return true;
  }
}
