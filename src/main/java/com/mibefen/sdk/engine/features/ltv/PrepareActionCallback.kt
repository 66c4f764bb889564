/*
 * Wraps an optional Unit-taking callback as a no-argument action that passes it Unit.
 */
package com.mibefen.sdk.engine.features.ltv

internal class PrepareActionCallback(private val onResult: ((Unit) -> Unit)?) : () -> Unit {
    override fun invoke() {
        onResult?.invoke(Unit)
    }
}
