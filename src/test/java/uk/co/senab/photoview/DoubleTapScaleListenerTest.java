/*
 * Puts a PhotoViewAttacher on a 200×100 bitmap shown in a 200×100 view and calls the gesture
 * listeners directly. Double taps must step the scale from minimum to medium to maximum and back
 * to minimum, and a scale between medium and maximum must go on to maximum. A confirmed single tap
 * must report its point as a fraction of the image, and a long press must reach the attacher's
 * long-click listener with the image view.
 */
package uk.co.senab.photoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DoubleTapScaleListenerTest {

    private static MotionEvent at(float x, float y) {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0);
    }

    @Test
    public void doubleTapStepsTheScaleAndSingleTapReportsTheFraction() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView image = new ImageView(activity);
        image.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        activity.setContentView(image, new ViewGroup.LayoutParams(200, 100));
        PhotoViewAttacher attacher = new PhotoViewAttacher(image);
        shadowOf(Looper.getMainLooper()).idle();
        DoubleTapScaleListener taps = new DoubleTapScaleListener(attacher);

        float min = attacher.getMinimumScale(), medium = attacher.getMediumScale(), max = attacher.getMaximumScale();
        // Each pair is the scale before a double tap and the scale expected after it.
        float[][] steps = {{min, medium}, {medium, max}, {(medium + max) / 2, max}, {max, min}};
        for (float[] step : steps) {
            attacher.setScale(step[0], false);
            assertTrue(taps.onDoubleTap(at(100, 50)));
            // A second of looper time lets any zoom steps posted by the tap finish before the
            // scale is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(step[1], attacher.getScale(), 0.01f);
        }
        attacher.setScale(min, false);

        float[] tap = new float[2];
        attacher.setOnPhotoTapListener((view, x, y) -> { tap[0] = x; tap[1] = y; });
        // At minimum scale the point (50, 75) maps to 50 / 200 = 0.25 across and 75 / 100 = 0.75
        // down.
        assertTrue(taps.onSingleTapConfirmed(at(50, 75)));
        assertEquals(0.25f, tap[0], 0.01f);
        assertEquals(0.75f, tap[1], 0.01f);

        Object[] pressed = new Object[1];
        attacher.setOnLongClickListener(view -> { pressed[0] = view; return true; });
        new LongPressListener(attacher).onLongPress(at(10, 10));
        assertEquals(image, pressed[0]);
    }
}
