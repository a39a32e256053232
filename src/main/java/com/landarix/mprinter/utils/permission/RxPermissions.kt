package com.landarix.mprinter.utils.permission

import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Runtime permission requests as an Observable. Subscribe on the main thread.
 */
class RxPermissions(private val activity: FragmentActivity) {

    /**
     * Asks for all [permissions] at once and emits one combined [Permission] when every answer is in.
     */
    fun requestEachCombined(vararg permissions: String): Observable<Permission> {
        return Observable.defer { request(*permissions) }
                .buffer(permissions.size)
                .flatMap { list ->
                    if (list.isEmpty()) Observable.empty<Permission>() else Observable.just(Permission(list))
                }
    }

    private fun request(vararg permissions: String): Observable<Permission> {
        val list = ArrayList<Observable<Permission>>(permissions.size)
        val unrequested = ArrayList<String>()
        val fragment = getFragment()
        for (permission in permissions) {
            if (isGranted(permission)) {
                list.add(Observable.just(Permission(permission, true, false)))
                continue
            }
            var subject = fragment.getSubjectByPermission(permission)
            if (subject == null) {
                unrequested.add(permission)
                subject = PublishSubject.create<Permission>()
                fragment.setSubjectForPermission(permission, subject)
            }
            list.add(subject!!)
        }
        if (unrequested.isNotEmpty()) {
            fragment.requestPermissions(unrequested.toTypedArray())
        }
        return Observable.concat(Observable.fromIterable(list))
    }

    fun isGranted(permission: String): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun getFragment(): RxPermissionsFragment {
        val fm = activity.supportFragmentManager
        var fragment = fm.findFragmentByTag(TAG) as RxPermissionsFragment?
        if (fragment == null) {
            fragment = RxPermissionsFragment()
            fm.beginTransaction().add(fragment, TAG).commitNow()
        }
        return fragment
    }

    companion object {
        private const val TAG = "RxPermissions"
    }
}
