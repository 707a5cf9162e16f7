package com.ralvoza.visitorsapp.ar;

import android.location.Location;
import android.opengl.GLSurfaceView;

import com.ralvoza.visitorsapp.Config;
import com.ralvoza.visitorsapp.LocationService;
import com.ralvoza.visitorsapp.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Each frame rebuilds the visible list from the user location, then draws every billboard except
 * the highlighted one, and draws that one last so it sits on top.
 */
public class ARRenderer implements GLSurfaceView.Renderer  {

	public static final int MAX_BILLBOARDS = 50;

	private ARBillBoard[] drawables;
	private ARBillBoard[] visibleDrawables = new ARBillBoard[0];
	private ARBillBoard[] onScreenDrawables;
	private ARBillBoard selectedBillboard;
	private ARBillBoard focussedBillboard;
	/**
	 * Static and set in onSurfaceChanged, so every instance shares the last surface size.
	 */
	public static int width, height;

	public ARRendererDelegate delegate;
	
	public ARRenderer(ARBillBoard[] drawableItems)
	{
		drawables = drawableItems;
	}

	public synchronized void onDrawFrame(GL10 gl) {
		updateBillboards();

		// A selection freezes the focus; the focus follows the screen centre only while nothing is
		// selected.
		if (selectedBillboard == null) updateFocussedPoi();  // update focussedPoi only if no poi is selected

		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		gl.glLoadIdentity();    // reset
		gl.glMultMatrixf(ARActivity.mR, 0);
		gl.glRotatef(180, 0, 0, 1);	//rotate billboards around user position to match compass
		gl.glRotatef(-90, 1, 0, 0);
		// Depends on height, which is only valid once onSurfaceChanged has run.
		gl.glTranslatef(0, (height/2)-100,0);
		gl.glRotatef(10, 1, 0, 0);

		ARBillBoard highlightPOI = null;

		if (selectedBillboard != null) {
			highlightPOI = selectedBillboard;
		} else if (focussedBillboard != null) {
			highlightPOI = focussedBillboard;
		}
		
		for (ARBillBoard drawable : visibleDrawables)
		{
			// The highlighted billboard is skipped here so it is drawn once, after all others.
			// With depth testing off, draw order alone decides overlap.
			if (highlightPOI != drawable) {
				drawable.setState(ARBillBoard.State.NORMAL);
				drawable.draw(gl);
			}
		}

		// now we draw the selected & focussed pois over all others (by drawing them last)
		if ( selectedBillboard != null) {
			selectedBillboard.setState(ARBillBoard.State.SELECTED);
			selectedBillboard.draw(gl);
		} else if (focussedBillboard != null) {
			focussedBillboard.setState(ARBillBoard.State.FOCUS);
			focussedBillboard.draw(gl);
		}

	}

	private void updateBillboards() {
		Location userLocation = LocationService.getLastKnownLocation();
		if (Config.DEBUG) {
			userLocation = new Location("Ralvoza Debug Location Provider");
			userLocation.setLatitude(12.105659);
			userLocation.setLongitude(-68.933244);
		}
		if (userLocation == null)
			Util.log_w("No userlocation while rendering GL stuff");
		else {
			ArrayList<ARBillBoard> notCulledDrawables = new ArrayList<ARBillBoard>();
			ArrayList<ARBillBoard> onScreenDrawableArray = new ArrayList<ARBillBoard>();

			for (ARBillBoard drawable : drawables)
			{
				drawable.updateWithUserlocation(userLocation);
				// The same distance is the far plane set in onSurfaceChanged. The on-screen list below
				// ignores this cut, so a billboard can be on screen yet culled; the focus skips those.
				if(drawable.getRenderdistance() < ARBillBoard.MAX_RENDER_DISTANCE) {
					notCulledDrawables.add(drawable);
				}
				if(drawable.isOnScreen()) {
					onScreenDrawableArray.add(drawable);
				}

			}
			//Update onScreenDrawables with all drawables that are on the screen
			onScreenDrawables = new ARBillBoard[onScreenDrawableArray.size()];
			onScreenDrawables = onScreenDrawableArray.toArray(onScreenDrawables);


			// sort remaining POIs by render distance
			Collections.sort(notCulledDrawables, new Comparator<ARBillBoard>() {
				// Sorts by descending distance, so farther billboards are drawn first. Equal
				// distances keep their input order, since the sort is stable.
				@Override
				public int compare(ARBillBoard lhs, ARBillBoard rhs) {
					//We want FARTHER POIs to be rendered FIRST because of Z-occlusion.
					return Float.compare(rhs.getRenderdistance(), lhs.getRenderdistance());
				}
			});


			// clip POI list if needed (just leaves the closest POIs, which are at the end of the list)
			if (notCulledDrawables.size() > MAX_BILLBOARDS) {
				// After the descending sort the closest are at the end. With 70 entries this keeps
				// indices 20 to 69. The copy is needed because subList is only a view.
				notCulledDrawables = new ArrayList<ARBillBoard>(notCulledDrawables.subList(notCulledDrawables.size() - MAX_BILLBOARDS, notCulledDrawables.size()));
			}

			// update the focus if one of the POIs is removed
			if (focussedBillboard != null ) {
				// A focus or selection that was culled or clipped away is dropped, and the info
				// panel is refreshed each time.
				if (!notCulledDrawables.contains(focussedBillboard)) {
					focussedBillboard = null;
					updateInfoPanel();
				}
			}

			//update the selection if one of the POIs is removed
			if (selectedBillboard != null ) {
				if (!notCulledDrawables.contains(selectedBillboard)) {
					selectedBillboard = null;
					updateInfoPanel();
				}
			}

			// show a nice message if there are no POIs to show
			if (notCulledDrawables.size() > 0) {
				noItemsMessage(false);
			} else {
				noItemsMessage(true);
			}

			visibleDrawables = new ARBillBoard[notCulledDrawables.size()];
			visibleDrawables = notCulledDrawables.toArray(visibleDrawables);
		}
	}

