/*
 * Each test drives one user-facing job end to end through LumoTestHost: module calls from the
 * page, widgets placed as a launcher places them, alarms fired from the shadow AlarmManager, and
 * broadcasts delivered to the providers. The assertions read back what Android would show: widget
 * TextView text, list rows rendered from LumoWidgetService, posted notifications and their
 * channels, started activities and scheduled alarms. TASKS is the shared two-task fixture that
 * several tests sync before checking progress or rows.
 */
package com.ixdeto.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.ixdeto.app.LumoApplication;

import io.dcloud.feature.uniapp.UniPageActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** One test for each job of the app, through the app as Android, the launcher and the page join it. */
@RunWith(RobolectricTestRunner.class)
public class LumoJobsTest {
  /**
   * Both tasks are in the "today" section, one open and one completed, so progress is 1 of 2 =
   * 50%; completing "a" makes it 2 of 2 = 100%.
   */
  static final String TASKS = "["
      + "{\"id\":\"a\",\"title\":\"Read\",\"section\":\"today\",\"tag\":\"Learning\"},"
      + "{\"id\":\"b\",\"title\":\"Run\",\"section\":\"today\",\"tag\":\"Daily\",\"status\":\"completed\"}]";

  private final LumoTestHost host = new LumoTestHost();

  @Test
  public void appStartRegistersModuleAndArmsTick() throws Exception {
    assertTrue(host.app instanceof LumoApplication);
    // This succeeds only if application start registered the "Lumo-Widget" module, because
    // callModule throws IllegalArgumentException for an unknown name; the tick alarm is also armed
    // without any widget being placed.
    assertEquals("[]", host.call("pullCompleted"));
    assertNotNull(host.alarm(LumoWidgetProvider.ACTION_TICK));
  }

  @Test
  public void syncTasksRedrawsTaskWidget() throws Exception {
    int id = host.place(LumoWidgetProvider.class);
    // Before any sync, progress over zero tasks reads "0%".
    assertEquals("0%", host.text(id, R.id.widget_progress));
    host.call("syncTasks", TASKS);
    assertEquals("Today", host.text(id, R.id.widget_title));
    assertEquals("50%", host.text(id, R.id.widget_progress));
  }

  @Test
  public void listRowsShowSectionsTagsAndDoneMarks() throws Exception {
    // The fixture holds a section marker, two tagged tasks, a completed task, a recurring task and
    // an abandoned task.
    host.call("syncTasks", "["
        + "{\"status\":\"section\",\"section\":\"unfinished\",\"title\":\"Later\"},"
        + "{\"id\":\"a\",\"title\":\"Old\",\"tag\":\"Focus\"},"
        + "{\"id\":\"b\",\"title\":\"Odd\",\"tag\":\"Garden\"},"
        + "{\"id\":\"c\",\"title\":\"Done\",\"status\":\"completed\"},"
        + "{\"id\":\"d\",\"title\":\"Again\",\"isRecurring\":true},"
        + "{\"id\":\"e\",\"title\":\"Gone\",\"status\":\"abandoned\"}]");
    // Recurring and abandoned tasks get no row, the id-less section marker becomes a header, and
    // only the completed task carries the tick and the strikethrough.
    assertEquals(Arrays.asList("# Later", "o Old", "o Odd", "\u2713 Done ~"), host.rowTexts());
    List<View> rows = host.rows();
    // Index 0 is the section header, so the tasks start at index 1.
    View daily = rows.get(1);
    View other = rows.get(2);
    View done = rows.get(3);
    // The "Focus" tag draws with the daily colour and background, while the unrecognised "Garden"
    // tag falls to the "other" style.
    assertEquals(0xFF12A99A, ((TextView) daily.findViewById(R.id.task_complete)).getCurrentTextColor());
    assertEquals(R.drawable.widget_task_daily, shadowOf(daily.getBackground()).getCreatedFromResId());
    assertEquals(0xFF55B7E9, ((TextView) other.findViewById(R.id.task_complete)).getCurrentTextColor());
    assertEquals(R.drawable.widget_task_other, shadowOf(other.getBackground()).getCreatedFromResId());
    assertEquals(R.drawable.widget_task_completed, shadowOf(done.getBackground()).getCreatedFromResId());

    int id = host.place(LumoWidgetProvider.class);
    // A widget that is on screen when the list turns empty shows the empty-view text in place of
    // rows.
    host.call("syncTasks", "[]");
    assertEquals("All clear", host.text(id, R.id.empty_view));
  }

