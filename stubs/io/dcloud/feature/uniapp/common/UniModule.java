/*
 * Stand-in for the uni-app engine: the base of a native module. The engine sets mUniSDKInstance to
 * the page that created the module.
 */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
  public UniSDKInstance mUniSDKInstance;
}
