/*
 * Draws a static brand widget. Every listed widget instance gets the same lumo_brand_widget
 * layout, with no click handlers, data or alarms attached.
 */
package com.ixdeto.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

public class LumoBrandWidgetProvider extends AppWidgetProvider {
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    for (int appWidgetId : appWidgetIds) {
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.lumo_brand_widget);
      appWidgetManager.updateAppWidget(appWidgetId, views);
    }
  }
}
