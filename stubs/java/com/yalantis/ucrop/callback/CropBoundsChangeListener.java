// Stand-in for uCrop (com.yalantis.ucrop): told which aspect ratio the crop should have.
package com.yalantis.ucrop.callback;

public interface CropBoundsChangeListener {
    void onCropAspectRatioChanged(float cropRatio);
}
