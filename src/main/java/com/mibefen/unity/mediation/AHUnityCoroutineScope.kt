/*
 * Lazily builds one shared coroutine scope that runs work on the Default dispatcher.
 */
package com.mibefen.unity.mediation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal object AHUnityCoroutineScope {

    val mainScope: CoroutineScope by lazy { create() }

    private fun create(): CoroutineScope {
        // SupervisorJob keeps one failing child from cancelling the scope or its siblings.
        return CoroutineScope(SupervisorJob().plus(Dispatchers.Default).plus(defaultCoroutineExceptionHandler))
    }
}