  @Test
  public void tappingARowTogglesResortsQueuesAndRedraws() throws Exception {
    int id = host.place(LumoWidgetProvider.class);
    host.call("syncTasks", TASKS);
    // Row 0 is the open "Read", so both tasks end up completed and struck through.
    host.tapRow(id, 0);
    assertEquals(Arrays.asList("\u2713 Read ~", "\u2713 Run ~"), host.rowTexts());
    assertEquals("100%", host.text(id, R.id.widget_progress));
    // After the resort, row 1 is "Run"; reopening it moves it above the completed "Read", because
    // open tasks sort first.
    host.tapRow(id, 1);
    assertEquals(Arrays.asList("o Run", "\u2713 Read ~"), host.rowTexts());
    // The queue holds one entry per id in tap order, each with that id's latest state: "a"
    // completed, "b" reopened.
    assertEquals("[{\"id\":\"a\",\"completed\":true},{\"id\":\"b\",\"completed\":false}]",
        host.call("pullCompleted"));
  }

  @Test
  public void pullCompletedHandsTheQueueBackOnce() throws Exception {
    int id = host.place(LumoWidgetProvider.class);
    host.call("syncTasks", TASKS);
    host.tapRow(id, 0);
    assertEquals("[{\"id\":\"a\",\"completed\":true}]", host.call("pullCompleted"));
    // The first pull returned and emptied the queue, so the second finds nothing.
    assertEquals("[]", host.call("pullCompleted"));
  }

  @Test
  public void scheduledReminderFiresANotificationThatOpensTheApp() throws Exception {
    long at = System.currentTimeMillis() + 60_000;
    assertEquals("scheduled", host.call("scheduleReminder", "{\"id\":\"a\",\"title\":\"Read\","
        + "\"message\":\"Chapter 3\",\"sound\":\"lumo_sound_c\",\"triggerAt\":" + at + "}"));
    ShadowAlarmManager.ScheduledAlarm alarm = host.alarm("com.ixdeto.widget.REMIND_TASK");
    // The alarm is set for exactly the triggerAt that was passed in.
    assertEquals(at, alarm.triggerAtTime);
    host.fire(alarm);
    NotificationManager manager = host.app.getSystemService(NotificationManager.class);
    Notification notification = shadowOf(manager).getAllNotifications().get(0);
    assertEquals("Read", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Chapter 3", notification.extras.getString(Notification.EXTRA_TEXT));
    // The channel id is a fixed prefix plus the sound name, so each sound has its own channel; on
    // Android 8 and later a notification's sound comes from its channel.
    assertEquals("lumo_task_reminders_v3_lumo_sound_c", notification.getChannelId());
    // The icon and the sound resource come from the app package's R class, not from the widget
    // package's R.
    assertEquals(uni.app.UNI97DB170.R.drawable.icon, notification.getSmallIcon().getResId());
    assertEquals("android.resource://uni.app.UNI97DB170/" + uni.app.UNI97DB170.R.raw.lumo_sound_c,
        manager.getNotificationChannel(notification.getChannelId()).getSound().toString());
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    // The content intent targets UniPageActivity, so tapping the notification opens the page.
    assertEquals(UniPageActivity.class.getName(), tap.getComponent().getClassName());
  }

  @Test
  public void cancelReminderRemovesThatTasksAlarm() throws Exception {
    long at = System.currentTimeMillis() + 60_000;
    host.call("scheduleReminder", "{\"id\":\"a\",\"triggerAt\":" + at + "}");
    host.call("scheduleReminder", "{\"id\":\"b\",\"triggerAt\":" + at + "}");
    host.call("cancelReminder", "a");
    ShadowAlarmManager.ScheduledAlarm left = host.alarm("com.ixdeto.widget.REMIND_TASK");
    assertEquals("lumo://reminder/b", shadowOf(left.operation).getSavedIntent().getDataString());
    host.call("cancelReminder", "b");
    assertNull(host.alarm("com.ixdeto.widget.REMIND_TASK"));
  }

  @Test
  public void previewPlaysTheRawSoundAndStopsAfterThreeSeconds() throws Exception {
    // Robolectric's media player plays only the sources that it is told of.
    String sound = "android.resource://uni.app.UNI97DB170/" + uni.app.UNI97DB170.R.raw.lumo_sound_c;
    // The media info gives the source a 400 ms duration and no preparation delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, android.net.Uri.parse(sound)),
        new ShadowMediaPlayer.MediaInfo(400, 0));
    // previewRingtone is a private static field, read with reflection; a non-null value means a
    // preview is playing.
    java.lang.reflect.Field playing = LumoReminderReceiver.class.getDeclaredField("previewRingtone");
    playing.setAccessible(true);
    host.call("previewReminderSound", "lumo_sound_c");
    assertNotNull(playing.get(null));
    // Advancing the main looper by three seconds runs the scheduled stop, which clears the field.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
    assertNull(playing.get(null));
  }

