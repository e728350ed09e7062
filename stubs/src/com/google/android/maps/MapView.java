/*
 * Stand-in for Google Maps v1 (com.google.android.maps), written from this project's callers.
 * It draws no map tiles and talks to no server; it only keeps a centre and span, places child
 * views at their points, draws its overlays and hands taps to them.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;

    public MapView(Context context, String apiKey) {
        // The apiKey argument is ignored and no tiles are loaded, whereas the library's MapView
        // uses the key to load map tiles from Google.
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Overlays are drawn in onDraw, which a ViewGroup skips unless told otherwise.
        setWillNotDraw(false);
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public MapController getController() {
        return mController;
    }

    public GeoPoint getMapCenter() {
        return mController.getCenter();
    }

    /**
     * No zoom controls are drawn here.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    /**
     * Called by the controller when the centre or span changes, so children and overlays move.
     */
    void onProjectionChanged() {
        requestLayout();
        invalidate();
    }

    /**
     * Linear projection: the centre is in the middle of the view, and the span covers its width
     * and height.
     */
    Point toPixels(GeoPoint point) {
        GeoPoint center = mController.getCenter();
        // Latitude maps to pixels linearly here, unlike the real map's Mercator projection, so
        // points far from the centre land elsewhere than the library would put them.
        double x = getWidth() / 2.0 + (double) (point.getLongitudeE6() - center.getLongitudeE6()) * getWidth() / mController.getLongitudeSpanE6();
        double y = getHeight() / 2.0 - (double) (point.getLatitudeE6() - center.getLatitudeE6()) * getHeight() / mController.getLatitudeSpanE6();
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    GeoPoint fromPixels(int x, int y) {
        GeoPoint center = mController.getCenter();
        int width = Math.max(getWidth(), 1);
        int height = Math.max(getHeight(), 1);
        double lon = center.getLongitudeE6() + (x - width / 2.0) * mController.getLongitudeSpanE6() / width;
        double lat = center.getLatitudeE6() - (y - height / 2.0) * mController.getLatitudeSpanE6() / height;
        return new GeoPoint((int) Math.round(lat), (int) Math.round(lon));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            Point p = (lp.point != null) ? toPixels(lp.point) : new Point(0, 0);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();

            int left;
            switch (lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.CENTER_HORIZONTAL:
                    left = p.x - width / 2;
                    break;
                case Gravity.RIGHT:
                    left = p.x - width;
                    break;
                default:
                    left = p.x;
                    break;
            }
            int top;
            switch (lp.alignment & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.CENTER_VERTICAL:
                    top = p.y - height / 2;
                    break;
                case Gravity.BOTTOM:
                    top = p.y - height;
                    break;
                default:
                    top = p.y;
                    break;
            }
            child.layout(left, top, left + width, top + height);
        }
    }

    /**
     * Overlays draw in list order, under the child views.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        for (Overlay overlay : mOverlays) {
            // Each overlay is drawn once, with shadow false; the library draws all overlays with
            // shadow true first, then again with false.
            overlay.draw(canvas, this, false);
        }
    }

    /**
     * A touch that goes up near where it went down is a tap. It is offered to the overlays from
     * the last (topmost) to the first, until one handles it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A drag does nothing here beyond failing the tap check; the library's MapView pans the
        // map on a drag.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - mDownX) <= mTouchSlop && Math.abs(event.getY() - mDownY) <= mTouchSlop) {
                    GeoPoint p = fromPixels((int) event.getX(), (int) event.getY());
                    for (int i = mOverlays.size() - 1; i >= 0; i--) {
                        if (mOverlays.get(i).onTap(p, this)) {
                            break;
                        }
                    }
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /**
     * Places a child view at a map point. The alignment says which part of the child sits on the
     * point, e.g. BOTTOM | CENTER_HORIZONTAL puts its bottom centre there.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        public static final int MODE_MAP = 0;

        /**
         * Only MODE_MAP exists and mode is never read, so a child always sits at its GeoPoint; the
         * library also has MODE_VIEW, which places children at pixel x and y.
         */
        public int mode = MODE_MAP;
        public int alignment = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        public GeoPoint point;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
