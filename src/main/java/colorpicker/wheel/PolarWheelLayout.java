/*
 * Draws concentric rings of coloured circles on the settings canvas and stores each circle's
 * centre and HSV colour in pickers. Hue follows a circle's angle and saturation its distance from
 * the centre. Circle size changes from ring to ring, and a ring holds at most 2 × layers circles.
 */
package colorpicker.wheel;

import android.graphics.Color;
import android.graphics.Paint;

import com.flask.colorpicker.ColorCircle;

import paint.PaintFactory;

public class PolarWheelLayout extends WheelLayout {

    private Paint paint = PaintFactory.newPaint().build();

    private float[] hsv = new float[3];

    private float spacing = 1.2f;


    @Override
    public void layout() {
        int i = 0;
        int len = pickers.size();

        float cx = settings.canvas.getWidth() / 2f;
        float cy = cx;

        int layers = settings.layers;
        float gap = settings.gap;
        float radius = settings.radius;
        float dr = settings.circleSize;

        for (int l = 0; l < layers; l++) {
            float distance = (l / (float) (layers - 1)) * radius;
            // Size scales around the middle ring: with 5 layers and circleSize 10, ring 1 gets 10
            // + 12·(1 − 2.5)/5 = 6.4 and ring 4 gets 13.6. gap + 1.5 is a floor, so the drawn
            // radius outer − gap stays at least 1.5.
            float outer = Math.max(gap + 1.5f, dr + spacing * dr * (l == 0 ? 0 : (l - layers / 2f) / layers));
            int layerCount = computeLayerCount(distance, outer);
            if (layerCount > 2 * layers) {
                layerCount = 2 * layers;
            }

            for (int j = 0; j < layerCount; j++) {
                // Even-numbered rings shift by half a step, so their circles sit between those of
                // the odd rings.
                double up = Math.PI * ((l + 1) % 2) / layerCount;
                double angle = j * 2 * Math.PI / layerCount + up;
                float x = cx + (float) (distance * Math.cos(angle));
                float y = cy + (float) (distance * Math.sin(angle));

                hsv[0] = (float) (angle * 180 / Math.PI);
                hsv[1] = (distance) / radius;
                hsv[2] = settings.brightness;

                paint.setColor(Color.HSVToColor(hsv));
                paint.setAlpha(Math.round(settings.alpha * 255));
                settings.canvas.drawCircle(x, y, outer - gap, paint);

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
