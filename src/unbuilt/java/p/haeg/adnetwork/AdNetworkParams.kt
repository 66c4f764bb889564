package p.haeg.adnetwork

import android.view.ViewGroup
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.adnetworks.inappbidding.InAppBidding
import com.mibefen.sdk.engine.listeners.AHListener
import java.lang.ref.WeakReference

/**
 * Container for the parameters used to handle an individual ad.
 *
 * @property adViewRef A [WeakReference] to the ad view.
 * @property adContainer An optional [ViewGroup] for the ad.
 * @property eventBus The [EventBus] instance.
 * @property mediatorData Contains data specific to an ad mediation SDK.
 * @property adInstance An optional reference to the parsed ad object.
 * @property eventsTracker The [AdEventTracker] for ad network events.
 * @property publisherListener An [AHListener] provided by the publisher.
 * This can be `null` if not used.
 * @property bidding An optional [InAppBidding] instance.
 * @property adLoader An optional [AdLoadState] instance.
 */
class AdNetworkParams(
    val eventsTracker: AdEventTracker?,
    val mediatorData: MediatorExtraData,
    loadAdView: Any?,
    val eventBus: EventBus,
    val publisherListener: AHListener? = null,
    val bidding: InAppBidding? = null
) {

    /**
     * Each instance gets its own scope, which is cancelled in release.
     */
    internal val resourceHandle = ScopeProvider.getScope()

    /**
     * A weak reference keeps these params from holding the view alive, so adView can return null
     * after garbage collection.
     */
    private var adViewRef: WeakReference<Any?> = WeakReference(loadAdView)

    val adView: Any?
        get() = adViewRef.get()

    fun setAdView(adView: Any) {
        adViewRef = WeakReference(adView)
    }

    var adContainer: ViewGroup? = null
    var adInstance: AdContent<*>? = null
    var sessionId: String = ""

    var isLoaded = false

    var isActive = false

    var adObject: Any? = null

    /**
     * Reference to an ad loader instance, released in [release].
     */
    var adLoader: AdLoadState? = null

    val hasBidding: Boolean
        get() = bidding != null

    /**
     * This is true only when a tracker exists and it returns a non-null id.
     */
    val hasEventsTrackerId: Boolean
        get() = eventsTracker?.trackerId() != null

    val hasAdLoader: Boolean
        get() = adLoader != null

    /**
     * Clears the reference to the ad view held in this instance.
     */
    fun release() {
        // The loader is destroyed before its reference is dropped. The scope is cancelled last.
        mediatorData.clear()
        adViewRef.clear()
        adInstance = null
        adLoader?.destroy()
        adLoader = null
        ScopeProvider.cancelScope(resourceHandle)
    }

    companion object Factory {
        /**
         * Creates a new, empty [AdNetworkParams] instance with default (mostly empty) values.
         */
        fun create(): AdNetworkParams {
            // The event bus gets its own scope, separate from resourceHandle, so release does not
            // cancel it.
            return AdNetworkParams(
                eventsTracker = AdEventTracker(),
                mediatorData = MediatorExtraData(AdSdk.NONE, Any(), AdFormat.BANNER),
                loadAdView = null,
                eventBus = EventBus(coroutineScope = ScopeProvider.getScope())
            )
        }
    }
}
