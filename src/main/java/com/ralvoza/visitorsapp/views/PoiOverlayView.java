/*
 * Builds the popup shown for a point of interest on a map. The poi_map_popup layout is inflated
 * into a ListCellLayout, and the caller sets the bottom padding. setData fills in the title and
 * the address from an overlay item.
 */
package com.ralvoza.visitorsapp.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvoza.visitorsapp.PoiOverlayItem;
import com.ralvoza.visitorsapp.R;

public class PoiOverlayView extends LinearLayout {

    private ListCellLayout layout;
    private TextView titleView;
    private TextView addressView;

    public PoiOverlayView(Context context, int bottomOffset) {
        super(context);
        // setPadding takes pixels, so the sides get 10 px and the bottom gets the caller's offset.
        this.setPadding(10, 0, 10, bottomOffset);
        
        layout = new ListCellLayout(context);
        layout.setVisibility(View.VISIBLE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root, inflate attaches the views to layout and returns layout itself, so
        // the lookups below search inside the popup.
        View poiMapPopupView = inflater.inflate(R.layout.poi_map_popup, layout);
        titleView = (TextView)poiMapPopupView.findViewById(R.id.title);
        addressView = (TextView)poiMapPopupView.findViewById(R.id.address);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.NO_GRAVITY;
        addView(layout, params);

    }

    /**
     * Shows the title and address of the given item.
     */
    public void setData(PoiOverlayItem item) {
        // Visibility is reset on every call, so the popup shows again after it was hidden.
        layout.setVisibility(View.VISIBLE);
        titleView.setText(item.getTitle());
        // The address text comes from the item's snippet.
        addressView.setText(item.getSnippet());
    }
}
