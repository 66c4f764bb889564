/*
 * Implements the fullscreen show path on top of members that implementations supply, such as the
 * controller, scope, click tracking info and renderer params. show launches a coroutine in scope,
 * installs or clears the controller's event listener, then reads the controller's eventHandler and
 * renderer. If a renderer exists, the ad is loaded and nothing is showing yet, it configures and
 * shows the renderer; otherwise it reports a show error. Renderer callbacks feed click tracking,
 * the result listener, notifyShowError and the handler's click event.
 */
package com.moloco.sdk.internal.publisher

import com.moloco.sdk.internal.AdErrorFactory
import com.moloco.sdk.internal.ShowErrorCode
import com.moloco.sdk.internal.ortb.model.BidResponse
import com.moloco.sdk.internal.ortb.model.ClickTrackingInfo
import com.moloco.sdk.publisher.AdShowListener
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.createAdInfo
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdRenderer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.RendererShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.errors.InternalShowError
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal interface FullscreenAdImpl : FullscreenAd {
    val clientClickTracker: ClientClickTracker
    val controller: FullscreenAdController
    val adUnitId: String
    val adSessionId: String
    val scope: CoroutineScope
    val dispatcher: CoroutineDispatcher
    val bidResponse: BidResponse?

    fun getAdLoadState(): AdLoadState?
    fun getClickTrackingInfo(): ClickTrackingInfo?
    fun getRendererParams(): RendererParams
    fun getOnResultListener(): ((Boolean) -> Unit)?
    fun notifyShowError(error: MolocoAdError)
    fun configureRenderer(renderer: AdRenderer, eventHandler: ShowEventHandler?)

    /**
     * The handler passed in is captured, so clicks go to the handler that show read from the
     * controller.
     */
    fun createRendererEventListener(showEventHandler: ShowEventHandler?): RendererShowListener =
        object : RendererShowListener {
            override fun onResult(isSuccess: Boolean) {
                val clickTrackingInfo = getClickTrackingInfo()
                // With no tracking info, or with isEnabled false, nothing is tracked. When
                // isEnabled is true, a failed result is tracked even if isClicked is false, and
                // every tracked case still needs a non-null url.
                clickTrackingInfo?.let { info ->
                    // A successful result is only tracked when the tracking info asks for it.
                    if (info.isEnabled && (!isSuccess || info.isClicked)) {
                        val url = info.url
                        if (url != null) {
                            clientClickTracker.track(url)
                        }
                    }
                }
                // Invoked after the tracking step, whether or not a url was tracked.
                getOnResultListener()?.invoke(isSuccess)
            }

            override fun onShowError(internalShowError: InternalShowError) {
                // Renderer errors are wrapped as AD_SHOW_ERROR for this ad unit and go through
                // notifyShowError, not straight to the event handler.
                notifyShowError(
                    AdErrorFactory.create(
                        adUnitId,
                        MolocoAdError.ErrorType.AD_SHOW_ERROR,
                        internalShowError
                    )
                )
            }

            override fun onAdClicked() {
                showEventHandler?.onAdClicked(createAdInfo(adUnitId))
            }
        }

    override fun show(listener: AdShowListener?) {
        scope.launch {
            if (listener != null) {
                // Bid response and load state are passed as lambdas, so the adapter reads them
                // when an event fires, not when show starts.
                controller.setEventListener(
                    ShowEventListenerAdapter(
                        showListener = listener,
                        sessionId = adSessionId,
                        scope = scope,
                        getBidResponse = { bidResponse },
                        getAdLoadState = { getAdLoadState() },
                        dispatcher = dispatcher
                    )
                )
            } else {
                // Passing null clears any listener left by an earlier show call.
                controller.setEventListener(null)
            }

            // Read only after setEventListener has run, so the handler used below comes after the
            // listener change.
            val eventHandler: ShowEventHandler? = controller.eventHandler
            val renderer: AdRenderer? = controller.renderer

            if (renderer != null && isLoaded()) {
                // A renderer that is already displaying gets an already-displaying error instead
                // of a second show.
                if (renderer.isShowing.value) {
                    eventHandler?.onShowError(
                        AdErrorFactory.create(
                            adUnitId,
                            MolocoAdError.ErrorType.AD_SHOW_ERROR_ALREADY_DISPLAYING,
                            ShowErrorCode.AD_SHOW_ERROR_ALREADY_DISPLAYING
                        )
                    )
                } else {
                    // The renderer is configured before show is called on it.
                    configureRenderer(renderer, eventHandler)
                    renderer.show(getRendererParams(), createRendererEventListener(eventHandler))
                }
            } else {
                // Covers both a missing renderer and isLoaded() returning false. When eventHandler
                // is null, this error reaches no one.
                eventHandler?.onShowError(
                    AdErrorFactory.create(
                        adUnitId,
                        MolocoAdError.ErrorType.AD_SHOW_ERROR_NOT_LOADED,
                        ShowErrorCode.AD_SHOW_ERROR_NOT_LOADED
                    )
                )
            }
        }
    }
}
