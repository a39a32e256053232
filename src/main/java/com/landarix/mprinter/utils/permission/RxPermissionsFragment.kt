/*
 * Callers store a PublishSubject under each permission name, then call requestPermissions. The
 * system's answer arrives in onRequestPermissionsResult, which takes each answered permission's
 * subject out of the map, emits one Permission (name, granted, rationale) and completes it. A
 * permission requested without a stored subject is answered to nobody.
 */
package com.landarix.mprinter.utils.permission

import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.Fragment
import io.reactivex.subjects.PublishSubject

/**
 * Headless fragment that asks the system for permissions and hands each answer to its subject.
 */
class RxPermissionsFragment : Fragment() {

    private val subjects = HashMap<String, PublishSubject<Permission>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the fragment and its subject map across configuration changes, so a pending
        // request still finds its subjects.
        retainInstance = true
    }

    fun getSubjectByPermission(permission: String): PublishSubject<Permission>? = subjects[permission]

    fun setSubjectForPermission(permission: String, subject: PublishSubject<Permission>) {
        subjects[permission] = subject
    }

    fun requestPermissions(permissions: Array<String>) {
        requestPermissions(permissions, PERMISSIONS_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != PERMISSIONS_REQUEST_CODE) return
        // An empty permissions array (an interrupted request) answers every pending subject;
        // grantResults is then empty too, so each is reported denied.
        val answered = if (permissions.isEmpty()) subjects.keys.toTypedArray() else permissions
        answered.forEachIndexed { i, permission ->
            val subject = subjects.remove(permission) ?: return@forEachIndexed
            val granted = i < grantResults.size && grantResults[i] == PackageManager.PERMISSION_GRANTED
            subject.onNext(Permission(permission, granted, shouldShowRequestPermissionRationale(permission)))
            subject.onComplete()
        }
    }

    companion object {
        const val PERMISSIONS_REQUEST_CODE = 42
    }
}