  @Test
  public void askPermissionsPromptsAndOpensExactAlarmSettings() throws Exception {
    // With exact alarms disallowed, the call must also send the user to the exact-alarm settings
    // screen.
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    host.call("requestReminderPermissions");
    // The permission request and the settings intent both go through the page Activity, the
    // module's instance context, not through the application.
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(host.page()).getLastRequestedPermission().requestedPermissions[0]);
    Intent settings = shadowOf(host.page()).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
    assertEquals("package:uni.app.UNI97DB170", settings.getDataString());
  }

  @Test
  public void refreshButtonTickMidnightAndBootRedrawAndRearm() throws Exception {
    int id = host.place(LumoWidgetProvider.class);
    // The store is written directly here, and the refresh button's click must get its broadcast to
    // the provider, which redraws from the store.
    LumoWidgetStore.syncTasks(host.app, TASKS);
    shadowOf(host.widgets).getViewFor(id).findViewById(R.id.widget_refresh).performClick();
    LumoTestHost.idle();
    assertEquals("50%", host.text(id, R.id.widget_progress));

    LumoWidgetStore.syncTasks(host.app, "[]");
    // Firing the tick redraws the widget, and a tick alarm is still scheduled afterwards.
    host.fire(host.alarm(LumoWidgetProvider.ACTION_TICK));
    assertEquals("0%", host.text(id, R.id.widget_progress));
    assertNotNull(host.alarm(LumoWidgetProvider.ACTION_TICK));

    LumoWidgetStore.syncTasks(host.app, TASKS);
    // The midnight alarm behaves the same way: it redraws and leaves a midnight alarm scheduled.
    host.fire(host.alarm(LumoWidgetProvider.ACTION_REFRESH_AT_MIDNIGHT));
    assertEquals("50%", host.text(id, R.id.widget_progress));
    assertNotNull(host.alarm(LumoWidgetProvider.ACTION_REFRESH_AT_MIDNIGHT));

    host.fire(host.alarm(LumoWidgetProvider.ACTION_REFRESH_AT_MIDNIGHT));
    // After the boot broadcast, a midnight alarm is scheduled.
    host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(host.app.getPackageName()));
    LumoTestHost.idle();
    assertNotNull(host.alarm(LumoWidgetProvider.ACTION_REFRESH_AT_MIDNIGHT));
  }

  @Test
  public void addRemoveRemembersIdsCancelsAlarmsAndOpensApp() throws Exception {
    int first = host.place(LumoWidgetProvider.class);
    int second = host.place(LumoWidgetProvider.class);
    // The ids are remembered as a comma-separated list in placement order.
    assertEquals(first + "," + second, host.state().getString("widget_ids", null));
    // A tap on the header starts UniPageActivity from the application context.
    shadowOf(host.widgets).getViewFor(second).findViewById(R.id.widget_header).performClick();
    assertEquals(UniPageActivity.class.getName(),
        shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

    broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));
    // Deleting one widget drops only its id; disabling the provider at 277 cancels both the tick
    // and the midnight alarms.
    assertEquals(String.valueOf(second), host.state().getString("widget_ids", null));
    broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
    assertNull(host.alarm(LumoWidgetProvider.ACTION_TICK));
    assertNull(host.alarm(LumoWidgetProvider.ACTION_REFRESH_AT_MIDNIGHT));
  }

  @Test
  public void languageZhShowsChineseLabelsAnyOtherEnglish() {
    // The language value is read from the shared prefs when a widget draws.
    host.state().edit().putString("language", "zh").commit();
    int id = host.place(LumoWidgetProvider.class);
    assertEquals("\u4eca\u65e5", host.text(id, R.id.widget_title));
    assertEquals("\u5168\u90e8\u5b8c\u6210", host.text(id, R.id.empty_view));
    // Any value other than "zh", "fr" here, falls back to English once refreshAll redraws.
    host.state().edit().putString("language", "fr").commit();
    LumoWidgetProvider.refreshAll(host.app);
    assertEquals("Today", host.text(id, R.id.widget_title));
    assertEquals("All clear", host.text(id, R.id.empty_view));
  }

  @Test
  public void wideWidgetDrawsLikeTheTaskWidget() throws Exception {
    int id = host.place(LumoWidgetWideProvider.class);
    host.call("syncTasks", TASKS);
    // The wide provider draws the same task layout and progress from the same store.
    assertEquals("50%", host.text(id, R.id.widget_progress));
  }

  @Test
  public void brandWidgetDrawsTheBrandLayout() {
    int id = host.place(LumoBrandWidgetProvider.class);
    assertEquals("Lumo", host.text(id, R.id.brand_widget_root));
  }

  /**
   * Delivers the intent straight to a new provider's onReceive instead of through sendBroadcast,
   * then idles so that any work it posted runs.
   */
  private void broadcast(Intent intent) {
    new LumoWidgetProvider().onReceive(host.app, intent);
    LumoTestHost.idle();
  }
}
