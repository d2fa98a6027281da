/*
 * Tests the rules under the jobs, mostly by calling LumoWidgetStore, LumoWidgetProvider and
 * LumoReminderScheduler directly rather than through the page. They cover toggling that is blocked
 * by open subtasks, resorting, and the per-id completed queue. They also cover which stored tasks
 * stay visible, how progress is rounded, how remembered widget ids are parsed, reminder errors and
 * the system channel, and the fallbacks of a module that no page created.
 */
package com.ixdeto.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on: the store, progress, remembered ids, reminders and the detached module. */
@RunWith(RobolectricTestRunner.class)
public class LumoRulesTest {
  private final LumoTestHost host = new LumoTestHost();

  @Test
  public void storeBlocksOpenSubtasksResortsOpenFirstAndQueuesLatestStatePerId() throws Exception {
    LumoWidgetStore.syncTasks(host.app, "["
        + "{\"id\":\"x\",\"status\":\"completed\"},"
        + "{\"id\":\"a\",\"subtasks\":[{\"completed\":false}]},"
        + "{\"id\":\"c\",\"subtasks\":[{\"completed\":true}]},"
        + "{\"id\":\"d\"}]");
    // Task "a" has an open subtask, so toggling it changes nothing and queues nothing.
    LumoWidgetStore.toggleTask(host.app, "a");
    assertEquals("[]", LumoWidgetStore.consumeCompleted(host.app));

    LumoWidgetStore.toggleTask(host.app, "c");
    // Toggling "c", whose subtasks are all done, goes through, and the resort moves the completed
    // "x", first in the sync, to the end.
    assertEquals("[a, c, d, x]", ids());
    LumoWidgetStore.toggleTask(host.app, "c");
    // Index 1 is "c" in the order asserted just above.
    assertEquals("c stays open: its subtasks were unticked", "todo",
        LumoWidgetStore.readTasks(host.app).getJSONObject(1).getString("status"));

    LumoWidgetStore.toggleTask(host.app, "d");
    LumoWidgetStore.toggleTask(host.app, "d");
    // "a" is absent because its toggle was blocked; "c" and "d" were each toggled twice, so each
    // appears once with its latest state, open.
    assertEquals("[{\"id\":\"c\",\"completed\":false},{\"id\":\"d\",\"completed\":false}]",
        LumoWidgetStore.consumeCompleted(host.app));
  }

  @Test
  public void visibleTasksSkipRecurringAbandonedAndNullAndBadSyncKeepsTheList() {
    LumoWidgetStore.syncTasks(host.app, "[null,{\"id\":\"r\",\"isRecurring\":true},"
        + "{\"id\":\"g\",\"status\":\"abandoned\"},{\"id\":\"k\"}]");
    LumoWidgetStore.syncTasks(host.app, "not json");
    // Invalid JSON leaves the earlier list in place; that list keeps all four entries, null
    // included.
    assertEquals(4, LumoWidgetStore.readTasks(host.app).length());
    // Only "k" is visible: the null, recurring and abandoned entries are stored but skipped.
    assertEquals("[{\"id\":\"k\"}]", LumoWidgetStore.readVisibleTasks(host.app).toString());
  }

  @Test
  public void progressRoundsOverTodayTasksCountingFinishedSubtasks() {
    int id = host.place(LumoWidgetProvider.class);
    LumoWidgetStore.syncTasks(host.app, "["
        + "{\"id\":\"a\",\"section\":\"today\",\"status\":\"completed\"},"
        + "{\"id\":\"b\",\"section\":\"today\",\"subtasks\":[{\"completed\":true}]},"
        + "{\"id\":\"c\",\"section\":\"today\"},"
        + "{\"id\":\"d\",\"section\":\"unfinished\"}]");
    LumoWidgetProvider.refreshAll(host.app);
    // The today tasks are a, b and c; a is completed, b counts as done because all its subtasks
    // are done, c is open, and d in another section is ignored, so 2 of 3 = 66.7% rounds to 67%.
    assertEquals("67%", host.text(id, R.id.widget_progress));
  }

  @Test
  public void rememberedIdsSkipEmptyAndNonNumericEntries() {
    host.state().edit().putString("widget_ids", "12,,x,15").commit();
    int id = host.place(LumoWidgetProvider.class);
    // The empty entry and "x" are dropped, "12" and "15" keep their order, and the new widget's id
    // is appended.
    assertEquals("12,15," + id, host.state().getString("widget_ids", null));
  }

  @Test
  public void reminderErrorsAndTheSystemChannelForNoSound() {
    assertEquals("missing task id", LumoReminderScheduler.schedule(host.app, "{\"triggerAt\":1}"));
    // A missing triggerAt counts as a time that has passed.
    assertEquals("reminder time has passed", LumoReminderScheduler.schedule(host.app, "{\"id\":\"a\"}"));
    assertEquals("schedule error", LumoReminderScheduler.schedule(host.app, "not json"));

    // An intent with no extras still posts a notification, with the default title on the system
    // channel, whose sound is the default notification sound.
    new LumoReminderReceiver().onReceive(host.app, new Intent());
    NotificationManager manager = host.app.getSystemService(NotificationManager.class);
    Notification notification = shadowOf(manager).getAllNotifications().get(0);
    assertEquals("lumo_task_reminders_v3_system", notification.getChannelId());
    assertEquals("Lumo reminder", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
        manager.getNotificationChannel(notification.getChannelId()).getSound());
  }

  @Test
  public void detachedModuleReturnsFallbacksAndStoresNothing() {
    // A module built directly has no mUniSDKInstance, so its calls fall back: nothing is stored,
    // the pull is empty, and scheduling returns an error string.
    LumoWidgetModule module = new LumoWidgetModule();
    module.syncTasks("[{\"id\":\"a\"}]");
    assertEquals("[]", LumoWidgetStore.readTasks(host.app).toString());
    assertEquals("[]", module.pullCompleted());
    assertEquals("native module unavailable", module.scheduleReminder("{\"id\":\"a\",\"triggerAt\":1}"));
  }

  /**
   * Joins the stored ids in store order as "[a, b]"; getString throws JSONException for a task
   * with no id.
   */
  private String ids() throws Exception {
    JSONArray tasks = LumoWidgetStore.readTasks(host.app);
    StringBuilder ids = new StringBuilder("[");
    for (int i = 0; i < tasks.length(); i++) ids.append(i == 0 ? "" : ", ").append(tasks.getJSONObject(i).getString("id"));
    return ids.append("]").toString();
  }
}
