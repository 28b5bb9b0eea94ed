package uk.co.senab.photoview;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class LongPressListener extends GestureDetector.SimpleOnGestureListener {

    final PhotoViewAttacher attacher;

    LongPressListener(PhotoViewAttacher photoViewAttacher) {
        this.attacher = photoViewAttacher;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // The long press is passed on, with the view from getImageView(), only when a long-click listener is set.
        View.OnLongClickListener listener = longClickListener();
        if (listener != null) {
            listener.onLongClick(attacher.getImageView());
        }
    }

    // PhotoView 1.2.4 keeps the attacher's long-click listener in a private field with no getter.
    private View.OnLongClickListener longClickListener() {
        try {
            java.lang.reflect.Field field = PhotoViewAttacher.class.getDeclaredField("mLongClickListener");
            field.setAccessible(true);
            return (View.OnLongClickListener) field.get(attacher);
        } catch (ReflectiveOperationException ex) {
            return null;
        }
    }
}
