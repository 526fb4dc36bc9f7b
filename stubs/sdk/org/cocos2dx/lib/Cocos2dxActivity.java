// Stand-in for the cocos2d-x engine's activity (org.cocos2dx.lib), not rebuilt:
// keeps the context, shows the game's GL view with a renderer that draws nothing
// and runs queued events on the view's GL thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class Cocos2dxActivity extends Activity {
	private static Context sContext = null;
	private Cocos2dxGLSurfaceView mGLSurfaceView = null;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		mGLSurfaceView = onCreateView();
		mGLSurfaceView.setRenderer(new GLSurfaceView.Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			}

			public void onSurfaceChanged(GL10 gl, int width, int height) {
			}

			public void onDrawFrame(GL10 gl) {
			}
		});
		setContentView(mGLSurfaceView);
	}

	public abstract Cocos2dxGLSurfaceView onCreateView();

	public void runOnGLThread(Runnable aRunnable) {
		mGLSurfaceView.queueEvent(aRunnable);
	}
}