	private void updateFocussedPoi() {
		if ((onScreenDrawables == null) || (onScreenDrawables.length == 0)) {
			// the onScreenDrawables array is empty when there are no POIs on the screen
			focussedBillboard = null;
			updateInfoPanel();
			if (visibleDrawables.length == 0) {
				// nothing fit the bill!
				noItemsMessage(true);
			}
		} else {
			// calculate what POI is closest to the center
			float closestX = Float.MAX_VALUE;
			ARBillBoard closestPoi = null;

			for (ARBillBoard poi: onScreenDrawables) {
				float screenPos[] = poi.getScreenPosition();
				// Only horizontal distance from the centre counts. The strict comparison keeps the
				// first billboard on a tie. Culled or clipped billboards are skipped.
				float distance =  Math.abs(screenPos[0] - width / 2.0f);
				if (closestX > distance && Arrays.asList(visibleDrawables).contains(poi)) {
					closestX = distance;
					closestPoi = poi;
				}
			}
			focussedBillboard = closestPoi;
			updateInfoPanel();
		}
	}

	public void noItemsMessage(final boolean show) {
		if (delegate != null ) delegate.noItemsMessage(show);

	}

	private void updateInfoPanel() {
		if (delegate != null) {
			if (selectedBillboard != null) {
				delegate.updatePOIMessage(selectedBillboard.getTitle(), selectedBillboard.getAddress(), selectedBillboard.getId(),selectedBillboard.getTimestamp(),selectedBillboard.getShowDetails() ,true);
			} else if (focussedBillboard != null) {
				delegate.updatePOIMessage(focussedBillboard.getTitle(), focussedBillboard.getAddress(), focussedBillboard.getId(), focussedBillboard.getTimestamp(),focussedBillboard.getShowDetails(), false);
			} else {
				delegate.hidePOIMessage();
			}
		}
	}


	/**
	 * The previous selection is always cleared, even when the touch hits nothing, so the panel
	 * then falls back to the focus or hides.
	 */
	public synchronized void touchedScreen(float x, float y) {
		if (selectedBillboard != null) selectedBillboard.setState(ARBillBoard.State.NORMAL);
		selectedBillboard = null;

		// poi's are sorted by render distance, this way, you can get hold of the ones that are closer by first
		for (int i = visibleDrawables.length - 1; i >= 0; i--) {
			ARBillBoard poi = visibleDrawables[i];
			if (poi.containsPoint((int)x,(int) y)) {
				poi.setState(ARBillBoard.State.SELECTED);
				selectedBillboard = poi;
				break;
			}
		}
		updateInfoPanel();
	}


	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.width = width;
		this.height = height;

		gl.glViewport(0, 0, width, height);


		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Origin at the screen centre, depth 0 to MAX_RENDER_DISTANCE. width / 2 is integer division.
		gl.glOrthof(-width / 2, width / 2, -height / 2, height / 2, 0.0f, ARBillBoard.MAX_RENDER_DISTANCE);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glClearColor(0, 0, 0, 0);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glClearDepthf(1.0f);
		// Depth testing is off, so overlap comes only from the back-to-front draw order.
		gl.glDisable(GL10.GL_DEPTH_TEST);
		
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

		gl.glEnable(GL10.GL_BLEND);
		// GL_ONE as the source factor expects colours already multiplied by their alpha.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}
}
