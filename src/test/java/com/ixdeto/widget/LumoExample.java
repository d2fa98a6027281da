/*
 * Runs one scripted session against the real providers and prints what the widgets show at each
 * step instead of asserting. It places the three widget kinds through LumoTestHost and syncs the
 * task JSON from a file through the page's module call. It then taps the first task row, pulls the
 * completed queue twice, schedules a reminder for the first task that has an id, fires its alarm
 * and prints the posted notification. Every step reads back through the one shared host, so each
 * printout shows the providers' redraw after the call before it.
 */
package com.ixdeto.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (kept out of the default test run): Robolectric is Android and the launcher, the stubs/
 * engine is the uni-app page. Run: mvn -q test -Dtest=LumoExample -Dtasks=path/to/tasks.json
 */
@RunWith(RobolectricTestRunner.class)
public class LumoExample {
  private final LumoTestHost host = new LumoTestHost();

  @Test
  public void run() throws Exception {
    // Robolectric reports every broadcast on stderr; the example's own lines go to stdout.
    System.setErr(new PrintStream(OutputStream.nullOutputStream()));
    // The -Dtasks property picks the file; without it the bundled resource path is read relative
    // to the working directory, so the run must start from the module root.
    String file = System.getProperty("tasks", "src/test/resources/lumo-tasks.json");
    String tasks = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    // The widgets are placed before any sync, so their first draw comes from each provider's
    // onUpdate over whatever the store already holds.
    int task = host.place(LumoWidgetProvider.class);
    int wide = host.place(LumoWidgetWideProvider.class);
    int brand = host.place(LumoBrandWidgetProvider.class);
    System.out.println("brand widget: " + host.text(brand, R.id.brand_widget_root));

    host.call("syncTasks", tasks);
    System.out.println("syncTasks(" + file + ")");
    print(task, wide);

    List<View> rows = host.rows();
    // Rows without a task_complete view are section headers, and the loop skips them to reach the
    // first tappable task; if no row has one, rows.get throws IndexOutOfBoundsException.
    int first = 0;
    while (rows.get(first).findViewById(R.id.task_complete) == null) first++;
    System.out.println("tap row " + first + ": " + LumoTestHost.describe(rows.get(first)));
    host.tapRow(task, first);
    print(task, wide);
    System.out.println("pullCompleted: " + host.call("pullCompleted"));
    // The second pull shows what is left once the first pull has handed the queue back.
    System.out.println("pullCompleted: " + host.call("pullCompleted"));

    JSONObject target = null;
    JSONArray list = new JSONArray(tasks);
    for (int i = 0; target == null && i < list.length(); i++) {
      JSONObject item = list.optJSONObject(i);
      if (item != null && !item.optString("id").isEmpty()) target = item;
    }
    JSONObject reminder = new JSONObject().put("id", target.getString("id"))
        .put("title", target.optString("title")).put("message", "Due in a minute")
        .put("sound", "lumo_sound_c").put("triggerAt", System.currentTimeMillis() + 60_000);
    System.out.println("scheduleReminder(" + reminder + "): " + host.call("scheduleReminder", reminder.toString()));
    // Fires the REMIND_TASK alarm at once instead of waiting for it, so the receiver posts now and
    // get(0) below finds the notification.
    host.fire(host.alarm("com.ixdeto.widget.REMIND_TASK"));
    Notification posted = shadowOf(host.app.getSystemService(NotificationManager.class))
        .getAllNotifications().get(0);
    System.out.println("notification: " + posted.extras.getString(Notification.EXTRA_TITLE)
        + " / " + posted.extras.getString(Notification.EXTRA_TEXT) + " / channel " + posted.getChannelId());
  }

  /**
   * Prints the title and progress of each given widget, then the list rows only once: host.rows()
   * builds them from a service factory made with an empty intent, so they are the same for every
   * widget.
   */
  private void print(int... widgetIds) {
    for (int id : widgetIds) {
      System.out.println("widget " + id + ": " + host.text(id, R.id.widget_title) + " "
          + host.text(id, R.id.widget_progress));
    }
    for (View row : host.rows()) System.out.println("  " + LumoTestHost.describe(row));
  }
}
