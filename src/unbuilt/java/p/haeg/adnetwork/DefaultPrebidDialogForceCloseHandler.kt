/*
 * Closes a Prebid dialog after the ad session reports a force close. The constructor subscribes to
 * AFTER_AD_FORCE_CLOSED on the session event bus, and unregisterForceCloseListener removes that
 * same subscription.
 */
package p.haeg.adnetwork

import android.app.Dialog
import java.lang.reflect.Method
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.prebid.mobile.rendering.interstitial.AdBaseDialog

internal class DefaultPrebidDialogForceCloseHandler(private val adNetworkParams: AdSession) {

    init {
        adNetworkParams.eventBus.subscribe(AdEvent.AFTER_AD_FORCE_CLOSED, ::afterAdForceClosed)
    }

    // closes the Prebid dialog through its private close handler, on the main thread
    private fun afterAdForceClosed(dialog: Dialog?) {
        if (dialog == null) return

        try {
            // getDeclaredMethod searches only AdBaseDialog's own declared methods. Any failure in
            // finding or opening the method is ignored, and then nothing is closed.
            val method: Method = AdBaseDialog::class.java.getDeclaredMethod("handleCloseClick")
            method.isAccessible = true

            // The invocation is posted to the main dispatcher through the session's resourceHandle
            // scope.
            adNetworkParams.resourceHandle.launch(Dispatchers.Main) { method.invoke(dialog) }
        } catch (e: Exception) {
        }
    }

    fun unregisterForceCloseListener() {
        adNetworkParams.eventBus.unsubscribe(AdEvent.AFTER_AD_FORCE_CLOSED, ::afterAdForceClosed)
    }
}
