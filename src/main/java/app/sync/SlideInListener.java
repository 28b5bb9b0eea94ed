/*
 * Drives the slide-in of the sync indicator's view from a ValueAnimator, moving it along X from
 * minus height to zero and setting visibility to 1 at the end and 2 before it.
 */
package app.sync;

import com.nineoldandroids.animation.ValueAnimator;

class SlideInListener implements ValueAnimator.AnimatorUpdateListener {
    final SyncManager.SyncIndicator table;

    SlideInListener(SyncManager.SyncIndicator indicator) {
        this.table = indicator;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        this.table.visibility = animator.getAnimatedFraction() == 1.0F ? 1 : 2;
        // translationX = -height * (1 - f): f 0 gives -height, f 0.5 gives -height/2, f 1 gives 0.
        this.table.manager.view.setTranslationX((float)(-1 * this.table.height) * (1.0F - animator.getAnimatedFraction()));
    }
}
