/*
 * Drives the SDK start through MibeFen.start against configs written into its shared preferences,
 * then checks what AdNetworkManager reports. The reports covered are the detected networks, their
 * adapter versions and statuses, which networks are enabled, and the debug table logged under the
 * "MibeFen" tag. The network registry is read and reset through static calls, so a custom network
 * added by one test is removed after each test.
 */
package p.haeg.adnetwork

import android.content.Context
import com.mibefen.sdk.adapter.AdapterMismatchListener
import com.mibefen.sdk.configuration.model.AdapterStatus
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.MibeFen
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SdkStartTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    private fun storeConfig(key: String, json: String) {
        // Writes into the preferences file the SDK reads; commit rather than apply makes the write
        // finish before start runs.
        app.getSharedPreferences("mibefen_sdk", Context.MODE_PRIVATE).edit().putString(key, json).commit()
    }

    /**
     * A hand-registered network whose values are fixed by overrides, used to check that custom
     * registrations outlive resetState.
     */
    private class CustomNetwork : AdNetworkInfo() {
        override val adSdk = AdSdk.VIBER_EXCHANGE
        override val isAvailable = true
        override fun getSdkVersion() = "1.0"
    }

    @After
    fun dropCustomNetwork() {
        // Removes the custom entry so the exact key-set checks in other tests do not see it.
        AdNetworkManager.getIntegratedAdNetworks().remove(AdSdk.VIBER_EXCHANGE)
    }

    @Test
    fun startRegistersNetworksWhoseClassesArePresentWithVersionAndStatus() {
        // Supported versions keyed by network: two entries for one network and one for another, so
        // detected versions can be checked against a list.
        storeConfig("ge_sdk_c", """{"supported_versions": {"admob": ["23.5.0", "23.6.0"], "amazon": ["9.0.0"]}}""")

        MibeFen.start(app, "key-1", false)

        val networks = AdNetworkManager.getIntegratedAdNetworks()
        assertEquals(setOf(AdSdk.ADMOB, AdSdk.ADMOST, AdSdk.AMAZON, AdSdk.GFP, AdSdk.MINTEGRAL, AdSdk.VERVE), networks.keys)
        assertEquals(app, MibeFen.getContext())
        assertEquals(InitializationState.InitializationSucceeded, AdQualityRegistry.initializationState())
        val admob = networks.getValue(AdSdk.ADMOB)
        // The detected 23.6.0 is in the stored list, so the status is COMPLETE, and the range text
        // is the list joined with ", ".
        assertEquals("23.6.0", admob.adapterVersion)
        assertEquals(AdapterStatus.COMPLETE, admob.adapterStatus)
        assertEquals("23.5.0, 23.6.0", admob.mibeFenVersionRange)
        val amazon = networks.getValue(AdSdk.AMAZON)
        // 9.10.2 is not in the stored list ["9.0.0"], so this is the one network with
        // VERSION_MISMATCH.
        assertEquals("9.10.2", amazon.adapterVersion)
        assertEquals(AdapterStatus.VERSION_MISMATCH, AdNetworkManager.getAdapterStatus(AdSdk.AMAZON))
        assertEquals("16.8.61", AdNetworkManager.getAdapterVersion(AdSdk.MINTEGRAL))
        // No supported versions stored for the network: nothing to mismatch.
        assertEquals(AdapterStatus.COMPLETE, networks.getValue(AdSdk.VERVE).adapterStatus)
        assertEquals("3.2.1", AdNetworkManager.getAdapterVersion(AdSdk.ADMOST))

        // The host's mismatch listener hears of the mismatched networks only.
        var heard: Map<AdSdk, AdapterVersionInfo>? = null
        // The listener is set after start has finished, yet heard is read right after, so setting
        // it must report the mismatches already found at once.
        AdNetworkManager.setAdapterMismatchListener(object : AdapterMismatchListener {
            override fun onAdapterMismatchDone(mismatches: Map<AdSdk, AdapterVersionInfo>) {
                heard = mismatches
            }
        })
        val info = heard!!.values.single()
        // Each entry carries the network, its detected adapter version, integratedMibeFenVersion
        // (2.36.1 here) and the stored supported range.
        assertEquals(listOf(AdSdk.AMAZON, "9.10.2", "2.36.1", "9.0.0"),
            listOf(info.adSdk, info.adapterVersion, info.integratedMibeFenVersion, info.mibeFenVersionRange))
    }

    @Test
    fun customNetworkSurvivesResetStateWhileBuiltInNetworksAreDropped() {
        MibeFen.start(app, "key-1", false)
        AdNetworkManager.registerCustomAdNetwork(CustomNetwork())

        // resetState drops the networks found at start but keeps custom registrations, leaving
        // only the custom key; a later start adds the built-in networks back beside it.
        AdNetworkManager.resetState()

        assertEquals(setOf(AdSdk.VIBER_EXCHANGE), AdNetworkManager.getIntegratedAdNetworks().keys)
        MibeFen.start(app, "key-1", false)
        assertTrue(AdNetworkManager.getIntegratedAdNetworks().containsKey(AdSdk.VIBER_EXCHANGE))
        assertTrue(AdNetworkManager.getIntegratedAdNetworks().containsKey(AdSdk.ADMOB))
    }

    @Test
    fun adNetworkIsEnabledOnlyWhenTheEnabledConfigSaysSo() {
        // Before any enabled config is stored, a network reports as not enabled.
        AdNetworkManager.initialize(null, null, false)
        assertFalse(AdNetworkManager.isAdNetworkEnabled(AdSdk.ADMOB))

        // Only a JSON true or the string "true" enables a network: the number 1 does not, and a
        // network missing from the map stays disabled.
        storeConfig("ge_sdk_c", """{"enabled_ad_networks": {"admob": true, "amazon": "true", "gfp": 1}}""")
        MibeFen.start(app, "key-1", false)

        assertTrue(AdNetworkManager.isAdNetworkEnabled(AdSdk.ADMOB))
        assertTrue(AdNetworkManager.isAdNetworkEnabled(AdSdk.AMAZON))
        assertFalse(AdNetworkManager.isAdNetworkEnabled(AdSdk.GFP))
        assertFalse(AdNetworkManager.isAdNetworkEnabled(AdSdk.VERVE))
    }

    @Test
    fun debugTableListsTheIntegratedNetworksByNameOnlyInDebugModeWithStoredConfigs() {
        MibeFen.start(app, "key-1", true)
        // Debug mode alone is not enough: with no stored configs, no table is logged.
        assertTrue(ShadowLog.getLogsForTag("MibeFen").none { "AD NETWORKS DEBUGGER" in it.msg })

        storeConfig("ge_bl", "{}")
        storeConfig("ge_sdk_w", "{}")
        storeConfig("ge_sdk_c", JSONObject().put("config_js", "v7").put("config_ts", 42)
            .put("supported_versions", JSONObject("""{"amazon": ["9.0.0"]}""")).toString())
        // Configs are now stored but debug is false, so again no table is logged.
        MibeFen.start(app, "key-2", false)
        assertTrue(ShadowLog.getLogsForTag("MibeFen").none { "AD NETWORKS DEBUGGER" in it.msg })

        MibeFen.start(app, "key-2", true)

        // single requires the table to be logged exactly once, by this third start.
        val table = ShadowLog.getLogsForTag("MibeFen").single { "AD NETWORKS DEBUGGER" in it.msg }.msg
        assertTrue(table.contains("Config - v7, 42"))
        assertTrue(table.contains("Unity Version - 1.4.0"))
        assertTrue(table.contains("API KEY - key-2 "))
        // Table rows start with five spaces and a bar; the first such row is the header and is
        // dropped. The remaining rows are sorted by network display name, with centred columns for
        // name, adapter version, supported range and status.
        val rows = table.lines().filter { it.startsWith("     |") }.drop(1).map { it.trim() }
        assertEquals(
            listOf(
                "|          AdMob          |       23.6.0        |                                |       COMPLETE        |",
                "|         AdMost          |        3.2.1        |                                |       COMPLETE        |",
                "|         Amazon          |       9.10.2        |             9.0.0              |   VERSION_MISMATCH    |",
                "|           GFP           |        7.4.0        |                                |       COMPLETE        |",
                "|        Mintegral        |       16.8.61       |                                |       COMPLETE        |",
                "|          Verve          |        3.1.0        |                                |       COMPLETE        |",
            ),
            rows
        )
    }
}
