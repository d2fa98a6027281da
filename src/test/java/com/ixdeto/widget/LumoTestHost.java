package com.ixdeto.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import io.dcloud.feature.uniapp.UniPageActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The host's part for tests and the example: the launcher and the uni-app page, as Android joins them. */
final class LumoTestHost {
  final Application app = RuntimeEnvironment.getApplication();
  final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
  final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
  private UniPageActivity page;

  UniPageActivity page() {
    if (page == null) page = Robolectric.buildActivity(UniPageActivity.class).setup().get();
    return page;
  }

  /** The prefs "lumo_widget_state" that the store and the providers share. */
  SharedPreferences state() {
    return app.getSharedPreferences("lumo_widget_state", Context.MODE_PRIVATE);
  }

  /** Calls the "Lumo-Widget" module through the engine stand-in, as page JavaScript does. */
  Object call(String method, String... args) throws Exception {
    Object result = page().page.callModule("Lumo-Widget", method, args);
    idle();
    return result;
  }

  /** Places a widget the way the launcher does: the provider's own onUpdate draws it. */
  int place(Class<? extends android.appwidget.AppWidgetProvider> provider) {
    shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
    int id = shadowOf(widgets).createWidget(provider, R.layout.lumo_widget);
    idle();
    return id;
  }

  String text(int widgetId, int viewId) {
    return ((TextView) shadowOf(widgets).getViewFor(widgetId).findViewById(viewId)).getText().toString();
  }

  /** The rows that the widget's own LumoWidgetService builds, applied as the launcher shows them. */
  List<View> rows() {
    RemoteViewsService.RemoteViewsFactory factory = factory();
    List<View> rows = new ArrayList<>();
    for (int i = 0; i < factory.getCount(); i++) {
      rows.add(factory.getViewAt(i).apply(app, new FrameLayout(app)));
    }
    return rows;
  }

  private RemoteViewsService.RemoteViewsFactory factory() {
    RemoteViewsService.RemoteViewsFactory factory =
        Robolectric.setupService(LumoWidgetService.class).onGetViewFactory(new Intent());
    factory.onDataSetChanged();
    return factory;
  }

  /** A row as text: "# title" for a section, else "✓ title" or "o title", "~" when struck through. */
  static String describe(View row) {
    TextView section = row.findViewById(R.id.widget_section_title);
    if (section != null) return "# " + section.getText();
    TextView title = row.findViewById(R.id.task_title);
    CharSequence mark = ((TextView) row.findViewById(R.id.task_complete)).getText();
    boolean struck = (title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    return (mark.length() == 0 ? "o" : mark) + " " + title.getText() + (struck ? " ~" : "");
  }

  List<String> rowTexts() {
    List<String> texts = new ArrayList<>();
    for (View row : rows()) texts.add(describe(row));
    return texts;
  }

  /** Taps a row's circle as the launcher does: the row sits in the widget's list, whose click template it fills in. */
  void tapRow(int widgetId, int position) {
    ListView list = shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.task_list);
    RemoteViews row = factory().getViewAt(position);
    row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
    View view = row.apply(app, list);
    list.setAdapter(new ArrayAdapter<String>(app, 0, new String[] {""}) {
      @Override
      public View getView(int index, View convertView, ViewGroup parent) {
        return view;
      }
    });
    list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 400, 400);
    view.findViewById(R.id.task_complete).performClick();
    idle();
  }

  /** The scheduled alarm whose intent has this action, or null. */
  ShadowAlarmManager.ScheduledAlarm alarm(String action) {
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
    }
    return null;
  }

  void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
    shadowOf(alarms).fireAlarm(alarm);
    idle();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
