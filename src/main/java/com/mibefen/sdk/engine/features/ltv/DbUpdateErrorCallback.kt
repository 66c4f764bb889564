/*
 * Ignores the received throwable, even null, and just runs the optional callback if set.
 */
package com.mibefen.sdk.engine.features.ltv

internal class DbUpdateErrorCallback(private val dbUpdateCallback: (() -> Unit)?) :
    Function1<Throwable?, Unit> {
    override fun invoke(throwable: Throwable?) {
        dbUpdateCallback?.invoke()
    }
}
