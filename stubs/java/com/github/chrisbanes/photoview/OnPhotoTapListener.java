// Stand-in for PhotoView (com.github.chrisbanes.photoview): a tap on the shown photo.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    /** x and y are the tap position relative to the photo's width and height (0..1). */
    void onPhotoTap(ImageView view, float x, float y);
}
