/*
 * Stand-in for the uni-app engine (not served by any registry here): the engine's application base
 * class, a plain android.app.Application.
 */
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {}
