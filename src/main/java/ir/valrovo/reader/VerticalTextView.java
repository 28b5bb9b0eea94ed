/*
 * Lays the text out with width and height swapped, then rotates the canvas in draw so it appears
 * sideways. The constructor uses bottom gravity only to choose the direction and then replaces it
 * with top.
 */
package ir.valrovo.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView drawn rotated by 90 degrees: with bottom gravity the text reads upwards, otherwise downwards.
 */
public class VerticalTextView extends AppCompatTextView {

    final boolean rotate;

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final int gravity = getGravity();
        // Bottom gravity is turned into top because, once rotated, it would otherwise push the
        // text toward the wrong side of the strip.
        if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
            rotate = false;
        } else {
            rotate = true;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (rotate) {
            // Rotating by +90 maps a point (x, y) to (-y, x), and the translation moves it to
            // (getHeight() - y, x); a point on the text's top edge therefore lands on the strip's
            // right edge.
            canvas.translate(getHeight(), 0);
            canvas.rotate(90);
        } else {
            // Here (x, y) becomes (y, getWidth() - x), so the start of the line ends up at the
            // bottom and the text reads upward.
            canvas.translate(0, getWidth());
            canvas.rotate(-90);
        }

        super.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The base class measures with the specs swapped, so the text's line length is limited by
        // the available height; the results are then swapped back so the parent sees the rotated
        // footprint.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // The frame's width and height are swapped before they are stored, so getWidth() stays the
        // text's length and getHeight() its thickness, which the translations in draw depend on.
        return super.setFrame(left, top, left + (bottom - top), top + (right - left));
    }
}
