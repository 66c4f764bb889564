/*
 * Pairs an ad event with a callback that clearCallback removes.
 */
package p.haeg.adnetwork

internal data class EventBusParams<T>(
    val event: AdEvent,
    var callback: ((T) -> Unit)?
) {
    fun clearCallback() {
        this.callback = null
    }
}
