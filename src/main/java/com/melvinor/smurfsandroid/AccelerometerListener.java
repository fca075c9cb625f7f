/*
 * Callbacks for receiving acceleration readings and shake strength.
 */
package com.melvinor.smurfsandroid;

public interface AccelerometerListener
{ 
	public void onAccelerationChanged(float x, float y, float z);
	public void onShake(float force);
}
