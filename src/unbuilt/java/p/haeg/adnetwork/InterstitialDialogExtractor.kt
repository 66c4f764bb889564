/*
 * Finds the video dialog of a Prebid interstitial and publishes it on the event bus, trying three
 * sources in turn. extractDialogAsync first searches the current activity for up to retryDelay. If
 * that finds nothing, extractDialog moves to the main thread and follows private fields from the
 * view. Only when that chain yields null does extractWithReflection search by reflection for up to
 * timeout. The job fields let cancelJobs stop whichever stage is running.
 */
package p.haeg.adnetwork

import android.os.Looper
import com.mibefen.sdk.engine.lifecycle.ForegroundActivityManager
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.prebid.mobile.api.rendering.InterstitialView
import org.prebid.mobile.api.rendering.PrebidMobileInterstitialControllerInterface
import org.prebid.mobile.rendering.views.interstitial.InterstitialVideo

internal class InterstitialDialogExtractor(
    private val adNetworkParams: AdNetworkParams,
    private val config: PrebidAdHandler?,
) {
    /**
     * Limits only the activity search; when it expires, the field and reflection stages still run.
     */
    private val retryDelay = 1.toDuration(DurationUnit.SECONDS)
    /**
     * When this expires, the callback receives null and nothing is published.
     */
    private val timeout = 40.toDuration(DurationUnit.SECONDS)

    /**
     * Each job field is overwritten on every launch, so cancelJobs reaches only the latest job of
     * each stage.
     */
    private var extractJob: Job? = null
    private var dialogJob: Job? = null
    private var reflectionJob: Job? = null

    // Follows interstitialController -> bidInterstitialView -> interstitialVideo.
    private fun findVideo(view: Any?): InterstitialVideo? {
        return JsonUtils.runCatching {
            // Both classes must exist before their class references are read; if either is
            // missing, the result is null and the reflection fallback runs.
            if (!ClassChecker.isClassAvailable("org.prebid.mobile.api.rendering.PrebidMobileInterstitialControllerInterface")) return@runCatching null
            if (!ClassChecker.isClassAvailable("org.prebid.mobile.api.rendering.InterstitialView")) return@runCatching null

            view?.let {
                FieldReader.readField(
                    it,
                    "interstitialController",
                    PrebidMobileInterstitialControllerInterface::class.java
                )
            }?.let {
                FieldReader.readMemberField(it, "bidInterstitialView", InterstitialView::class.java)
            }?.let {
                FieldReader.readMemberField(it, "interstitialVideo", InterstitialVideo::class.java)
            }
        }
    }

    private fun extractDialogOrFallback(view: Any?) {
        findVideo(view)?.let {
            notifyDialogReady(it)
        } ?: run {
            extractWithReflection(view) { notifyDialogReady(it) }
        }
    }

    fun extractDialogAsync(view: Any?) {
        // Without this class no stage starts and no job is stored.
        if (!ClassChecker.isClassAvailable("org.prebid.mobile.rendering.views.interstitial.InterstitialVideo")) return
        extractJob = adNetworkParams.resourceHandle.launch {
            // A null result means the search either timed out or found nothing; both cases
            // continue with extractDialog.
            val video = withTimeoutOrNull(retryDelay) {
                DialogFinder.findInActivity(
                    InterstitialVideo::class.java,
                    ForegroundActivityManager.foregroundActivity ?: FieldReader.currentActivity(),
                    config?.activityDialogDetails()?.vastMD ?: 3
                )
            }
            video?.let {
                // Checks isActive so a job cancelled after the search does not publish.
                notifyDialogReady(it) { isActive }
            } ?: extractDialog(view)
        }
    }

    private fun extractDialog(view: Any?) {
        // On the main thread the chain runs inline and dialogJob stays unset.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            extractDialogOrFallback(view)
        } else {
            dialogJob = adNetworkParams.resourceHandle.launch(Dispatchers.Main) {
                ensureActive()
                extractDialogOrFallback(view)
            }
        }
    }

    private fun notifyDialogReady(dialog: Any?, isCoroutineActive: () -> Boolean = { true }) {
        if (!isCoroutineActive()) return
        // A null dialog is dropped. Otherwise data-ready is published before dialog-displayed.
        dialog?.let {
            adNetworkParams.eventBus.publish(EventKey.ON_AD_PLAYER_DATA_READY, it)
            adNetworkParams.eventBus.publish(EventKey.ON_AD_DIALOG_DISPLAYED, it)
        }
    }

    private fun extractWithReflection(view: Any?, callback: (Any?) -> Unit) {
        reflectionJob = adNetworkParams.resourceHandle.launch(Dispatchers.Main) {
            val dialog = withTimeoutOrNull(timeout) {
                ensureActive()
                DialogFinder.findByReflection(
                    ExtractionTarget.PREBID_INTERSTITIAL_VAST_DIALOG,
                    InterstitialVideo::class.java,
                    view,
                    config?.reflectionDialogDetails()?.vastMD
                )
            }
            // Checking again after the search means a job cancelled during it never calls back.
            ensureActive()
            callback(dialog)
        }
    }

    fun cancelJobs() {
        extractJob?.cancel()
        // Each field is set to null after cancelling, so a repeated call does nothing.
        extractJob = null

        dialogJob?.cancel()
        dialogJob = null

        reflectionJob?.cancel()
        reflectionJob = null
    }
}
