/*
 * Describes one Moloco ad to the shared ad-object base. Ids, mediator and container come from the
 * mediator extra data, while content, data string, content type and creative id come from the
 * given extractor. The ad is held only weakly; when the ad loads, that reference is passed to the
 * extractor, and release drops the reference and releases both the extra data and the extractor.
 */
package p.haeg.adnetwork

import android.view.ViewGroup
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

class MolocoAdData internal constructor(
    ad: Any,
    classNameList: List<String>?,
    private val adFormat: AdFormat,
    private val mediatorExtraData: MediatorExtraData,
    private val extractor: BaseAdData<Any>,
    eventBus: EventBus
) : BaseAdObject(classNameList, eventBus), AdInfo2 {

    init {
        // The ad is held weakly, so this object does not keep it alive.
        reference = WeakReference(ad)
    }

    override fun getAdUnitId(): String = mediatorExtraData.adUnitId

    override fun getSlotSize(): AdSlotSize = AdSlotSize(adFormat)

    override fun getCreativeId(): String? = mediatorExtraData.creativeId

    override fun getMediatorSdk(): AdSdk = mediatorExtraData.mediatorSdk

    override fun getAdContainer(): AdContainer? = extractor.adContainer

    override fun getAdContent(): AdContent<Any> {
        return extractor
    }

    override fun getDataAsString(): String? {
        return extractor.data as? String
    }

    override fun onAdLoaded(data: Any?) {
        // Hands the same weak reference to the extractor so both read one ad, and the data
        // argument is ignored.
        reference?.let {
            extractor.reference = it
        }
    }

    override fun getNullView(): Nothing? {
        return null
    }

    override fun getDataString(): String? {
        return extractor.data as? String
    }

    override fun getContentType(): AdContentType {
        return extractor.contentType
    }

    override fun resolveCreativeId(objectToSearch: Any?): String {
        val id = extractor.creativeId
        // The extractor's creative id wins. An empty one falls back to the mediator's lookup for
        // this mediator and Moloco, and to an empty string when that lookup gives null.
        return if (id.isEmpty()) {
            mediatorExtraData.resolveCreative(getMediatorSdk(), getAdNetworkSdk()) ?: ""
        } else {
            id
        }
    }

    override fun getAdNetworkSdk(): AdSdk {
        return AdSdk.MOLOCO
    }

    override fun clearExtractor() {
        extractor.clearData()
    }

    override fun getDefaultId(): String {
        return ""
    }

    /**
     * Returns null when the container is missing or is not a ViewGroup.
     */
    override fun getContainerView(): ViewGroup? = mediatorExtraData.container as? ViewGroup

    override fun release() {
        // Base release runs first, then the weak reference, the extra data and the extractor are
        // released in that order.
        super.release()
        reference?.clear()
        reference = null
        mediatorExtraData.release()
        extractor.release()
    }
}
