/*
 * Callback for a permission request's outcome, giving denied permission names on failure.
 */
package com.landarix.mprinter.ui.material.listener;

import java.util.List;

public interface PermissionListener {

    void onGranted();

    void onDenied(List<String> deniedPermission);

}
