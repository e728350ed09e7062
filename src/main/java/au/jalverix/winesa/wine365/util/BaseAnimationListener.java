/*
 * Implements all three AnimationListener callbacks as no-ops. An anonymous subclass can therefore
 * override only onAnimationEnd, for example, and ignore the others.
 */
package au.jalverix.winesa.wine365.util;

import android.view.animation.Animation;

/**
 * Animation listener with empty methods, so subclasses override only those they need.
 */
public class BaseAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

}
