/*
 * Keeps the widget's task list and a queue of completion changes as JSON strings in private
 * SharedPreferences. syncTasks replaces the list and readVisibleTasks returns a filtered copy for
 * display. toggleTask flips one task, re-sorts the list and records an id/completed entry in the
 * queue. consumeCompleted hands the queue back once and then clears it.
 */
package com.ixdeto.widget;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

final class LumoWidgetStore {
  private static final String PREFS = "lumo_widget_state";
  private static final String TASKS = "tasks";
  private static final String UPDATES = "completed_updates";

  private LumoWidgetStore() {}

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * A missing key or malformed stored text both yield an empty array instead of an exception.
   */
  static JSONArray readTasks(Context context) {
    try {
      return new JSONArray(prefs(context).getString(TASKS, "[]"));
    } catch (Exception ignored) {
      return new JSONArray();
    }
  }

  static JSONArray readVisibleTasks(Context context) {
    JSONArray source = readTasks(context);
    JSONArray visible = new JSONArray();
    for (int i = 0; i < source.length(); i += 1) {
      JSONObject task = source.optJSONObject(i);
      // Skips null entries, recurring tasks and abandoned tasks, and leaves the stored list
      // unchanged.
      if (task == null || task.optBoolean("isRecurring") || "abandoned".equals(task.optString("status"))) continue;
      visible.put(task);
    }
    return visible;
  }

  static void syncTasks(Context context, String json) {
    try {
      // A null argument stores an empty list. Unparsable text throws inside the try, so nothing is
      // written and the previous list stays.
      JSONArray tasks = new JSONArray(json == null ? "[]" : json);
      prefs(context).edit().putString(TASKS, tasks.toString()).commit();
    } catch (Exception ignored) {}
  }

  static String consumeCompleted(Context context) {
    SharedPreferences prefs = prefs(context);
    // The queue is read and then removed, so a second call returns "[]" until toggleTask queues
    // more changes.
    String updates = prefs.getString(UPDATES, "[]");
    prefs.edit().remove(UPDATES).apply();
    return updates;
  }

  static void toggleTask(Context context, String taskId) {
    JSONArray tasks = readTasks(context);
    JSONArray updates;
    try {
      updates = new JSONArray(prefs(context).getString(UPDATES, "[]"));
    } catch (Exception ignored) {
      updates = new JSONArray();
    }
    for (int i = 0; i < tasks.length(); i += 1) {
      JSONObject task = tasks.optJSONObject(i);
      if (task == null || !taskId.equals(task.optString("id"))) continue;
      boolean completed = isCompleted(task);
      JSONArray subtasks = task.optJSONArray("subtasks");
      // A task with open subtasks cannot be completed from the widget
      if (!completed && hasUnfinishedSubtasks(subtasks)) return;
      try {
        // The subtasks follow the new state. Uncompleting clears completedAt and unticks every
        // subtask, while completing stores the current epoch milliseconds as a string and ticks
        // them all.
        task.put("status", completed ? "todo" : "completed");
        if (completed) task.remove("completedAt");
        else task.put("completedAt", String.valueOf(System.currentTimeMillis()));
        JSONArray latestSubtasks = task.optJSONArray("subtasks");
        if (latestSubtasks != null) {
          for (int j = 0; j < latestSubtasks.length(); j += 1) {
            JSONObject subtask = latestSubtasks.optJSONObject(j);
            if (subtask != null) subtask.put("completed", !completed);
          }
        }
      } catch (Exception ignored) {
        return;
      }
      replaceUpdate(updates, taskId, !completed);
      // commit writes synchronously, so the re-sorted list and the queue are saved in one edit
      // before returning.
      prefs(context).edit()
        .putString(TASKS, sortTasks(tasks).toString())
        .putString(UPDATES, updates.toString())
        .commit();
      return;
    }
  }

  private static boolean hasUnfinishedSubtasks(JSONArray subtasks) {
    if (subtasks == null || subtasks.length() == 0) return false;
    for (int index = 0; index < subtasks.length(); index += 1) {
      JSONObject subtask = subtasks.optJSONObject(index);
      // A null entry counts as unfinished.
      if (subtask == null || !subtask.optBoolean("completed")) return true;
    }
    return false;
  }

  private static void replaceUpdate(JSONArray updates, String taskId, boolean completed) {
    // Walks backwards so removals do not shift indices still to be visited. The queue then holds
    // one entry per id with the latest state, so completing id a and then uncompleting it leaves
    // only a with completed false.
    for (int i = updates.length() - 1; i >= 0; i -= 1) {
      JSONObject item = updates.optJSONObject(i);
      if (item != null && taskId.equals(item.optString("id"))) updates.remove(i);
    }
    try {
      updates.put(new JSONObject().put("id", taskId).put("completed", completed));
    } catch (Exception ignored) {}
  }

  /**
   * A stable partition puts open tasks first and completed tasks after them, each group keeping
   * its order, and drops null entries. For example, [A done, B open, C done] becomes [B, A, C].
   */
  private static JSONArray sortTasks(JSONArray tasks) {
    JSONArray incomplete = new JSONArray();
    JSONArray complete = new JSONArray();
    for (int i = 0; i < tasks.length(); i += 1) {
      JSONObject task = tasks.optJSONObject(i);
      if (task == null) continue;
      if (isCompleted(task)) complete.put(task);
      else incomplete.put(task);
    }
    for (int i = 0; i < complete.length(); i += 1) incomplete.put(complete.optJSONObject(i));
    return incomplete;
  }

  private static boolean isCompleted(JSONObject task) {
    if ("completed".equals(task.optString("status"))) return true;
    JSONArray subtasks = task.optJSONArray("subtasks");
    if (subtasks == null || subtasks.length() == 0) return false;
    for (int i = 0; i < subtasks.length(); i += 1) {
      JSONObject subtask = subtasks.optJSONObject(i);
      if (subtask == null || !subtask.optBoolean("completed")) return false;
    }
    return true;
  }
}
