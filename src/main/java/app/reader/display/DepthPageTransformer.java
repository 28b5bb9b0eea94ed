package app.reader.display;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DepthPageTransformer implements ViewPager.PageTransformer {

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        if (position < -1.0f) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0f);

        } else if (position <= 0.0f) { // [-1,0]
            // Use the default slide transition when moving to the left page
            view.setAlpha(1f);
            // Reset every property, because the same view can carry scale or translation from the
            // fading branch.
            view.setTranslationX(0f);
            view.setScaleX(1f);
            view.setScaleY(1f);
        } else if (position <= 1.0f) { // (0,1]
            // Fade the page out.
            view.setAlpha(1f - position);
            // Counteract the default slide transition
            view.setTranslationX(pageWidth * -position);

            // Scale the page down (between 0.75 and 1)
            float scaleFactor = 0.75f + (1f - Math.abs(position)) * 0.25f;
            // Example: position 0.4 gives alpha 0.6 and scale 0.75 + 0.6 * 0.25 = 0.9.
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
            // At exactly 1 this overrides the counter-translation above, pushing the page a full
            // width right instead of leaving it stacked behind.
            if (position == 1.0f) {
                view.setTranslationX(pageWidth);
            }
        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0f);
            view.setTranslationX(pageWidth);
        }
    }
}
