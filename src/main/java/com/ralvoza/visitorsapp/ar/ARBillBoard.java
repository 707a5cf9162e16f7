/*
 * Places a point of interest in the AR scene as a camera-facing textured quad and tracks where it
 * lands on screen. The constructor builds native-order buffers for the quad and starts loading the
 * point's picture from the shared image cache. Loading progress is shown by an inner image that is
 * drawn on top. updateWithUserlocation turns the user's location into a scene position. draw then
 * projects that position to screen coordinates for containsPoint and isOnScreen, and renders the
 * background and the inner image at the same shared position array. Texture uploads wait until
 * draw, where the GL object is available.
 */
package com.ralvoza.visitorsapp.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Location;

import com.ralvoza.visitorsapp.R;
import com.ralvoza.visitorsapp.imagecache.ImageCache;
import com.ralvoza.visitorsapp.imagecache.ImageRequest;
import com.ralvoza.visitorsapp.imagecache.ImageRequestDelegate;
import com.ralvoza.visitorsapp.util.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class ARBillBoard extends ARDrawable implements ImageRequestDelegate {
	/**
	 * Quad corners in billboard space, in the order top-left, bottom-left, bottom-right,
	 * top-right; it spans x -38..38 (76, as WIDTH) and y -6..78 (84, as HEIGHT), and Y_OFFSET is a
	 * compile-time constant, so it can be used above its declaration.
	 */
	private float[] vertices = new float[] {
            -38.0f,  78.0f, 0.0f,
            -38.0f, Y_OFFSET, 0.0f,
            38.0f, Y_OFFSET, 0.0f,
            38.0f,  78.0f, 0.0f,
	};
	/**
	 * Pixel size of the tap rectangle in containsPoint, equal to the quad's extent in scene units.
	 */
	private static final int WIDTH = 76;
	private static final int HEIGHT = 84;
	private static final int Y_OFFSET = -6;
    private FloatBuffer vertexBuffer;  // buffer holding the vertices
    
    /**
     * Two triangles, 0-1-2 and 0-2-3, both counter-clockwise seen from the front, so they survive
     * the back-face culling set in draw.
     */
    private short[] indices = new short[]{0, 1, 2, 0, 2, 3};
    private ShortBuffer indexBuffer;
    
    /**
     * Texture coordinate (0,0) goes to the top-left vertex, so the bitmap's first row lands on the
     * quad's top edge.
     */
    float[] bgTextureCoordinates = {
    		0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
            1.0f, 0.0f,
    };
    /**
     * -1 means no GL texture handle exists; draw deletes an old handle only when it is not -1.
     */
    private int bgTextureId = -1;
    private FloatBuffer bgTextureBuffer;
    
    /**
     * Homogeneous scene position with w = 1; draw hands this same array to innerImage, so both
     * quads always share one position.
     */
    private float[] position = new float[] {0,0,0,1};
    /**
     * Screen x and y in pixels with y growing downward, plus depth in 0..1; getScreenPosition
     * returns this array itself.
     */
    private float[] screenPosition = new float[] {0,0,0,1};
    private boolean isOnScreen = false;
    
    private Location location;
	private float distance;
    private float renderdistance;
    /**
     * Set whenever bgTextureBitmap changes or textures must be rebuilt; draw clears it after
     * uploading on the next frame.
     */
    private boolean needToLoadBgTexture;
	private String address;
	private int id;
	private int timestamp;
	private int showDetails;
	private Bitmap bgTextureBitmap;
	private String title;
	private State state;
	private Context context;
	
	private ARBillBoardImage innerImage;
	
	private ImageRequest imageRequest;
	private float bearing;
	
	public enum State {
		NORMAL,
		FOCUS,
		SELECTED
	}
	
	// billboards stay in a certain distance
	public final static float MIN_RENDER_DISTANCE = 200; // 200 meters
	public final static float MAX_RENDER_DISTANCE = 2200; // 2.2 kilometer
	public final static float MAX_DISTANCE = 2000; // 2 kilometers
	
	public ARBillBoard(Location location, String title, String address, int id, int timestamp, int showDetails, Context context) {
		this.location = location;
		this.title = title;
		this.address = address;
		this.id = id;
		this.timestamp = timestamp;
		this.showDetails = showDetails;
		this.context = context;
		setState(State.NORMAL);
		innerImage = new ARBillBoardImage(context);
		
		// GL reads these buffers outside the Java heap, so they are direct and in native byte
		// order, sized at 4 bytes per float and 2 per short, and rewound to 0 so reading starts at
		// the first element.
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
        
        ByteBuffer bgTextureCoordByteBuffer = ByteBuffer.allocateDirect(bgTextureCoordinates.length*4);
        bgTextureCoordByteBuffer.order(ByteOrder.nativeOrder());
        bgTextureBuffer = bgTextureCoordByteBuffer.asFloatBuffer();
        bgTextureBuffer.put(bgTextureCoordinates);
        bgTextureBuffer.position(0);
		
		// load image
		int type = ImageRequest.POI_IMAGE_TYPE;
		ImageCache imageCache = ImageCache.defaultCache();
		// A held request for a different image type or id is cancelled before deciding how to load
		// this one.
		if (imageRequest != null && (imageRequest.type() != type || imageRequest.id() != id)) {
			imageCache.cancelImageRequest(imageRequest);
			imageRequest = null;
		}
		if (imageRequest == null) {
			Util.log_i("ImageReq is null");
			// A cache hit sets the picture at once, and a null from the cache shows the not-found
			// drawable; a miss starts a request whose callbacks below swap in the result.
			if (imageCache.imageIsCached(type, id, timestamp)) {
				Bitmap image = imageCache.getImage(type, id, timestamp);
				if (image == null) { // if we couldn't grab an image from our cache, use a default
					innerImage.setState(ARBillBoardImage.State.UNAVAILABLE, BitmapFactory.decodeResource(context.getResources(), R.drawable.image_notfound));
				} else {
					innerImage.setState(ARBillBoardImage.State.READY, image);
				}
			} else {
				imageRequest = new ImageRequest(type, id, timestamp, this);
				imageCache.handleImageRequest(imageRequest);
				innerImage.setState(ARBillBoardImage.State.LOADING, BitmapFactory.decodeResource(context.getResources(), R.drawable.image_loading));
			}
		} else {
			innerImage.setState(ARBillBoardImage.State.LOADING, BitmapFactory.decodeResource(context.getResources(), R.drawable.image_loading));
		}
	}
	
	/**
	 * Pass true after the GL context was recreated: the old handle is dropped without
	 * glDeleteTextures and draw generates a fresh one; the inner image gets the same treatment.
	 */
	public void reloadTexture(boolean invalidate) {
		if (invalidate) {
			bgTextureId = -1;
		}
		needToLoadBgTexture = true;
		innerImage.reloadTexture(invalidate);
	}
	
	public void setState(State state) {
		// Only a real state change decodes a new background, so repeated calls with the same state
		// do nothing.
		if (this.state != state) {
			this.state = state;
			switch (this.state) {
				case FOCUS:
					setBackgroundImage( BitmapFactory.decodeResource(context.getResources(), R.drawable.poi_focus));
					break;
				case SELECTED:
					setBackgroundImage( BitmapFactory.decodeResource(context.getResources(), R.drawable.poi_selected));
					break;
				case NORMAL:
				default:
					setBackgroundImage( BitmapFactory.decodeResource(context.getResources(), R.drawable.poi_normal));
					break;
			}
		}
	}
	
	public void setBackgroundImage(Bitmap image) {
		bgTextureBitmap = image;
		needToLoadBgTexture = true;
	}
	
	/**
	 * Algebraically this is MIN_RENDER_DISTANCE plus the distance, with no clamping: 1000 m gives
	 * 200 + (1000 / 2000) * 2000 = 1200 render units.
	 */
	public static float calculateRenderDistance(float distance) {
		return MIN_RENDER_DISTANCE + (distance / MAX_DISTANCE) * MAX_DISTANCE;
	}
	
	/**
	 * Must run before draw, since position stays at the origin until then.
	 */
	public void updateWithUserlocation(Location userloc) {
		distance = userloc.distanceTo(location);
		bearing = 360 - userloc.bearingTo(location); // bearing needs to be inversed, normally 0 == north, -90 == west,...
		double bearingRad = bearing * (Math.PI / 180);
		renderdistance = calculateRenderDistance(distance);
		// Example at 500 m (render distance 700): a point due north has bearingTo 0, bearing 360,
		// sin 0 and -cos -1, giving (0, 0, -700); due east gives bearingTo 90, bearing 270, sin
		// -1, giving x = -700 and z near 0.
		position[0] = (float) (renderdistance * Math.sin(bearingRad));
		position[1] = 0;
		position[2] = (float) (renderdistance * -Math.cos(bearingRad));
	}
	
	/**
	 * Returns the Billboard's distance from the viewer in render units
	 * @return render distance
	 */
	public float getRenderdistance() {
		return renderdistance;
	}
	
	public boolean containsPoint(int x, int y) {
		// The rectangle starts at the projected point and extends WIDTH to the right and HEIGHT
		// upward; screenPosition (100, 300) covers x 100..175 and y 216..299, since Rect.contains
		// excludes the right and bottom edges.
		Rect rect = new Rect((int)screenPosition[0], (int)screenPosition[1] - HEIGHT, (int)screenPosition[0] + WIDTH, (int)screenPosition[1]);
		if (rect.contains(x, y)) {
			return true;
		}
		return false;
	}
	
	public float[] getScreenPosition() {
		return screenPosition;
	}
	
	/**
	 * Reflects only the last draw, and stays false until the first draw with a GL11 context.
	 */
	public boolean isOnScreen() {
		return isOnScreen;
	}
	
	@Override
	public void draw(GL10 gl) {
		
		// The screen position is refreshed only when the context offers GL11 matrix queries;
		// otherwise screenPosition and isOnScreen keep their previous values.
		if (gl instanceof GL11) {
			float[] p = new float[16];
			float[] mv = new float[16];
	
			((GL11)gl).glGetFloatv(GL11.GL_PROJECTION_MATRIX, p, 0);
			((GL11)gl).glGetFloatv(GL11.GL_MODELVIEW_MATRIX, mv, 0);
			// Projection * ModelView = MVP
			float[] mvp = ARMath.Mtx4Multiply(mv, p);
			// Over column-major GL arrays, Mtx4Multiply(mv, p) yields projection times modelview,
			// and Mtx4Vec4Multiply applies that to position.
			float[] vec = ARMath.Mtx4Vec4Multiply(position, mvp);
			// The vec is in clip coordinates, mapped from [-1..1] to screen space
			screenPosition[0] = (0.5f + 0.5f*vec[0]) * ARRenderer.width;
			screenPosition[1] = ARRenderer.height - (0.5f + 0.5f*vec[1]) * ARRenderer.height;
			screenPosition[2] = 0.5f + 0.5f*vec[2]; // [0..1] from near to far
			// Counts as on screen only inside [0, width) by [0, height), with depth in [0, 1).
			if ( screenPosition[0] >= 0 && screenPosition[0] < ARRenderer.width && // if x is on screen
				 screenPosition[1] >= 0 && screenPosition[1] < ARRenderer.height && // if y is on screen
				 screenPosition[2] >= 0 && screenPosition[2] < 1 ) { // if z is on screen
				isOnScreen = true;
			} else {
				isOnScreen = false;
			}
		}
		
		// Counter-clockwise front faces with back culling hide the quad when it is seen from
		// behind.
		gl.glFrontFace(GL10.GL_CCW);
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glCullFace(GL10.GL_BACK);
        
        // enabled vertex arrays
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		
		// The previous handle is deleted first unless reloadTexture(true) reset it to -1.
		if (needToLoadBgTexture) {
        	if (bgTextureId != -1) {
        		int[] textures = new int[1];
        		textures[0] = bgTextureId;
        		gl.glDeleteTextures(1, textures, 0);
        	}
			bgTextureId = loadGLTexture(gl, bgTextureBitmap);
			needToLoadBgTexture = false;
		}
		
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, bgTextureId);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, bgTextureBuffer);
		
        // Push and translate to the scene position, then billboardCheatSphericalBegin pushes again
        // and strips rotation; billboardEnd and glPopMatrix undo both pushes, so later drawables
        // see the original modelview.
        gl.glPushMatrix();
        gl.glTranslatef(position[0], position[1], position[2]);
        billboardCheatSphericalBegin(gl);
        gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);
        billboardEnd(gl);
        gl.glPopMatrix();
        
        // Arrays, culling and texturing are switched off again, so the next drawable starts from
        // the same GL state.
        gl.glDisable(GL10.GL_TEXTURE_2D);
        
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisable(GL10.GL_CULL_FACE);
        
        // Disable the client state before leaving
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        
        // The picture is drawn after the background, using the same position array.
        innerImage.draw(gl, position);
	}
	
	/**
	 * Turn the current modelview matrix into a billboard matrix.
	 * This billboard is cheated spherical, i.e. the geometry will always face the screen.
	 * @param gl
	 */
	public static void billboardCheatSphericalBegin(GL10 gl)
    {
		float[] mtx = new float[16];
        
        gl.glPushMatrix();
        
        ((GL11)gl).glGetFloatv(GL11.GL_MODELVIEW_MATRIX, mtx, 0);
        
        for( int i=0; i<3; i++ )
            for( int j=0; j<3; j++ )
            {
                if ( i==j )
                    mtx[i*4+j] = 1.0f;
                else
                    mtx[i*4+j] = 0.0f;
            }
        
        gl.glLoadMatrixf(mtx, 0);
    }
	
	public static void billboardEnd(GL10 gl)
    {
        gl.glPopMatrix();
    }
	
	public String getTitle() {
		return title;
	}

	public String getAddress() {
		return address;
	}

	public int getId() {
		return id;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public int getShowDetails() {
		return showDetails;
	}

	/**
	 * The cache callbacks replace the inner image's loading picture with the fetched bitmap or the
	 * not-found drawable.
	 */
	@Override
	public void imageRequestFailed(ImageRequest req, String error) {
		innerImage.setState(ARBillBoardImage.State.UNAVAILABLE, BitmapFactory.decodeResource(context.getResources(), R.drawable.image_notfound));
	}

	@Override
	public void imageRequestFinished(ImageRequest req, Bitmap img) {
		innerImage.setState(ARBillBoardImage.State.READY, img);
	}
}
