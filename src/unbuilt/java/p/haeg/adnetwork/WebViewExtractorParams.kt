/*
 * Carries the inputs of one WebView extraction request. The secondary constructor takes the source
 * object directly and wraps it in a WeakReference, so the request does not keep it reachable. It
 * fills both dispatchers from g1.a().
 */
package p.haeg.adnetwork

import android.webkit.WebView
import eb.g1
import eb.q0_2
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineDispatcher

data class WebViewExtractorParams(
    val coroutineScope: q0_2,
    val extractorDispatcher: CoroutineDispatcher,
    val callbackDispatcher: CoroutineDispatcher,
    val reflectionId: AdNetworkType,
    val from: WeakReference<Any>,
    val md: Int,
    val jsWrapperFlow: AdListenerRef?,
    val adNetworkClass: Class<*>,
    val functionName: String,
    val params: MraidHandler?,
    val resultCallback: ((WebView) -> Unit)?
) {
    /**
     * resultCallback defaults to null for callers that need no result.
     */
    constructor(
        coroutineScope: q0_2,
        reflectionId: AdNetworkType,
        from: Any,
        md: Int,
        jsWrapperFlow: AdListenerRef?,
        adNetworkClass: Class<*>,
        functionName: String,
        params: MraidHandler?,
        resultCallback: ((WebView) -> Unit)? = null
    ) : this(
        coroutineScope,
        g1.a(),
        g1.a(),
        reflectionId,
        WeakReference(from),
        md,
        jsWrapperFlow,
        adNetworkClass,
        functionName,
        params,
        resultCallback
    )
}
