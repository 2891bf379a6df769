/*
 * Tap fractions come from the whole view's size, not the drawable's bounds as in PhotoView, and
 * setScale scales the view itself, with no pinch or double-tap zoom.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

// Stand-in for PhotoView (com.github.chrisbanes:PhotoView, no served package): an image view that
// scales as a whole (scaleX/scaleY) and reports single taps relative to its size.
public class PhotoView extends AppCompatImageView {

    private OnPhotoTapListener photoTapListener;

    private final GestureDetector tapDetector;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (photoTapListener != null && getWidth() > 0 && getHeight() > 0) {
                    photoTapListener.onPhotoTap(PhotoView.this,
                            e.getX() / getWidth(), e.getY() / getHeight());
                }
                performClick();
                return true;
            }
        });
    }

    public void setScale(float scale, boolean animate) {
        animate().cancel();
        if (animate) {
            animate().scaleX(scale).scaleY(scale).start();
        } else {
            setScaleX(scale);
            setScaleY(scale);
        }
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return tapDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
