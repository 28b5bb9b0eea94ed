/*
 * Plain public parameters that the wheel layouts read on every layout() call, including the target
 * canvas.
 */
package colorpicker.wheel;

import android.graphics.Canvas;

public class WheelSettings {

    public int layers;

    public float radius;

    public float circleSize;

    public float gap;

    public float alpha;

    public float brightness;

    public Canvas canvas;

}
