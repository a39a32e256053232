/*
 * Describes the two camera setups, Back and Front, as singleton variants of a sealed class. Each
 * one pairs a lens selector with a Fotoapparat CameraConfiguration. Both turn the flash off and
 * choose the highest FPS range. Each picks its preview size by trying the highest wide-ratio
 * resolution first, then falling back to the highest standard-ratio one. Only Back sets
 * pictureResolution and a no-op frameProcessor, so Front keeps CameraConfiguration's defaults for
 * those.
 */
package com.landarix.mprinter.ui.print.wrongbook

import io.fotoapparat.characteristic.LensPosition
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.selector.autoFocus
import io.fotoapparat.selector.back
import io.fotoapparat.selector.continuousFocusPicture
import io.fotoapparat.selector.off
import io.fotoapparat.selector.firstAvailable
import io.fotoapparat.selector.fixed
import io.fotoapparat.selector.front
import io.fotoapparat.selector.highestFps
import io.fotoapparat.selector.highestResolution
import io.fotoapparat.selector.standardRatio
import io.fotoapparat.selector.wideRatio

/**
 * The lensPosition selector runs over the device's available lens positions and returns the chosen
 * one, or null if none matches. The internal modifier limits use to this module.
 */
internal sealed class Camera(
    // 摄像头镜头位置的选择函数
    val lensPosition: Iterable<LensPosition>.() -> LensPosition?,
    // 定制相机的配置
    val configuration: CameraConfiguration
) {

    // 后置摄像头类
    object Back : Camera(
        back(), // 选择后置镜头
        CameraConfiguration(
            // 关闭闪光灯
            flashMode = off(),
            // 优先连续对焦，否则自动对焦
            focusMode = firstAvailable(
                continuousFocusPicture(),
                autoFocus()
            ),
            // 空的帧处理器
            frameProcessor = { },
            previewFpsRange = highestFps(),//返回相机支持的最高的FPS范围
            // 图片尺寸：最大宽高比下的最大尺寸，
            pictureResolution = firstAvailable(
                wideRatio(highestResolution()),
                standardRatio(highestResolution())
            ),
            // 预览尺寸：最大宽高比下的最大尺寸
            previewResolution = firstAvailable(
                wideRatio(highestResolution()),
                standardRatio(highestResolution())
            )
        )
    )

    // 前置摄像头类
    object Front : Camera(
        front(), // 选择前置镜头
        CameraConfiguration(
            // 关闭闪光灯
            flashMode = off(),
            // 优先固定对焦，否则自动对焦
            focusMode = firstAvailable(
                fixed(),
                autoFocus()
            ),
            previewFpsRange = highestFps(),//返回相机支持的最高的FPS范围
            // 预览尺寸：最大宽高比下的最大尺寸
            previewResolution = firstAvailable(
                wideRatio(highestResolution()),
                standardRatio(highestResolution())
            )
        )
    )
}
