/*
 * Keeps the fragment's connection icon in step with whether QYAPI reports a connected device, in a
 * loop that ends when its coroutine scope is cancelled.
 */
package com.landarix.mprinter.ui.main

import com.landarix.qyapi.QYAPI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

// Refreshes the connection icon every 10 seconds while the scope is active.
internal suspend fun CoroutineScope.pollConnectIcon(fragment: PrintNewFragment) {
    while (isActive) {
        // The wait comes first, so the first refresh happens 10 seconds after the call, not at
        // once.
        delay(TimeUnit.SECONDS.toMillis(10))

        // Icon updates touch views, so they run on the main dispatcher; a hidden fragment is
        // skipped but the loop keeps going.
        withContext(Dispatchers.Main) {
            if (fragment.isVisible) {
                val device = QYAPI.getInstance().connectedDevice
                if (device != null) {
                    fragment.showConnectIcon(isConnected = true, error = false)
                } else {
                    // With no device, the icon is cleared without the error flag, unlike the
                    // DISCONNECTED callback.
                    fragment.showConnectIcon(isConnected = false, error = false)
                }
            }
        }
    }
}
