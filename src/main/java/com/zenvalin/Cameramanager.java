/*
 * Empty Activity subclass that adds no behaviour to Activity.
 */
package com.zenvalin;

import android.app.Activity;

public class Cameramanager extends Activity
{
}
