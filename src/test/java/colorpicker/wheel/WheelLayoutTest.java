/*
 * Checks the circle counts and positions of the simple and polar wheel layouts for three layers on
 * a 300 by 300 canvas. Every position is measured from the canvas centre at 150, 150.
 */
package colorpicker.wheel;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.flask.colorpicker.ColorCircle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WheelLayoutTest {

    /**
     * Three layers and a radius of 100 give rings at 50 and 100 px from the centre, as the
     * assertions below check. The circles are 20 px across with 2 px gaps.
     */
    private static WheelSettings settings() {
        WheelSettings s = new WheelSettings();
        s.layers = 3;
        s.radius = 100;
        s.circleSize = 20;
        s.gap = 2;
        s.alpha = 1;
        s.brightness = 1;
        s.canvas = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        return s;
    }

    @Test
    public void simpleLayoutPlacesCirclesOnRingsAroundTheCentre() {
        SimpleWheelLayout layout = new SimpleWheelLayout();
        layout.setSettings(settings());
        // layout() runs twice, yet the count below equals a single pass. This shows that a second
        // call rebuilds the picker list instead of adding to it.
        layout.layout();
        layout.layout();
        // one circle in the centre, then as many 20 px circles as fit on rings at 50 and 100 px
        assertEquals(1 + 7 + 15, layout.getPickers().size());
        ColorCircle centre = layout.getPickers().get(0);
        assertEquals(150f, centre.getX(), 0.01f);
        assertEquals(150f, centre.getY(), 0.01f);
        // Entries 1 to 7 form the inner ring, and each one lies 50 px from the centre.
        for (ColorCircle c : layout.getPickers().subList(1, 8)) {
            assertEquals(50f, Math.hypot(c.getX() - 150, c.getY() - 150), 0.01f);
        }
    }

    @Test
    public void polarLayoutCapsEachRingAtTwiceTheLayerCount() {
        PolarWheelLayout layout = new PolarWheelLayout();
        layout.setSettings(settings());
        layout.layout();
        // Each ring holds six circles, twice the three layers. The list has 13 entries, and the
        // last one, at index 12, lies on the outer ring 100 px from the centre.
        assertEquals(1 + 6 + 6, layout.getPickers().size());
        ColorCircle last = layout.getPickers().get(12);
        assertEquals(100f, Math.hypot(last.getX() - 150, last.getY() - 150), 0.01f);
    }
}
