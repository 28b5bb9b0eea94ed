/*
 * Drives the slide-out of the sync indicator's view, the mirror of SlideInListener: X goes from
 * zero to minus height, with visibility 3 while moving and 4 at the end.
 */
package app.sync;

import com.nineoldandroids.animation.ValueAnimator;

class SlideOutListener implements ValueAnimator.AnimatorUpdateListener {
    final SyncManager.SyncIndicator table;

    SlideOutListener(SyncManager.SyncIndicator indicator) {
        this.table = indicator;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        table.visibility = animator.getAnimatedFraction() == 1.0F ? 4 : 3;
        // translationX = -height * f: f 0 gives 0, f 0.5 gives -height/2, f 1 gives -height.
        table.manager.view.setTranslationX(-1 * table.height * animator.getAnimatedFraction());
    }
}
