package uk.co.senab.photoview;

import android.view.GestureDetector;
import android.view.MotionEvent;

class c_2 extends GestureDetector.SimpleOnGestureListener {

    final PhotoViewAttacher attacher;

    c_2(PhotoViewAttacher photoViewAttacher) {
        this.attacher = photoViewAttacher;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // The long press is passed on, with the view from k(), only when n is set.
        if (attacher.n != null) {
            attacher.n.onLongClick(attacher.k());
        }
    }
}
