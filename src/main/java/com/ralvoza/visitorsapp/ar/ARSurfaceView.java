package com.ralvoza.visitorsapp.ar;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/**
 * Translucent GL surface that draws the billboards over the camera preview and passes taps to
 * the renderer, which selects the billboard under the finger.
 */
public class ARSurfaceView extends GLSurfaceView {

	private ARRenderer renderer;

	public ARSurfaceView(Context context) {
		super(context);
		// An alpha channel and a translucent holder let the camera image show where nothing is
		// drawn. The config chooser must be set before setRenderer.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setZOrderMediaOverlay(true);
	}

	public void setRenderer(ARRenderer renderer) {
		this.renderer = renderer;
		super.setRenderer(renderer);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			renderer.touchedScreen(event.getX(), event.getY());
			return true;
		}
		return super.onTouchEvent(event);
	}
}
