/*
 * Provides fallback answers for an ad adapter: it reports itself as default and ready, rejects
 * every params object, ignores tags, and has unknown format and data type with no media data.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.adformat.AdDataType

abstract class DefaultAdNetworkBase : AdAdapter {
    override fun onTagSet(tag: String?) {}
    override fun isValidParams(params: AdRequestParams?): Boolean {
        return false
    }

    override val isReady: Boolean
        get() = true

    override fun getFormat(): AdContentType {
        return AdContentType.UNKNOWN
    }

    override fun getDataType(): AdDataType {
        return AdDataType.UNKNOWN
    }

    override fun getMediaData(): MediaData? {
        return null
    }

    override fun isDefault(): Boolean {
        return true
    }
}
