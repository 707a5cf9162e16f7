package com.ralvoza.visitorsapp.ar;

/**
 * Called by ARRenderer, including from its rendering thread.
 */
public interface ARRendererDelegate {

	/*
	 * No POI's are shown
	 */
	public void noItemsMessage(final boolean show);
	
	/*
	 * POI InfoPanel is updated
	 */
	public void updatePOIMessage(String title, String address, int id, int timestamp, int show_details, boolean selected);

	/*
	 * POI InfoPanel is hidden
	 */
	public void hidePOIMessage();
}
