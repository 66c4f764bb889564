/*
 * Shows a tabbed dashboard in which each of four tabs owns a RecyclerView and an adapter, and only
 * the selected tab's list is visible. For the features tab, a disclaimer is also shown. onCreate
 * reads the mediation id from the launch intent, hands it to DashboardViewModel, wires the tab
 * clicks and draws the first tab state. Between onStart and onStop a coroutine collects one flow
 * per tab and submits each emitted list to that tab's adapter. onDestroy asks the view model to
 * report the dashboard info.
 */
package com.mibefen.sdk.configuration.dashboard.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.mibefen.sdk.R
import com.mibefen.sdk.engine.AdSdk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import p.haeg.adnetwork.DashboardSectionAdapter
import p.haeg.adnetwork.DashboardTab
import p.haeg.adnetwork.DashboardViewModel
import p.haeg.adnetwork.ScopeProvider

class DashboardActivity : Activity() {

    private val viewModel: DashboardViewModel by lazy { DashboardViewModel() }
    /**
     * Built on first access, which must come after setContentView because each entry looks up its
     * RecyclerView in the layout. If the view is missing, rv is null, so the adapter is never
     * attached but still receives lists from the flows.
     */
    private val sections: Map<DashboardTab, SectionRecyclerAndAdapter> by lazy {
        mapOf(
            DashboardTab.GENERAL_INFO to SectionRecyclerAndAdapter(
                findViewById<RecyclerView>(R.id.rv_general_info_section),
                DashboardSectionAdapter()
            ),
            DashboardTab.MEDIATIONS to SectionRecyclerAndAdapter(
                findViewById<RecyclerView>(R.id.rv_mediations_section),
                DashboardSectionAdapter()
            ),
            DashboardTab.AD_NETWORKS to SectionRecyclerAndAdapter(
                findViewById<RecyclerView>(R.id.rv_ad_networks_section),
                DashboardSectionAdapter()
            ),
            DashboardTab.FEATURES to SectionRecyclerAndAdapter(
                findViewById<RecyclerView>(R.id.rv_features_test_section),
                DashboardSectionAdapter()
            )
        )
    }

    private val doneButton: TextView? by lazy { findViewById(R.id.btn_done) }
    private val generalInfoTab by lazy { findViewById<TextView>(R.id.tab_general_info) }
    private val mediationsTab by lazy { findViewById<TextView>(R.id.tab_mediations) }
    private val adNetworksTab by lazy { findViewById<TextView>(R.id.tab_ad_networks) }
    private val featuresTab by lazy { findViewById<TextView>(R.id.tab_features) }
    private val separator1: View? by lazy { findViewById(R.id.tab_separator1) }
    private val separator2: View? by lazy { findViewById(R.id.tab_separator2) }
    private val separator3: View? by lazy { findViewById(R.id.tab_separator3) }
    private val featuresDisclaimer: TextView? by lazy { findViewById(R.id.tv_features_test_disclaimer) }

    /**
     * Not written to the saved Bundle, so a recreated activity starts again on GENERAL_INFO.
     */
    private var selectedTab = DashboardTab.GENERAL_INFO

    private fun bindListeners() {
        doneButton?.setOnClickListener { finish() }
        // Attaches each adapter once; the lists arrive later through submitList in onStart.
        sections.values.forEach { (recyclerView, sectionAdapter) ->
            recyclerView?.adapter = sectionAdapter
        }
        listOf(
            generalInfoTab to DashboardTab.GENERAL_INFO,
            mediationsTab to DashboardTab.MEDIATIONS,
            adNetworksTab to DashboardTab.AD_NETWORKS,
            featuresTab to DashboardTab.FEATURES
        ).forEach { (tabView, dashboardTab) ->
            tabView.setOnClickListener {
                // A click only changes the state; refreshTabs then redraws every tab, list,
                // disclaimer and separator from selectedTab.
                selectedTab = dashboardTab
                refreshTabs()
            }
        }
    }

