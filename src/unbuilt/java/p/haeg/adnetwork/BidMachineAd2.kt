/*
 * Wraps an ad object and answers the AdBase and AdInfo2 queries by delegating to an extractor and
 * to mediator extra data. The ad object is kept only through a weak reference set at construction.
 * Key, callback, content type and adapter names come from the extractor, while ad unit, placement,
 * container view and size come from mediatorExtraData. destroy runs the base cleanup first, then
 * releases the extractor and the mediator data.
 */
package p.haeg.adnetwork

import android.view.ViewGroup
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

class BidMachineAd2(
    adObject: Any,
    private val classNameList: List<String>?,
    private val adFormat: AdFormat,
    private val mediatorExtraData: MediatorExtraData,
    private val extractor: AdNetworkExtractor<Any>,
    eventBus: EventBus
) : AdBase(classNameList, eventBus), AdInfo2 {

    init {
        setAdObjectReference(WeakReference(adObject))
    }

    override val sdk = AdSdk.BID_MACHINE

    override val mediatorSdk: AdSdk
        get() = mediatorExtraData.mediatorSdk
    override val adUnitId: String
        get() = mediatorExtraData.adUnitId
    override val placementId: String?
       get() = mediatorExtraData.placementId

    override val adapterClassName: String?
        get() = extractor.getAdapterName()

    /**
     * objectToSearch is ignored; the key always comes from the extractor.
     */
    override fun getAdObjectKey(objectToSearch: Any?): String {
        return extractor.getAdObjectKey()
    }

    override fun getExtractor(): AdNetworkData<*> = extractor

    override val containerView: ViewGroup?
        get() = mediatorExtraData.adView as? ViewGroup

    override val renderedView: Nothing?
        get() = null

    override val adSize: AdSlotSize
        get() = mediatorExtraData.getAdSize(adFormat)

    override val adCallback: AdContainer?
        get() = extractor.getAdContainer()

    /**
     * Ignores data and forwards getAdObjectReference's result to the extractor, skipping the call
     * when that result is null.
     */
    override fun onAdLoaded(data: Any?) {
        getAdObjectReference()?.let { extractor.onAdLoaded(it) }
    }

    override val adapterName: String?
        get() = extractor.getAdapterName()

    override val loadError: Nothing?
        get() = null

    override fun destroy() {
        super.destroy()
        extractor.release()
        mediatorExtraData.destroy()
    }

    override fun clearAdObject() {
        extractor.clearAdObject()
    }

    override fun getAdInfo(): AdContentType {
        return extractor.getAdContentType()
    }
}
