/*
 * Helpers for view visibility and for switching a ViewAnimator to show a given view; they do
 * nothing or return false when handed null. The display overloads look a view up by id, then climb
 * its parents to the nearest ViewAnimator and ask displayChild to show the branch that holds it.
 * displayChild reports whether it actually switched the displayed child.
 */
package com.lorlano.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewParent;
import android.widget.ViewAnimator;

public class Views {
    private Views() {}

    public static void setVisibility(View v, int visibility) {
        if (v != null) {
            v.setVisibility(visibility);
        }
    }

    public static void toggleInvisible(View v) {
        if (v != null) {
            // INVISIBLE and GONE both count as hidden, so either becomes VISIBLE; any other state
            // is hidden with INVISIBLE, which keeps its layout space.
            if (v.getVisibility() == View.INVISIBLE || v.getVisibility() == View.GONE) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.INVISIBLE);
            }
        }
    }

    public static void toggleGone(View v) {
        if (v != null) {
            if (v.getVisibility() == View.INVISIBLE || v.getVisibility() == View.GONE) {
                v.setVisibility(View.VISIBLE);
            } else {
                // Unlike toggleInvisible, this hides with GONE, which frees the view's layout
                // space.
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null activity or an id that is not found; otherwise it returns what
     * display(View) reports.
     */
    public static boolean display(Activity activity, int id) {
        boolean result = false;
        if (activity != null) {
            final View v = activity.findViewById(id);
            if (v != null) {
                result = display(v);
            }
        }
        return result;
    }

    public static boolean display(View view, int id) {
        boolean result = false;
        if (view != null) {
            final View v = view.findViewById(id);
            if (v != null) {
                result = display(v);
            }
        }
        return result;
    }

    public static boolean displayChild(ViewAnimator viewAnimator, View child) {
        boolean result = false;
        if (viewAnimator != null) {
            final int childIndex = viewAnimator.indexOfChild(child);
            // indexOfChild gives -1 when child is not a direct child, and false also comes back
            // when that child is already showing, so true means the displayed child changed.
            if (childIndex != -1 && viewAnimator.getDisplayedChild() != childIndex) {
                viewAnimator.setDisplayedChild(childIndex);
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns true as soon as an ancestor ViewAnimator is found, even if that branch was already
     * displayed; returns false when the walk reaches a parent that is not a View.
     */
    public static boolean display(View v) {
        boolean result = false;
        if (v != null) {
            // Walk up the hierarchy to the nearest ViewAnimator and show the branch containing v
            for (;;) {
                final ViewParent parent = v.getParent();
                if (parent instanceof ViewAnimator) {
                    final ViewAnimator viewAnimator = (ViewAnimator) parent;
                    displayChild(viewAnimator, v);
                    result = true;
                    break;
                } else if (parent instanceof View) {
                    // Climbing carries the branch along, so when the loop stops at a ViewAnimator,
                    // v is that animator's direct child.
                    v = (View) parent;
                } else {
                    break;
                }
            }
        }
        return result;
    }
}
