/*
 * Wraps a paid-event listener: on creation it reads the current listener through the getter and
 * installs itself through the setter. Each paid event becomes a JSON object with revenue in whole
 * units, currency and precision. That object goes to the revenue syncer if there is one, otherwise
 * it is posted on the event bus. The original listener then gets the event inside the scope, and
 * without a syncer it is put back and every reference is dropped after that first event.
 */
package p.haeg.adnetwork

import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class PaidEventForwarder(
    private var getListener: (() -> OnPaidEventListener?)?,
    private var setListener: ((OnPaidEventListener?) -> Unit)?,
    private val coroutineScope: CoroutineScope?,
    private var eventBus: EventBus?,
    private var adNetworkAndRevenueSyncer: AdRevenueSyncer? = null
) : OnPaidEventListener {

    // The publisher's original listener is read before this one is installed in its place.
    private var listener: OnPaidEventListener? = getListener?.invoke()

    init {
        setListener?.invoke(this)
    }

    override fun onPaidEvent(adValue: AdValue) {
        SafeRunner.execute {
            JSONObject().apply {
                // Micros are turned into units, so 2500000 micros becomes 2.5.
                put("revenue", adValue.valueMicros / 1000000.0)
                put("currency", adValue.currencyCode)
                put("precision", adValue.precisionType.toString())
            }.let {
                // A syncer replaces the bus, so a single event never reaches both.
                if (adNetworkAndRevenueSyncer != null) {
                    adNetworkAndRevenueSyncer?.syncRevenue(it)
                } else {
                    eventBus?.post(AdEvent.ON_REVENUE_EXTRACTED, it)
                }
            }

            // With no scope, launch is skipped and the restore below never runs.
            coroutineScope?.launch(eb.g1.c()) {
                listener?.onPaidEvent(adValue)
            }?.invokeOnCompletion {
                // Without a syncer, the original listener is put back once the event was forwarded.
                if (adNetworkAndRevenueSyncer == null) {
                    setListener?.invoke(listener)
                    // clear() also nulls the setter, so it has to come after the restore.
                    clear()
                }
            }
        }
    }

    fun notifyCreated(created: Boolean) {
        // This only reaches the syncer and does nothing without one.
        adNetworkAndRevenueSyncer?.notifyCreated(created)
    }

    fun clear() {
        getListener = null
        setListener = null
        listener = null
        eventBus = null
        adNetworkAndRevenueSyncer?.clear()
        adNetworkAndRevenueSyncer = null
    }
}
