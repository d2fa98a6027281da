/*
 * Stand-in for the uni-app engine: the launcher Activity that hosts the page, so widgets and
 * notifications have something to open. Its page instance has this Activity as its context.
 */
package io.dcloud.feature.uniapp;

import android.app.Activity;

public class UniPageActivity extends Activity {
  public final UniSDKInstance page = new UniSDKInstance(this);
}
