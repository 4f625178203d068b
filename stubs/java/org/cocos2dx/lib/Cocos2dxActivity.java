// Stand-in for the cocos2d-x engine's activity (the engine is not rebuilt): shows onCreateView()'s view.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity
{
	private static Context s_Context = null;

	public static Context getContext() { return s_Context; }

	public abstract Cocos2dxGLSurfaceView onCreateView();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		s_Context = this;
		setContentView(onCreateView());
	}
}
