/*
 * Exposes widget sync, reminder scheduling, sound preview and permission prompts to uni-app
 * JavaScript. Each method returns early, or returns a fallback value, when no SDK instance is
 * attached. Otherwise it delegates to LumoWidgetStore, LumoReminderScheduler or
 * LumoReminderReceiver with the instance's context. syncTasks is followed by refresh, so widgets
 * redraw from the newly stored payload.
 */
package com.ixdeto.widget;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class LumoWidgetModule extends UniModule {
  @UniJSMethod(uiThread = false)
  public void syncTasks(String payload) {
    // When the module is detached the payload is not stored, and refresh below returns at once as
    // well.
    if (mUniSDKInstance != null) {
      LumoWidgetStore.syncTasks(mUniSDKInstance.getContext(), payload);
    }
    refresh();
  }

  @UniJSMethod(uiThread = false)
  public String pullCompleted() {
    if (mUniSDKInstance == null) return "[]";
    return LumoWidgetStore.consumeCompleted(mUniSDKInstance.getContext());
  }

  @UniJSMethod(uiThread = false)
  public String scheduleReminder(String configJson) {
    if (mUniSDKInstance == null) return "native module unavailable";
    return LumoReminderScheduler.schedule(
        mUniSDKInstance.getContext(),
        configJson
    );
  }

  @UniJSMethod(uiThread = false)
  public void cancelReminder(String taskId) {
    if (mUniSDKInstance == null) return;
    LumoReminderScheduler.cancel(mUniSDKInstance.getContext(), taskId);
  }

  @UniJSMethod(uiThread = true)
  public void previewReminderSound(String soundKey) {
    if (mUniSDKInstance == null) return;
    LumoReminderReceiver.previewSound(mUniSDKInstance.getContext(), soundKey);
  }

  @UniJSMethod(uiThread = true)
  public void requestReminderPermissions() {
    if (mUniSDKInstance == null) return;
    Context context = mUniSDKInstance.getContext();
    // The notification prompt needs an Activity and only applies from Android 13; other contexts
    // skip it without error.
    if (context instanceof Activity
        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      ((Activity) context).requestPermissions(
          new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
          6201
      );
    }
    // On Android 12+ without exact-alarm access, this opens the system page for this package.
    // NEW_TASK is added because the context may not be an Activity, and any failure to launch the
    // page is ignored.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      AlarmManager manager =
          (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      if (manager != null && !manager.canScheduleExactAlarms()) {
        try {
          Intent intent = new Intent(
              android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
              Uri.parse("package:" + context.getPackageName())
          );
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
        } catch (Exception ignored) {
        }
      }
    }
  }

  private void refresh() {
    if (mUniSDKInstance == null) return;
    Context context = mUniSDKInstance.getContext();
    // The code redraws directly, then also sends ACTION_REFRESH explicitly to each provider class
    // so that their own onReceive runs too.
    LumoWidgetProvider.refreshAll(context);
    try {
      Class<?>[] providers = new Class<?>[]{
          LumoWidgetProvider.class,
          LumoWidgetWideProvider.class
      };
      for (Class<?> provider : providers) {
        context.sendBroadcast(new Intent(context, provider)
            .setAction(LumoWidgetProvider.ACTION_REFRESH));
      }
    } catch (Exception ignored) {
    }
  }
}
