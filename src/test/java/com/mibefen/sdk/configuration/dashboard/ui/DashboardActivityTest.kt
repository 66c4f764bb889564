/*
 * Robolectric tests that start the SDK, open the dashboard through its start method and check the
 * four tabbed lists it fills, its feature switches and the JSON report it logs when closed. The
 * lists fill after the activity is up, so the rows helper idles the main looper, lays the
 * RecyclerView out at a fixed size and flattens the shown sections into strings, retrying until a
 * condition holds. FeatureGate is set through static calls, so resetFeatures puts four of its
 * settings back to off before each test instead of inheriting them from an earlier one.
 */
package com.mibefen.sdk.configuration.dashboard.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mibefen.sdk.R
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.MibeFen
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import p.haeg.adnetwork.FeatureGate

@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {
    /**
     * The Robolectric application both starts the SDK and records the intent that
     * DashboardActivity.start fires, which open() reads back.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun resetFeatures() {
        FeatureGate.setBlockAll(false)
        FeatureGate.setReportAll(false)
        FeatureGate.setTimeLimitedBlocking(AdFormat.INTERSTITIAL, false)
        FeatureGate.setTimeLimitedBlocking(AdFormat.REWARDED, false)
    }

    /** Starts the SDK and opens the dashboard the way the host does. */
    private fun open(mediation: AdSdk): ActivityController<DashboardActivity> {
        MibeFen.start(app, "key", false)
        // start does not create the activity in this environment; the started intent is taken from
        // the application's shadow and built with setup(), which runs create, start and resume and
        // makes the activity visible.
        DashboardActivity.start(app, mediation)
        return Robolectric.buildActivity(DashboardActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    /** A list's rows once the view model's work has reached it: "# title", "key | value", "[x] toggle". */
    private fun rows(activity: Activity, listId: Int, until: (List<String>) -> Boolean = { it.isNotEmpty() }): List<String> {
        val list = activity.findViewById<RecyclerView>(listId)
        var read = emptyList<String>()
        // Up to 500 passes with a 10 ms sleep between them, about five seconds of waiting plus
        // idle time, before the test fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            // A RecyclerView creates no children until it is measured and laid out; 1080 by 20000
            // pixels, exact, is tall enough for the sections these tests expect to be bound
            // together, so childCount covers them rather than one screenful.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 20000)
            read = (0 until list.childCount).flatMap { i ->
                val section = list.getChildAt(i)
                val title = section.findViewById<TextView>(R.id.tv_section_title)
                val items = section.findViewById<LinearLayout>(R.id.ll_section_items)
                // A title that is not visible is left out, so an untitled section gives only its
                // item rows, which is how the unknown-mediation case below has 18 rows and no
                // heading.
                listOfNotNull(title.takeIf { it.visibility == View.VISIBLE }?.let { "# ${it.text}" }) +
                    (0 until items.childCount).map { j ->
                        val row = items.getChildAt(j)
                        val toggle = row.findViewById<Switch>(R.id.sw_item_toggle)
                        // A row with a switch is read as a toggle, e.g. a checked "Block all"
                        // becomes "[x] Block all"; otherwise key and value are joined, and an
                        // empty value gives "Bidders | ".
                        if (toggle != null) "[${if (toggle.isChecked) "x" else " "}] ${toggle.text}"
                        else "${row.findViewById<TextView>(R.id.tv_item_key).text} | " +
                            row.findViewById<TextView>(R.id.tv_item_value).text
                    }
            }
            // The default condition stops at the first non-empty read; callers that need the whole
            // list pass an exact size, such as 14 for general info.
            if (until(read)) return read
            Thread.sleep(10)
        }
        fail("the list never showed the rows awaited: $read")
        // fail throws, so this line is not reached; it only gives the function a value of its
        // return type.
        throw AssertionError()
    }

    private fun toggle(activity: Activity, title: String) {
        val list = activity.findViewById<RecyclerView>(R.id.rv_features_test_section)
        // Waits for the features list to fill, then takes the switches from its first section;
        // first() throws if no switch has the given text.
        rows(activity, R.id.rv_features_test_section)
        val items = list.getChildAt(0).findViewById<LinearLayout>(R.id.ll_section_items)
        (0 until items.childCount).map { items.getChildAt(it).findViewById<Switch>(R.id.sw_item_toggle) }
            .first { it.text == title }.performClick()
    }

    @Test
    fun eachTabShowsItsOwnListWithItsSeparatorsAndSelectedLook() {
        val activity = open(AdSdk.ADMOB).get()
        val lists = listOf(R.id.rv_general_info_section, R.id.rv_mediations_section, R.id.rv_ad_networks_section,
            R.id.rv_features_test_section)
        val tabs = listOf(R.id.tab_general_info, R.id.tab_mediations, R.id.tab_ad_networks, R.id.tab_features)
        val separators = listOf(R.id.tab_separator1, R.id.tab_separator2, R.id.tab_separator3)
        fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
        // Hidden separators per selected tab: the ones beside it.
        val hidden = listOf(setOf(0), setOf(0, 1), setOf(1, 2), setOf(2))
        // The first tab is already selected when the activity opens, so only the later tabs are
        // clicked.
        tabs.indices.forEach { selected ->
            if (selected > 0) activity.findViewById<View>(tabs[selected]).performClick()
            assertEquals(listOf(lists[selected]), lists.filter { visible(it) })
            assertEquals(hidden[selected], separators.indices.filter { !visible(separators[it]) }.toSet())
            assertEquals(selected == 3, visible(R.id.tv_features_test_disclaimer))
            tabs.forEachIndexed { i, tab ->
                val view = activity.findViewById<TextView>(tab)
                // The selected tab has a GradientDrawable background and white text; the others
                // have another background and black text.
                assertEquals(i == selected, view.background is GradientDrawable)
                assertEquals(if (i == selected) 0xFFFFFFFF.toInt() else 0xFF000000.toInt(), view.currentTextColor)
            }
        }
        assertEquals("# AdMob", rows(activity, R.id.rv_mediations_section).first())
        assertTrue(rows(activity, R.id.rv_ad_networks_section).contains("# Ad networks"))
    }

    @Test
    fun generalInfoShowsTheAppTheSdkAndItsState() {
        val activity = open(AdSdk.ADMOB).get()
        // Waits for exactly 14 rows: three headings and the eleven values below them.
        val rows = rows(activity, R.id.rv_general_info_section) { it.size == 14 }
        assertEquals(listOf(
            "# App info", "Bundle id | com.dorsavex.magicblocktiles", "App version | 2.28.2",
            "# SDK info", "SDK version | 2.36.1", "Blocklist version | 0", "Config version | ", "Unity plug-in version | 1.4.0",
            "# SDK initialization status", "Initialization state | InitializationSucceeded",
            "Mute auto-play sound | Disabled", "Interstitial time limit | Disabled", "Rewarded time limit | Disabled",
            "Debug mode | Disabled"
        ), rows)
    }

    @Test
    fun mediationsShowTheMediationAndEighteenRowsAndNoNameForAnUnknownId() {
        val rows = rows(open(AdSdk.ADMOB).get(), R.id.rv_mediations_section)
        assertEquals("# AdMob", rows[0])
        // Subtracting one discounts the heading, leaving the 18 status rows.
        assertEquals(18, rows.size - 1)
        assertEquals(listOf("BANNER | ", "WAITING_INIT | ", "WAITING_IMPRESSION | ", "Bidders | ", "INTERSTITIAL | ",
            "WAITING_INIT | ", "WAITING_IMPRESSION | ", "WAITING_TIME_LIMIT | ", "Bidders | "), rows.subList(1, 10))

        // 999 matches no mediation; the intent is built directly, and the list shows the same 18
        // rows with no heading.
        val unknown = Intent(app, DashboardActivity::class.java).putExtra("MEDIATION", 999)
        val unnamed = rows(Robolectric.buildActivity(DashboardActivity::class.java, unknown).setup().get(),
            R.id.rv_mediations_section)
        assertEquals(18, unnamed.size)
        assertEquals("BANNER | ", unnamed[0])
    }

    @Test
    fun adNetworksListsTheIntegratedNetworksSortedByName() {
        val rows = rows(open(AdSdk.ADMOB).get(), R.id.rv_ad_networks_section)
        // Only the part before " |" is compared, since values hold versions and states; the names
        // come back in alphabetical order.
        assertEquals(listOf("# Ad networks", "AdMob", "AdMost", "Amazon", "GFP", "Mintegral", "Verve"), rows.map { it.substringBefore(" |") })
        // A network's value puts its version and its state on separate lines.
        assertTrue(rows[1], rows[1].startsWith("AdMob | 23.6.0\nCOMPLETE"))
    }

    @Test
    fun blockAllAndReportAllSwitchEachOtherOffAndATimeLimitRebuildsTheOtherTabs() {
        val activity = open(AdSdk.ADMOB).get()
        // Block all and Report all exclude each other: switching one on switches the other off,
        // both on screen and in FeatureGate.
        toggle(activity, "Block all")
        assertEquals(listOf("[x] Block all", "[ ] Report all"), rows(activity, R.id.rv_features_test_section).take(2))
        toggle(activity, "Report all")
        assertEquals(listOf("[ ] Block all", "[x] Report all"), rows(activity, R.id.rv_features_test_section).take(2))
        assertFalse(FeatureGate.isBlockAll())
        // Turning report-all off leaves block-all off.
        toggle(activity, "Report all")
        assertEquals(listOf("[ ] Block all", "[ ] Report all"), rows(activity, R.id.rv_features_test_section).take(2))

        // Before the toggle the general info list holds its 14 rows, including the disabled
        // interstitial limit.
        assertTrue(rows(activity, R.id.rv_general_info_section) { it.size == 14 }.contains("Interstitial time limit | Disabled"))
        toggle(activity, "Time-limited interstitials")
        // On, with no time limit seen yet: the row has nothing to show.
        val rebuilt = rows(activity, R.id.rv_general_info_section) { it.size == 13 }
        assertFalse(rebuilt.any { it.startsWith("Interstitial time limit") })
        assertTrue(rebuilt.contains("Rewarded time limit | Disabled"))
        assertTrue(FeatureGate.getEffectiveTimeLimitedBlocking(AdFormat.INTERSTITIAL))
        // The ad networks list still holds its heading and six networks after the rebuild.
        assertEquals(7, rows(activity, R.id.rv_ad_networks_section).size)
    }

    @Test
    fun closingTheScreenLogsTheReportAsJson() {
        val controller = open(AdSdk.ADMOB)
        val activity = controller.get()
        rows(activity, R.id.rv_general_info_section) { it.size == 14 }
        listOf(R.id.rv_mediations_section, R.id.rv_ad_networks_section, R.id.rv_features_test_section)
            .forEach { rows(activity, it) }
        // All four lists are filled before the log is cleared, so the report is logged with its
        // sections present and no earlier line can match.
        ShadowLog.clear()
        activity.findViewById<View>(R.id.btn_done).performClick()
        assertTrue(activity.isFinishing)
        // The lifecycle is driven down to destroy, and the report is then expected in the log.
        controller.pause().stop().destroy()

        // single() fails if the prefixed line was logged zero times or more than once under the
        // MibeFen tag.
        val log = ShadowLog.getLogsForTag("MibeFen").single { it.msg.startsWith("INTEGRATION_DASHBOARD_INFO: ") }
        val report = JSONObject(log.msg.removePrefix("INTEGRATION_DASHBOARD_INFO: "))
        assertEquals("AdMob", report.getString("mediation"))
        assertEquals("2.28.2", report.getJSONObject("app_version").getString("version_name"))
        assertTrue(report.getJSONObject("device").getString("model").isNotBlank())
        val sections = report.getJSONArray("sections")
        // General info gives three sections, one per heading, and the other tabs one each, in tab
        // order.
        assertEquals(listOf("GENERAL_INFO", "GENERAL_INFO", "GENERAL_INFO", "MEDIATIONS", "AD_NETWORKS", "FEATURES"),
            (0 until sections.length()).map { sections.getJSONObject(it).getString("tab") })
        assertEquals("com.dorsavex.magicblocktiles",
            sections.getJSONObject(0).getJSONArray("items").getJSONObject(0).getString("Bundle id"))
        // Block all was not switched in this test and was reset before it, so the first feature
        // item reads false.
        assertFalse(sections.getJSONObject(5).getJSONArray("items").getJSONObject(0).getBoolean("Block all"))
    }
}
