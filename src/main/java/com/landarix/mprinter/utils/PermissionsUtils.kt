/*
 * Wraps Android runtime permission checks for storage, camera and location. Each check method
 * reads the current grant state and, if it is missing, starts a system request with one of the
 * fixed request codes below and returns false. The answer arrives later in the caller's
 * onRequestPermissionsResult, where the request code shows which check fired and verifyPermissions
 * can test the grant array. Activity overloads go through ActivityCompat, and Fragment overloads
 * call Fragment.requestPermissions so that the callback reaches the fragment.
 */
package com.landarix.mprinter.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat

object PermissionsUtils {
    /**
     * Request codes handed back in onRequestPermissionsResult. Callers match on these values, so
     * they must stay distinct.
     */
    val REQUEST_CAMERA = 1
    val REQUEST_EXTERNAL_READ = 2
    val REQUEST_EXTERNAL_WRITE = 3
    val REQUEST_LOCATION = 5

    /**
     * The camera request also asks for write storage in the same dialog, but checkCameraPermission
     * tests only CAMERA when deciding whether to ask.
     */
    val PERMISSIONS_CAMERA = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    val PERMISSIONS_EXTERNAL_WRITE = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    val PERMISSIONS_EXTERNAL_READ = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    val PERMISSIONS_LOCATION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * 需要在读出及保存时检测
     *
     * @param activity    当前界面
     */
    fun checkReadStoragePermission(activity: Activity): Boolean {
        // Below Jelly Bean, read storage counts as granted and nothing is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return true
        }
        val permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        if (!permission) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_EXTERNAL_READ, REQUEST_EXTERNAL_READ)
        }
        return permission
    }

    /**
     * 需要在读出及保存时检测
     *
     * @param fragment    当前界面
     * @param requestCode 请求码，不大于0时使用默认请求码
     */
    fun checkWriteStoragePermission(fragment: Fragment, requestCode: Int = -1): Boolean {
        // The fragment must be attached, because a null context throws at the !! operator.
        val permission = ContextCompat.checkSelfPermission(fragment.context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        if (!permission) {
            // A requestCode of zero or below, including the default -1, falls back to
            // REQUEST_EXTERNAL_WRITE.
            val reqCode = if (requestCode > 0) requestCode else REQUEST_EXTERNAL_WRITE
            fragment.requestPermissions(PERMISSIONS_EXTERNAL_WRITE, reqCode)
        }
        return permission
    }

    /**
     * 需要在拍照处检测
     *
     * @param activity 当前界面
     */
    fun checkCameraPermission(activity: Activity): Boolean {
        val permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (!permission) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_CAMERA, REQUEST_CAMERA)
        }
        return permission
    }

    /**
     * 需要在拍照处检测
     *
     * @param fragment 当前界面
     */
    fun checkCameraPermission(fragment: Fragment): Boolean {
        val permission = ContextCompat.checkSelfPermission(fragment.context!!, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (!permission) {
            fragment.requestPermissions(PERMISSIONS_CAMERA, REQUEST_CAMERA)
        }
        return permission
    }

    /**
     * 需要在执行位置相关业务时检测
     *
     * @param fragment    当前界面
     */
    fun checkLocationPermission(fragment: Fragment): Boolean {
        try {
            // Only coarse location decides whether to ask, though both fine and coarse are then
            // requested. Any exception here, such as a null context from a detached fragment, is
            // swallowed and reported as false.
            val permission = ContextCompat.checkSelfPermission(fragment.context!!, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            if (!permission) {
                fragment.requestPermissions(PERMISSIONS_LOCATION, REQUEST_LOCATION)
            }
            return permission
        } catch (e: Exception) {
        }

        return false
    }

    /**
     * 需要在执行位置相关业务时检测
     *
     * @param fragment    当前界面
     */
    fun requestLocationPermission(fragment: Fragment) {
        // Requests every time, without checking the current grant state first.
        fragment.requestPermissions(PERMISSIONS_LOCATION, REQUEST_LOCATION)
    }

    /**
     * 只针对单个权限的返回授予情况做处理
     *
     * @param grantResults 授权状态结果
     */
    fun verifyPermissions(grantResults: IntArray): Boolean {
        // Returns false at the first denied entry. An empty array yields true.
        for (result in grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    fun checkPermissionFirst(context: Context, requestCode: Int, permission: Array<String>): Boolean {
        val requestPermissions = ArrayList<String>()
        // Collects only the permissions not yet granted, so the dialog asks just for those. The
        // context must be an Activity, or the cast below throws.
        permission.indices
            .filter { ActivityCompat.checkSelfPermission(context, permission[it]) != PackageManager.PERMISSION_GRANTED }
            .forEach { requestPermissions.add(permission[it]) }
        if (!requestPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(context as Activity, requestPermissions.toTypedArray(), requestCode)
            return false
        }
        return true
    }
}
