/*
 * Checks that the helper hands data to a NativeToUnityBridge on a thread other than the caller's
 * and quietly drops a send with a null bridge. The latch waits up to five seconds for the one
 * expected call, and calls is guarded by its own lock because the callback runs on another thread.
 */
package com.mibefen.unity.mediation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NativeToUnityBridgeUtilsTest {
    @Test
    fun dataReachesUnitysBridgeOffTheCallingThreadAndNoBridgeIsIgnored() {
        val received = CountDownLatch(1)
        val calls = mutableListOf<Pair<String, Thread>>()
        val bridge = object : NativeToUnityBridge {
            override fun onEvent(data: String) {
                synchronized(calls) { calls.add(data to Thread.currentThread()) }
                received.countDown()
            }
        }

        NativeToUnityBridgeUtils.sendDataToUnityInBackgroundThread(null, "dropped")
        NativeToUnityBridgeUtils.sendDataToUnityInBackgroundThread(bridge, "{\"event\":\"loaded\"}")

        assertTrue(received.await(5, TimeUnit.SECONDS))
        assertEquals(listOf("{\"event\":\"loaded\"}"), calls.map { it.first })
        assertNotSame(Thread.currentThread(), calls.single().second)
    }
}
