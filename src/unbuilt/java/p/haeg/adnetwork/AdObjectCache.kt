/*
 * Lazily builds and caches an ad object, its listener and its holder through abstract factory
 * methods that subclasses supply. The ad is held only weakly. getAdListener and getCachedHolder
 * read adReference first, so the weak reference exists before their factories run. clear drops the
 * reference, unbinds the holder and nulls the listener, so the next access rebuilds all three.
 */
package p.haeg.adnetwork

import java.lang.ref.WeakReference

internal abstract class AdObjectCache {
    var cachedRef: WeakReference<Any?>? = null
        private set
    private var listener: AdEventListener? = null

    private var cachedHolder: AdListener2? = null

    /**
     * When the ad is missing or already collected, each read returns a fresh Object, so callers
     * never get null.
     */
    val adReference: Any
        get() = getAdWeakReference()?.get() ?: Object()

    open fun getAdListener(): AdEventListener? {
        if (listener == null) {
            // Ensure ref exists
            adReference
            listener = createListener()
        }
        return listener
    }

    companion object Factory {
        // Shared map of values keyed by string, null until assigned
        var cache: Map<String, Any?>? = null

    }

    fun getCachedHolder(): AdListener2? {
        if (cachedHolder == null) {
            // Ensure ref exists
            adReference
            cachedHolder = createHolder()
        }
        return cachedHolder
    }

    open fun setListener(listener: AdEventListener?) {
        this.listener = listener
    }

    fun getAdWeakReference() : WeakReference<Any?>? {
        if (cachedRef == null) {
            val adView = createAdView()
            if(adView != null){
                createParams().setAdView(adView)
            }
            cachedRef = WeakReference(createParams().adView)
        }
        return cachedRef
    }

    open fun clear() {
        cachedRef?.clear()
        cachedRef = null

        cachedHolder?.unbindAd()
        cachedHolder = null

        setListener(null)
    }

    abstract fun createListener(): AdEventListener?
    abstract fun createHolder(): AdListener2?
    abstract fun createAdView(): Any?
    abstract fun createParams(): AdNetworkParams

}
