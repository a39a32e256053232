// Stand-in for uCrop (com.yalantis.ucrop): the outcome of CropImageView.cropAndSaveImage.
package com.yalantis.ucrop.callback;

import android.net.Uri;

public interface BitmapCropCallback {
    /** The crop was written to {@code resultUri}; offsets are the crop's top-left in the source image. */
    void onBitmapCropped(Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight);

    void onCropFailure(Throwable t);
}
