package com.github.chrisbanes.photoview;

import android.widget.ImageView;

// Stand-in for PhotoView's tap listener (com.github.chrisbanes:PhotoView, no served package).
public interface OnPhotoTapListener {

    /** x and y are the tap position as fractions of the view's width and height. */
    void onPhotoTap(ImageView view, float x, float y);
}
