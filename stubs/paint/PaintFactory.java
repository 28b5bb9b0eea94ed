// Stand-in (stubs/): the colour picker library's paint builder (newPaint().build() gives an anti-aliased Paint);
// that library is not served by any registry.
package paint;

import android.graphics.Paint;

public final class PaintFactory {
    public static Builder newPaint() {
        return new Builder();
    }

    public static final class Builder {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public Paint build() {
            return paint;
        }
    }
}
