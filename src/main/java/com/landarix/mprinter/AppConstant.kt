/*
 * Declares top-level string keys for photo, print-type, device and user values. Only
 * ORIGINAL_PRINT_TYPE and PRINT_TYPE are const; the rest are read-only top-level vals.
 */
package com.landarix.mprinter

val PHOTO_FROM = "photo_from"
val PHOTO_PATH = "photo_path"
val PHOTO_ROTATE = "photo_rotate"
val PHOTO_HAS_HANDLED = "PHOTO_HAS_HANDLED"
const val ORIGINAL_PRINT_TYPE = "ORIGINAL_PRINT_TYPE"


val DEVICE_ENERGY = "device.energy"
val DEVICE_MAC = "device.mac"
val DEVICE_NUMBER = "device.number";
val DEVICE_TIMING = "device.timing";
val FIRMWARE_NUMBER = "firmware.number";
val USER_MILEAGE = "user.mileage";
val USER_CONNECTED = "device.connected";


const val PRINT_TYPE = "PRINT_TYPE"
