// Stand-in (stubs/): the colour picker library's ColorCircle (a circle's centre and its HSV colour); that
// library is not served by any registry.
package com.flask.colorpicker;

import android.graphics.Color;

public class ColorCircle {
    private float x, y;
    private final float[] hsv = new float[3];

    public ColorCircle(float x, float y, float[] hsv) {
        set(x, y, hsv);
    }

    public void set(float x, float y, float[] hsv) {
        this.x = x;
        this.y = y;
        System.arraycopy(hsv, 0, this.hsv, 0, 3);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getColor() {
        return Color.HSVToColor(hsv);
    }
}
