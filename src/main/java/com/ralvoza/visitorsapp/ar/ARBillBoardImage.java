/*
 * Draws a point's picture as a smaller camera-facing quad inside a billboard's background. Its
 * state picks a fallback drawable when no bitmap is given. Every bitmap is rescaled to 128x128,
 * and the texture is uploaded lazily in draw. The owner calls draw(gl, position) with its own
 * position array, which this object keeps and translates to each frame.
 */
package com.ralvoza.visitorsapp.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralvoza.visitorsapp.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ARBillBoardImage extends ARDrawable {
	public enum State {
		LOADING,
		UNAVAILABLE,
		READY
	};
	
	/**
	 * The quad spans x -29..29 and y 14..72, inside the billboard's -38..38 by -6..78, so the
	 * picture covers the upper part of the background.
	 */
	private float[] vertices = new float[] {
            -29.0f,  72.0f, 0.0f,
            -29.0f,   14.0f, 0.0f,
             29.0f,   14.0f, 0.0f,
             29.0f,  72.0f, 0.0f,
	};

    private FloatBuffer vertexBuffer;  // buffer holding the vertices
    
    private short[] indices = new short[]{0, 1, 2, 0, 2, 3};
    private ShortBuffer indexBuffer;
    
    float[] textureCoordinates = {
    		0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
            1.0f, 0.0f,
    };
    /**
     * -1 means no handle exists; draw deletes an old handle only when it is not -1.
     */
    private int textureId = -1;
    private FloatBuffer textureBuffer;
    
	private Bitmap textureBitmap;
	private State state;
	private Context context;
	/**
	 * Held by reference from the owner; it is null until draw(gl, position) has run, so draw(gl)
	 * must not be called first.
	 */
	private float[] position;
	private boolean needToLoadTexture;
	
	public ARBillBoardImage(Context context) {
		this.context = context;
		setState(State.LOADING);
		
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length*4);
        byteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuffer.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
        
        ByteBuffer indexByteBuffer = ByteBuffer.allocateDirect(indices.length* 2);
        indexByteBuffer.order(ByteOrder.nativeOrder());
        indexBuffer = indexByteBuffer.asShortBuffer();
        indexBuffer.put(indices);
        indexBuffer.position(0);
        
        ByteBuffer textureCoordByteBuffer = ByteBuffer.allocateDirect(textureCoordinates.length*4);
        textureCoordByteBuffer.order(ByteOrder.nativeOrder());
        textureBuffer = textureCoordByteBuffer.asFloatBuffer();
        textureBuffer.put(textureCoordinates);
        textureBuffer.position(0);
	}
	
	public void setState(State state) {
		setState(state, null);
	}
	
	/**
	 * A call with the current state does nothing, even when a new bitmap is passed. With a null
	 * bitmap, LOADING uses the loading drawable, and both UNAVAILABLE and READY fall back to the
	 * not-found drawable. inScaled false decodes at the resource's own pixel size without density
	 * scaling.
	 */
	public void setState(State state, Bitmap image) {
		if (this.state != state) {
			this.state = state;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inScaled = false;
			if (image == null) {
				switch (state) {
					case LOADING:
						image = BitmapFactory.decodeResource(context.getResources(), R.drawable.image_loading, opts);
						break;
					case UNAVAILABLE:
						image = BitmapFactory.decodeResource(context.getResources(), R.drawable.image_notfound, opts);
						break;
					case READY:
					default:
						image = BitmapFactory.decodeResource(context.getResources(), R.drawable.image_notfound, opts);
						break;
				}
			}
			setTextureImage(image);
		}
	}
	
	/**
	 * mark texture for reload
	 * @param invalidate whether to invalidate the textureId <br/>
	 * Hint: an invalid value for textureId will force the renderer to regenerate the texture handle, i.e.
	 * after a recreation of the GLContext  
	 */
	public void reloadTexture(boolean invalidate) {
		if (invalidate) {
			textureId = -1;
		}
		needToLoadTexture = true;

	}
	
	public void setTextureImage(Bitmap bitmap) {
		// Clearing the density stops Android from rescaling the bitmap for the screen; the copy is
		// always 128x128 whatever the source size, and the flag makes the next draw upload it.
		bitmap.setDensity(Bitmap.DENSITY_NONE);
		textureBitmap = Bitmap.createScaledBitmap(bitmap, 128, 128, false);
		needToLoadTexture = true;
	}
	
	public void draw(GL10 gl, float[] position) {
		this.position = position;
		draw(gl);
	}
	
	@Override
	public void draw(GL10 gl) {
		
		gl.glFrontFace(GL10.GL_CCW);
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glCullFace(GL10.GL_BACK);
        
        // enabled vertex arrays
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		
		// The upload happens here because it needs the GL object; the old handle is deleted first
		// unless reloadTexture(true) reset it to -1.
		if (needToLoadTexture) {
        	if (textureId != -1) {
        		int[] textures = new int[1];
        		textures[0] = textureId;
        		gl.glDeleteTextures(1, textures, 0);
        	}
			textureId = loadGLTexture(gl, textureBitmap);
			needToLoadTexture = false;
		}
		
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		
        // Same matrix pairing as the billboard: translate to the shared position, strip rotation
        // so the quad faces the screen, then undo both pushes.
        gl.glPushMatrix();
        gl.glTranslatef(position[0], position[1], position[2]);
        ARBillBoard.billboardCheatSphericalBegin(gl);
        gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);
        ARBillBoard.billboardEnd(gl);
        gl.glPopMatrix();
        
        gl.glDisable(GL10.GL_TEXTURE_2D);
        
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisable(GL10.GL_CULL_FACE);
        
        // Disable the client state before leaving
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
}
