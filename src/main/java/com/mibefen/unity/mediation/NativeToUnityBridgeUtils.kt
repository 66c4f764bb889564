/*
 * Hands a string to a Unity bridge without blocking the caller, by launching the onEvent call on
 * the shared background scope.
 */
package com.mibefen.unity.mediation

import com.mibefen.unity.mediation.utils.Logger
import kotlinx.coroutines.launch

internal object NativeToUnityBridgeUtils {

    fun sendDataToUnityInBackgroundThread(nativeToUnityBridge: NativeToUnityBridge?, data: String) {
        // A null bridge drops the data silently.
        if (nativeToUnityBridge == null) return

        // The catch covers only the launch itself, because an exception thrown by onEvent inside
        // the coroutine goes to the scope's handler instead.
        try {
            AHUnityCoroutineScope.mainScope.launch {
                nativeToUnityBridge.onEvent(data)
            }
        } catch (e: Exception) {
            Logger.e(e)
        }
    }
}
