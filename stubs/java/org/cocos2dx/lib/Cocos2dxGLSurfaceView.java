// Stand-in for the cocos2d-x engine's GL view (no renderer): queueEvent runs the event at once, for the GL thread.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView
{
	private static Cocos2dxGLSurfaceView s_Instance = null;

	public Cocos2dxGLSurfaceView(Context context)
	{
		super(context);
		s_Instance = this;
	}

	public static Cocos2dxGLSurfaceView getInstance() { return s_Instance; }

	@Override
	public void queueEvent(Runnable r) { r.run(); }
}
