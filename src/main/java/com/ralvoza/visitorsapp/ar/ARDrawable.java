package com.ralvoza.visitorsapp.ar;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

public abstract class ARDrawable {
	public abstract void draw(GL10 gl);
	
	/**
	 * Generates a new texture name on every call, and the caller must delete it. Needs a current
	 * GL context and leaves the texture bound.
	 */
	protected int loadGLTexture(GL10 gl, Bitmap texturePic) {
		// Generate one texture pointer and bind it
		int textures[] = new int[1];
		gl.glGenTextures(1, textures, 0);
		int textureID = textures[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);

		// Create Nearest Filtered Texture
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_NEAREST);
		// The min filter is not a mipmap mode, so level 0 alone makes the texture complete.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_NEAREST);
		
		// Different possible texture parameters, e.g. GL10.GL_CLAMP_TO_EDGE
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_REPEAT);

		// Use the Android GLUtils to specify a two-dimensional texture image
		// from our bitmap
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texturePic, 0);
		
		return textureID;
	}
}
