/*
 * Sends stored abnormal ad records in batches and saves return-to-app timestamps, both on the
 * shared lazy scope with a caller-chosen dispatcher. Each batch comes from the lazily created data
 * handler, is marked sent on success, and a failed send cancels the sending coroutine.
 */
package p.haeg.adnetwork

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object AbnormalAdManager {

    private val dataHandler: AbnormalDataHandler by lazy { AbnormalDataHandler.getInstance() }

    fun sendData(dispatcher: CoroutineDispatcher) {
        ScopeProvider.lazyScope.launch(dispatcher) {
            var isRunning = true
            // Stops on an empty batch, after a batch whose first value is false, or on
            // cancellation.
            while (isActive && isRunning) {
                val data = dataHandler.fetchAdsToSend()
                if (data.second.isEmpty()) {
                    break
                }
                isRunning = data.first
                val adsToSend = data.second
                NetworkSender.send(AbnormalAdsRequest(adsToSend)) { result, _, _ ->
                    onSendResult(adsToSend, result)
                }
            }
        }
    }

    fun updateReturnToAppTimestamp(timestamp: Long, dispatcher: CoroutineDispatcher = eb.g1.b()) {
        ScopeProvider.lazyScope.launch(dispatcher) {
            dataHandler.saveReturnToAppTimestamp(timestamp)
        }
    }

    /**
     * Receives the launching coroutine's scope, so cancel() stops that coroutine; other results
     * are ignored.
     */
    private fun CoroutineScope.onSendResult(adsToSend: List<String>, result: SendResult) {
        when (result) {
            SendResult.SUCCESS -> {
                dataHandler.markSent(adsToSend)
            }

            // A failed send stops the sending loop
            SendResult.FAILURE, SendResult.FAILURE_AND_STOP -> {
                cancel()
            }

            else -> Unit
        }
    }
}
