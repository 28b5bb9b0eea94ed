/*
 * Draws rings of equal-sized coloured circles on the settings canvas and keeps the pickers list in
 * step with what was drawn. Hue comes from each circle's angle and saturation from its distance to
 * the centre.
 */
package colorpicker.wheel;

import android.graphics.Color;
import android.graphics.Paint;

import com.flask.colorpicker.ColorCircle;

import paint.PaintFactory;

public class SimpleWheelLayout extends WheelLayout {

    private Paint paint = PaintFactory.newPaint().build();

    private float[] hsv = new float[3];


    @Override
    public void layout() {
        int i = 0;
        int len = pickers.size();

        float cx = settings.canvas.getWidth() / 2f;
        float cy = cx;

        int layers = settings.layers;
        float radius = settings.radius;

        for (int l = 0; l < layers; l++) {
            // With 5 layers and radius 100 the rings sit at 0, 25, 50, 75 and 100. Ring 0 gets a
            // single circle at the centre.
            float distance = (l / (float) (layers - 1)) * radius;
            int layerCount = computeLayerCount(distance, settings.circleSize);

            for (int j = 0; j < layerCount; j++) {
                double up = Math.PI * ((l + 1) % 2) / layerCount;
                double angle = j * 2 * Math.PI / layerCount + up;
                float x = cx + (float) (distance * Math.cos(angle));
                float y = cy + (float) (distance * Math.sin(angle));

                // Angles stay below 2π, so hue runs from 0 up to under 360 degrees; for example, 4
                // circles on ring 1 get hues 0, 90, 180 and 270.
                hsv[0] = (float) (angle * 180 / Math.PI);
                hsv[1] = distance / radius;
                hsv[2] = settings.brightness;

                paint.setColor(Color.HSVToColor(hsv));
                paint.setAlpha(Math.round(settings.alpha * 255));
                settings.canvas.drawCircle(x, y, settings.circleSize - settings.gap, paint);

                // Existing entries are overwritten by index, and the list grows only when more
                // circles are drawn than before.
                if (i >= len) {
                    pickers.add(new ColorCircle(x, y, hsv));
                } else {
                    pickers.get(i).set(x, y, hsv);
                }
                i++;
            }
        }
    }

}
