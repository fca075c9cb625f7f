/*
 * Empty widget provider that keeps AppWidgetProvider's default callbacks.
 */
package com.melvinor.smurfsandroid;

import android.appwidget.AppWidgetProvider;

public class AppWidget extends AppWidgetProvider 
{
}