    /**
     * Every tab is reset to black text on a transparent background first, and only then is the
     * selected one styled. If the order were swapped, the reset would overwrite the selected
     * style.
     */
    private fun refreshTabs() {
        // reset state
        listOf(
            generalInfoTab,
            mediationsTab,
            adNetworksTab,
            featuresTab
        ).forEach {
            it.setTextColor(
                ResourcesCompat.getColor(
                    resources,
                    android.R.color.black,
                    null
                )
            )
            it.setBackgroundResource(android.R.color.transparent)
        }
        val selectedTabView = when (selectedTab) {
            DashboardTab.GENERAL_INFO -> generalInfoTab
            DashboardTab.MEDIATIONS -> mediationsTab
            DashboardTab.AD_NETWORKS -> adNetworksTab
            DashboardTab.FEATURES -> featuresTab
        }

        // show only the recycler of the selected tab
        sections.forEach { (tab, recyclerAndAdapter) ->
            recyclerAndAdapter.rv?.visibility =
                if (tab == selectedTab) View.VISIBLE else View.GONE
        }

        // refresh features-test disclaimer
        featuresDisclaimer?.visibility =
            if (selectedTab == DashboardTab.FEATURES) View.VISIBLE else View.GONE

        // hide the separators next to the selected tab
        separator1?.visibility =
            if (listOf(
                    DashboardTab.GENERAL_INFO,
                    DashboardTab.MEDIATIONS
                ).contains(selectedTab)
            ) View.GONE else View.VISIBLE
        // Each separator sits between two neighbouring tabs and is hidden when either neighbour is
        // selected. For example, selecting MEDIATIONS hides separator1 and separator2 but keeps
        // separator3.
        separator2?.visibility =
            if (listOf(
                    DashboardTab.MEDIATIONS,
                    DashboardTab.AD_NETWORKS
                ).contains(selectedTab)
            ) View.GONE else View.VISIBLE
        separator3?.visibility =
            if (listOf(
                    DashboardTab.AD_NETWORKS,
                    DashboardTab.FEATURES
                ).contains(selectedTab)
            ) View.GONE else View.VISIBLE

        // refresh visuals of selected tab
        selectedTabView?.let {
            it.setTextColor(
                ResourcesCompat.getColor(
                    it.resources,
                    android.R.color.white,
                    null
                )
            )
            it.setBackgroundResource(R.drawable.dashboard_selected_tab_bg)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        actionBar?.hide()
        setContentView(R.layout.activity_dashboard)
        // getIntExtra yields -1 when the "MEDIATION" extra is absent, and that value goes to
        // AdSdk.valueFrom. The SDK is set before initialize runs.
        viewModel.setAdSdk(AdSdk.valueFrom(intent?.getIntExtra("MEDIATION", -1)))
        viewModel.initialize()
        bindListeners()
        refreshTabs()
    }

    override fun onDestroy() {
        // Reports before super.onDestroy, while the view model is still in use by this activity.
        viewModel.reportDashboardInfo()
        super.onDestroy()
    }

    private var job: Job? = null
    override fun onStart() {
        super.onStart()
        // Cancels any earlier collection first, so a repeated onStart does not leave two
        // collectors feeding the same adapters.
        job?.cancel()
        // Runs on the main dispatcher because the adapters are updated from it. Each tab gets its
        // own child launch, so one flow that never completes does not block the others, and
        // cancelling job stops all four.
        job = ScopeProvider.lazyScope.launch(Dispatchers.Main) {
            listOf(
                DashboardTab.GENERAL_INFO to viewModel.generalInfoFlow,
                DashboardTab.MEDIATIONS to viewModel.mediationsFlow,
                DashboardTab.AD_NETWORKS to viewModel.adNetworksFlow,
                DashboardTab.FEATURES to viewModel.featuresFlow
            ).forEach { (tab, flow) ->
                launch {
                    // collectLatest abandons handling of an older list when a newer one arrives,
                    // and a null list is submitted as an empty one.
                    flow.collectLatest { sectionsData ->
                        sections[tab]?.adapter?.submitList(sectionsData.orEmpty())
                    }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Stops collection while the activity is not visible; the next onStart starts it again.
        job?.cancel()
    }

    /**
     * Pairs a tab's RecyclerView with its adapter so both can be destructured together in
     * bindListeners and refreshTabs.
     */
    data class SectionRecyclerAndAdapter(
        val rv: RecyclerView?,
        val adapter: DashboardSectionAdapter
    )

    companion object {
        fun start(
            context: Context,
            mediation: AdSdk
        ) {
            val intent = Intent(context, DashboardActivity::class.java)
            // Uses the same "MEDIATION" key that onCreate reads back.
            intent.putExtra("MEDIATION", mediation.id)
            // Needed so start can be called with a Context that is not an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }
}
