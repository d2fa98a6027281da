/*
 * Registers the Lumo-Widget native module with the uni-app engine at startup and arms the widget's
 * periodic refresh alarm. A failure in either step is swallowed, so startup continues.
 */
package com.ixdeto.app;

import com.ixdeto.widget.LumoWidgetModule;
import com.ixdeto.widget.LumoWidgetProvider;

import io.dcloud.application.DCloudApplication;
import io.dcloud.feature.uniapp.UniSDKEngine;

public class LumoApplication extends DCloudApplication {
  @Override
  public void onCreate() {
    super.onCreate();
    try {
      UniSDKEngine.registerUniModule(
          "Lumo-Widget",
          LumoWidgetModule.class,
          false
      );
    } catch (Throwable ignored) {
    }
    try {
      LumoWidgetProvider.scheduleNextTick(this);
    } catch (Throwable ignored) {
    }
  }
}
