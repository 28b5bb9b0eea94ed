/*
 * Hides pages more than one page away and slides the rest diagonally.
 */
package app.reader.display;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class SlidePageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || !(position <= 1)) {
            page.setAlpha(0);
        } else { // [-1,1]
            page.setAlpha(1);
            // At position 0.5 the page shifts left by half its width and down by half its height.
            page.setTranslationX(page.getWidth() * -position);
            page.setTranslationY(page.getHeight() * position);
        }
    }
}
