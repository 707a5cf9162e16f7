/*
 * Opens the device camera when this view's surface is created, streams its preview into that
 * surface, and stops and releases it when the surface is destroyed.
 */
package com.ralvoza.visitorsapp.ar;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ralvoza.visitorsapp.util.Util;

import java.io.IOException;

/**
 * Live camera image under the AR surface. The camera is held only while the surface exists.
 */
public class ARCameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private Camera camera;

	public ARCameraPreview(Context context) {
		super(context);
		getHolder().addCallback(this);
		// Needed for camera preview before Android 3.0; ignored since.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Throws when the camera is busy or unavailable and returns null when there is none;
			// both cases reach the early return below with no preview.
			camera = Camera.open();
		} catch (RuntimeException e) {
			Util.log_e("Camera could not be opened: " + e.toString());
			camera = null;
		}
		if (camera == null) {
			Util.log_e("No camera for the AR preview");
			return;
		}

		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Util.log_e("Camera preview could not be started: " + e.toString());
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			// Cleared so a later destroy does not touch a released camera.
			camera = null;
		}
	}
}
