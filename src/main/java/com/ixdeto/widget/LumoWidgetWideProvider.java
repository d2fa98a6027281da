/*
 * Registers a second widget class that inherits every behaviour of LumoWidgetProvider unchanged.
 */
package com.ixdeto.widget;

public class LumoWidgetWideProvider extends LumoWidgetProvider {}
