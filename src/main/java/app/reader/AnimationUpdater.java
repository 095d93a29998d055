/*
 * Moves the page view's continuousProgress from startValue to endValue on each animator frame, reading a
 * Float progress that is 0 at the start, and redraws every frame.
 */
package app.reader;

import android.animation.ValueAnimator;

public final class AnimationUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final PdfPageView view;
    public final float startValue;
    public final float endValue;
    public final boolean fading;
    public final float fadeLevel;

    public AnimationUpdater(PdfPageView view, float startValue, float endValue, boolean fading, float fadeLevel) {
        this.view = view;
        this.startValue = startValue;
        this.endValue = endValue;
        this.fading = fading;
        this.fadeLevel = fadeLevel;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        float progress = (Float) animator.getAnimatedValue();
        this.view.continuousProgress = this.startValue + (this.endValue - this.startValue) * progress;
        if (this.fading) {
            // While fading, the scroller offset shrinks linearly from fadeLevel to 0 as progress
            // reaches 1; otherwise a zero scrollBy runs while continuous is set.
            this.view.scroller.offset = fadeLevel * (1 - progress);
        } else if (this.view.continuous) {
            this.view.scrollBy(0.0F);
        }
        this.view.invalidate();
    }
}
