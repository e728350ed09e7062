/*
 * Stand-in for Google Maps v1 (com.google.android.maps), written from this project's callers.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of items that all draw the default marker at their point. Subclasses supply the
 * items through size() and createItem(int), and read them in with populate().
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable mDefaultMarker;
    private final List<Item> mItems = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    /**
     * Sets the bounds so the drawable's bottom centre is at 0,0, and returns the same drawable.
     */
    protected static Drawable boundCenterBottom(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        drawable.setBounds(-width / 2, -height, width - width / 2, 0);
        return drawable;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        mItems.clear();
        int n = size();
        for (int i = 0; i < n; i++) {
            mItems.add(createItem(i));
        }
    }

    /**
     * No item is drawn as focused here, so there is nothing to set.
     */
    protected void setLastFocusedIndex(int i) {
    }

    /**
     * Called when a tap hits item i's marker. Returns true when handled.
     */
    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The shadow pass draws nothing in this stub, whereas the Maps v1 ItemizedOverlay draws
        // each marker a second time there, skewed and darkened as its shadow.
        if (shadow) {
            return;
        }
        for (Item item : mItems) {
            Point p = mapView.toPixels(item.getPoint());
            canvas.save();
            canvas.translate(p.x, p.y);
            mDefaultMarker.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Looks for the item whose marker, placed at the item's point, contains the tap. Later items
     * are drawn on top, so they are checked first.
     */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Point tap = mapView.toPixels(p);
        Rect bounds = mDefaultMarker.getBounds();
        for (int i = mItems.size() - 1; i >= 0; i--) {
            Point itemPoint = mapView.toPixels(mItems.get(i).getPoint());
            if (bounds.contains(tap.x - itemPoint.x, tap.y - itemPoint.y)) {
                return onTap(i);
            }
        }
        return false;
    }
}
