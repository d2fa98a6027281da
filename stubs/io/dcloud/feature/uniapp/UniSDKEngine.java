/*
 * Stand-in for the uni-app engine: keeps the native modules registered by name, so that a page
 * (UniSDKInstance) can create them.
 */
package io.dcloud.feature.uniapp;

import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UniSDKEngine {
  private static final Map<String, Class<? extends UniModule>> MODULES = new ConcurrentHashMap<>();

  private UniSDKEngine() {}

  public static void registerUniModule(
      String name, Class<? extends UniModule> moduleClass, boolean global) {
    MODULES.put(name, moduleClass);
  }

  static Class<? extends UniModule> moduleClass(String name) {
    return MODULES.get(name);
  }
}
