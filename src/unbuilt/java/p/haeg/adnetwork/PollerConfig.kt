/*
 * Holds the fixed settings a poller is built from: timing values, an iteration cap, a delay
 * multiplier, the AdUnit it runs under, two task dispatchers, and an optional stats key and
 * description. The class only stores these values and does no checks on them.
 */
package p.haeg.adnetwork

import async.DispatcherProvider
import async.TaskDispatcher

/**
 * coroutineScope is the only parameter without a default, so every caller must pass it. Each
 * defaulted dispatcher is fetched from DispatcherProvider.defaultDispatcher() each time an
 * instance is built.
 */
class PollerConfig(
    val initialDelayMS: Long = 0L,
    val maxDurationMS: Long = 150L,
    val maxIteration: Int = -1,
    val delayMultiplier: Int = 3,
    val coroutineScope: AdUnit,
    val pollerDispatcher: TaskDispatcher = DispatcherProvider.defaultDispatcher(),
    val callbackDispatcher: TaskDispatcher = DispatcherProvider.defaultDispatcher(),
    val sharedPrefKeyForStats: String? = null,
    val description: String? = null
) {
    /**
     * Takes only these six values. maxIteration and both dispatchers get the same values as the
     * primary constructor's defaults.
     */
    constructor(
        initialDelayMS: Long,
        maxDurationMS: Long,
        delayMultiplier: Int,
        coroutineScope: AdUnit,
        sharedPrefKeyForStats: String?,
        description: String?,
    ) : this(
        initialDelayMS = initialDelayMS,
        maxDurationMS = maxDurationMS,
        maxIteration = -1,
        delayMultiplier = delayMultiplier,
        coroutineScope = coroutineScope,
        pollerDispatcher = DispatcherProvider.defaultDispatcher(),
        callbackDispatcher = DispatcherProvider.defaultDispatcher(),
        sharedPrefKeyForStats = sharedPrefKeyForStats,
        description = description
    )
}
