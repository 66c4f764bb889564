/*
 * Supplies coroutine scopes that run on Dispatchers.Default under a SupervisorJob with
 * JsonUtils.exceptionHandler; getScope and getDefaultScope build a fresh scope per call, while
 * lazyScope shares one scope created on first access.
 */
package p.haeg.adnetwork

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive

internal object ScopeProvider {

    private val scopeLazy by lazy { createScope() }

    fun getScope(): CoroutineScope = createScope()

    fun getDefaultScope(): CoroutineScope = createScope()

    val lazyScope: CoroutineScope
        get() = scopeLazy

    private fun createScope(): CoroutineScope {
        return CoroutineScope(SupervisorJob() + Dispatchers.Default + JsonUtils.exceptionHandler)
    }

    /**
     * Does nothing for a null scope or one that is no longer active.
     */
    fun cancelScope(coroutineScope: CoroutineScope?) {
        coroutineScope?.let { scope ->
            if (scope.isActive) {
                scope.cancel()
            }
        }
    }
}
