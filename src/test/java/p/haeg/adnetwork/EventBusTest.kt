/*
 * Exercises EventBus on a background coroutine scope: subscribers register per AdEvent, post hands
 * the data to them, and a completion callback marks the end of each post. postAndWait blocks on a
 * latch until that callback runs, so the assertions see every delivery that post made.
 * SupervisorJob keeps a failed child coroutine from cancelling the whole scope.
 */
package p.haeg.adnetwork

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EventBusTest {
    private val bus = EventBus(CoroutineScope(SupervisorJob() + Dispatchers.Default))

    private fun postAndWait(event: AdEvent, data: Any?) {
        val done = CountDownLatch(1)
        bus.post(event, data) { done.countDown() }
        // The five-second bound makes a post that never calls back fail the test instead of
        // hanging it.
        assertTrue("post did not finish", done.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun postReachesRegisteredSubscribersOfThatEventOnlyUntilUnregistered() {
        val loaded = CopyOnWriteArrayList<Any?>()
        val clicked = CopyOnWriteArrayList<Any?>()
        val params = EventBusParams<String>(AdEvent.ON_AD_LOADED) { loaded.add(it) }
        bus.register(params)
        bus.register<String>(AdEvent.ON_AD_CLICKED) { clicked.add(it) }

        postAndWait(AdEvent.ON_AD_LOADED, "first")
        bus.unregister(params)
        postAndWait(AdEvent.ON_AD_LOADED, "second")

        // The second post comes after unregister, so loaded must hold only "first"; clicked stays
        // empty because no ON_AD_CLICKED event was posted, and unregister is expected to clear the
        // params' callback.
        assertEquals(listOf<Any?>("first"), loaded)
        assertEquals(emptyList<Any?>(), clicked)
        assertEquals(null, params.callback)
    }

    @Test
    fun postWithoutSubscriberOrWithAFailingOneStillCallsBack() {
        postAndWait(AdEvent.ON_AD_CLOSED, null)

        val after = CopyOnWriteArrayList<Any?>()
        // The throwing subscriber is registered ahead of the other, so the second still receiving
        // 7 shows a fault neither stops other subscribers nor the completion callback.
        bus.register<Any?>(AdEvent.ON_AD_BLOCKED) { throw IllegalStateException("subscriber fault") }
        bus.register<Any?>(AdEvent.ON_AD_BLOCKED) { after.add(it) }
        postAndWait(AdEvent.ON_AD_BLOCKED, 7)
        assertEquals(listOf<Any?>(7), after)
    }
}
