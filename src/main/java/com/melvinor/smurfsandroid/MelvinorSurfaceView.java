package com.melvinor.smurfsandroid;

import android.opengl.GLSurfaceView;

// GLSurfaceView that hosts the MelvinorRenderer.
class MelvinorSurfaceView extends GLSurfaceView 
{
	public MelvinorSurfaceView(SmurfsAndroid activity, int width, int height) 
	{
		super(activity);

		// Asks for a version 1 context before the renderer is attached.
		setEGLContextClientVersion(1);
		setRenderer(new MelvinorRenderer(activity, width, height));
	}
}
