/*
 * Wraps an AdMob ad for the handler framework, holding the ad view weakly and passing metadata and
 * lifecycle events to an optional extractor. Ad unit, placement, size and mediator come from the
 * mediator extra data. Precision is resolved through a three-step fallback that ends in an empty
 * string.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

class AdMobAdHandler(
    adView: Any?,
    classNames: List<String>?,
    eventBus: EventBus?,
    val adFormat: AdFormat,
    var mediatorExtraData: MediatorExtraData,
    var metaDataExtractor: BaseAdData<Any>?
) : BaseAdHandler(classNames, eventBus) {

    init {
        // Held weakly so the handler does not keep the ad view alive; onAdLoaded passes this
        // reference on only while it is non-null.
        setAdViewReference(WeakReference(adView))
    }

    override fun getExtraObject(): Nothing? = null

    override fun release() {
        super.release()
        metaDataExtractor = null
        mediatorExtraData.release()
    }

    override fun getAdSdk(): AdSdk {
        return AdSdk.ADMOB
    }

    override fun onAdShown() {
        metaDataExtractor?.onAdShown()
    }

    override fun getAdUnitId(): String {
        return mediatorExtraData.adUnitId
    }

    override fun getAdMetaData(): String? {
        return metaDataExtractor?.getMetaData()
    }

    override fun getCreativeId(): String? {
        return null
    }

    override fun onAdLoaded(data: Any?) {
        getAdViewReference()?.let { reference ->
            metaDataExtractor?.onAdLoaded(reference)
        }
    }

    override fun getPlacementId(): String? {
        return mediatorExtraData.placementId
    }

    override fun getAdSize(): AdSlotSize {
        return mediatorExtraData.getAdSize(adFormat)
    }

    override fun getMediatorSdk(): AdSdk {
        return mediatorExtraData.mediatorSdk
    }

    override fun getAdData(): BaseAdData<Any>? {
        return metaDataExtractor
    }

    fun resolveSearchObject(objectToSearch: Any?): Any? {
        // For LEVELPLAY, IRONSOURCE and MAX mediators the caller's object wins and the handler's
        // ad object is the fallback; for any other mediator the order is reversed.
        return if (mediatorExtraData.mediatorSdk == AdSdk.LEVELPLAY || mediatorExtraData.mediatorSdk == AdSdk.IRONSOURCE || mediatorExtraData.mediatorSdk == AdSdk.MAX) {
            objectToSearch ?: getAdObject()
        } else getAdObject() ?: objectToSearch
    }

    override fun getPrecision(objectToSearch: Any?): String {

        // A non-null result here is returned as is, even when empty, unlike the two later sources,
        // which are skipped when empty.
        PrecisionResolver.getPrecisionString(
            getMediatorSdk(), mediatorExtraData
        )?.let {
            return it
        }

        metaDataExtractor?.getPrecision(resolveSearchObject(objectToSearch))?.takeIf { it.isNotEmpty() }
            ?.let {
                return it
            }
        mediatorExtraData.getPrecision(
            getMediatorSdk(), getAdSdk()
        )?.takeIf { it.isNotEmpty() }?.let {
            return it
        }

        // Reached only when all three sources yield null or empty text.
        return ""
    }
}
