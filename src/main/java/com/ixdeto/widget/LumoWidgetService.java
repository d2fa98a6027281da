/*
 * Supplies the rows of a home-screen widget's task list. On each data refresh the factory reloads
 * the visible tasks from LumoWidgetStore into its tasks array. getCount and getViewAt then read
 * that array to build either a section header or a task row, coloured by tag, with a completion
 * mark and a click fill-in intent carrying the task id.
 */
package com.ixdeto.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.json.JSONArray;
import org.json.JSONObject;

public class LumoWidgetService extends RemoteViewsService {
  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    return new TaskFactory(getApplicationContext());
  }

  /**
   * Before the first onDataSetChanged the array is empty, so the count is zero.
   */
  private static final class TaskFactory implements RemoteViewsFactory {
    private final Context context;
    private JSONArray tasks = new JSONArray();

    TaskFactory(Context context) {
      this.context = context;
    }

    @Override
    public void onCreate() {}

    @Override
    public void onDataSetChanged() {
      tasks = LumoWidgetStore.readVisibleTasks(context);
    }

    @Override
    public void onDestroy() {}

    @Override
    public int getCount() {
      return tasks.length();
    }

    @Override
    public RemoteViews getViewAt(int position) {
      // optJSONObject yields null for an out-of-range index or a non-object entry, and such rows
      // get the bare task layout with no text.
      JSONObject task = tasks.optJSONObject(position);
      // Section header rows use their own layout
      if (task != null && "section".equals(task.optString("status")) && "unfinished".equals(task.optString("section"))) {
        RemoteViews section = new RemoteViews(context.getPackageName(), R.layout.lumo_widget_section);
        section.setTextViewText(R.id.widget_section_title, task.optString("title", "Unfinished tasks"));
        return section;
      }
      RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.lumo_widget_task);
      if (task == null) return row;
      // A missing tag becomes Other, and so does any tag outside the three known ones, so the
      // colour and background choices below only ever see four values.
      String tag = task.optString("tag", "Other");
      // Older tags are shown as Daily
      if ("Focus".equals(tag) || "Light".equals(tag) || "Personal".equals(tag)) tag = "Daily";
      if (!"Daily".equals(tag) && !"Project".equals(tag) && !"Learning".equals(tag)) tag = "Other";
      int accent = "Daily".equals(tag) ? 0xFF12A99A : "Project".equals(tag) ? 0xFF9561DF : "Learning".equals(tag) ? 0xFFEF9130 : 0xFF55B7E9;
      int backgroundRes = "Daily".equals(tag) ? R.drawable.widget_task_daily : "Project".equals(tag) ? R.drawable.widget_task_project : "Learning".equals(tag) ? R.drawable.widget_task_learning : R.drawable.widget_task_other;
      boolean done = "completed".equals(task.optString("status")) || allSubtasksCompleted(task.optJSONArray("subtasks"));
      row.setTextViewText(R.id.task_title, task.optString("title", "Untitled task"));
      row.setTextViewText(R.id.task_complete, done ? "\u2713" : "");
      row.setTextColor(R.id.task_complete, accent);
      // Completed rows share one background whatever their tag.
      row.setInt(R.id.task_row, "setBackgroundResource", done ? R.drawable.widget_task_completed : backgroundRes);
      row.setInt(R.id.task_complete, "setBackgroundResource", done ? R.drawable.widget_complete_done_circle : R.drawable.widget_complete_circle);
      // This replaces the whole flag set, so 0 clears every paint flag.
      row.setInt(R.id.task_title, "setPaintFlags", done ? Paint.STRIKE_THRU_TEXT_FLAG : 0);
      Intent fill = new Intent().putExtra("taskId", task.optString("id"));
      // The framework merges this intent into the collection's click template, so the tapped row's
      // task id travels with the click.
      row.setOnClickFillInIntent(R.id.task_complete, fill);
      return row;
    }

    @Override
    public RemoteViews getLoadingView() {
      // Returning null makes the framework show its default loading view.
      return null;
    }

    @Override
    public int getViewTypeCount() { return 2; }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public boolean hasStableIds() { return false; }

    private boolean allSubtasksCompleted(JSONArray subtasks) {
      // An absent or empty list does not count as all done.
      if (subtasks == null || subtasks.length() == 0) return false;
      for (int i = 0; i < subtasks.length(); i += 1) {
        JSONObject subtask = subtasks.optJSONObject(i);
        if (subtask == null || !subtask.optBoolean("completed")) return false;
      }
      return true;
    }
  }
}
