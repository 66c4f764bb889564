/*
 * Builds and holds the four tabs of an integration dashboard: general info, mediations, ad
 * networks and features. Each tab is a StateFlow of sections that starts empty, and an empty list
 * means the tab has not been built yet. `initialize` starts all four builders on the scope from
 * `ScopeProvider`, and each builder returns early if its tab is already filled. The feature
 * toggles write `FeatureGate` settings, and the time-limit toggles clear and rebuild the
 * general-info and ad-network tabs. `reportDashboardInfo` logs whatever the tabs hold at that
 * moment, plus device, app and date details, as JSON.
 */
package p.haeg.adnetwork

import android.os.Build
import androidx.lifecycle.ViewModel
import com.mibefen.sdk.R
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.MibeFen
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.unity.mediation.AHUnityMediators
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DashboardViewModel : ViewModel() {

    /**
     * Source of the mediation tab's title. The mediations tab is built only once and nothing
     * clears it, so this must be set before `initialize` for the name to appear.
     */
    private var adSdk: AdSdk? = null

    /**
     * Observers collect the read-only flows below. Only this class writes the backing flows.
     */
    private val _generalInfo = MutableStateFlow(emptyList<DashboardSection>())
    val generalInfoFlow = _generalInfo.asStateFlow()

    private val _mediations = MutableStateFlow(emptyList<DashboardSection>())
    val mediationsFlow = _mediations.asStateFlow()

    private val _adNetworks = MutableStateFlow(emptyList<DashboardSection>())
    val adNetworksFlow = _adNetworks.asStateFlow()

    private val _features = MutableStateFlow(emptyList<DashboardSection>())
    val featuresFlow = _features.asStateFlow()

    /**
     * Holds the job from the most recent `initialize` call. A second call replaces the reference
     * without cancelling the earlier job.
     */
    private var initializeJob: Job? = null

    fun initialize() {
        // Starts the four tab builders concurrently. Each builder returns a `Job` from its own
        // `launch`, so the `async` wrappers finish as soon as those jobs have been started.
        initializeJob = ScopeProvider.getScope().launch {
            awaitAll(
                async { setupGeneralInfoTab() },
                async { setupMediationsTab() },
                async { setupAdNetworkTab() },
                async { setupFeaturesTab() },
            )
            // Increments the stored integration count on every call to `initialize`, including
            // repeated ones.
            FeatureGate.setNumberOfIntegrations(FeatureGate.getNumberOfIntegrations() + 1)
        }
    }

    /**
     * Used only by the mediations tab title and by the report.
     */
    fun setAdSdk(adSdk: AdSdk?) {
        this.adSdk = adSdk
    }

    private fun setupGeneralInfoTab() = ScopeProvider.getScope().launch {
        // Already filled, nothing to build
        if (_generalInfo.value.isNotEmpty()) return@launch

        // `update` is inline, so the `async` calls run in this launch's scope. The resulting list
        // keeps argument order: app info, SDK info, then init status. `update` may rerun the block
        // if the flow changed concurrently.
        _generalInfo.update {
            awaitAll(
                async { buildAppInfoSection() },
                async { readSdkInfo() },
                async { buildInitStatusSection() },
            )
        }
    }

    private fun setupAdNetworkTab() = ScopeProvider.getScope().launch {
        if (_adNetworks.value.isNotEmpty()) return@launch

        _adNetworks.update {
            // Builds one row per integrated network. `initStatus` carries that network's entry
            // from the interstitial time-limit states, and `bidderStatus` its entry from the
            // rewarded states. Each is null when the map or the entry is missing.
            val items = AdNetworkManager.getIntegratedAdNetworks().map { (networkName, data) ->
                DashboardItem.AdNetworkItem(
                    networkName = networkName.getName(),
                    version = data.adapterVersion,
                    bidders = data.bidders(),
                    initStatus = FeatureGate.getTimeLimitConfig().getInterstitialStates()?.get(networkName)?.toString(),
                    bidderStatus = FeatureGate.getTimeLimitConfig().getRewardedStates()?.get(networkName)?.toString(),
                    adapterStatus = data.adapterStatus
                )
            }.sortedBy { it.networkName }

            listOf(
                DashboardSection(
                    tab = DashboardTab.AD_NETWORKS,
                    title = TextSource.resource(R.string.ah_ad_networks),
                    items = items
                )
            )
        }
    }

    private fun setupFeaturesTab() = ScopeProvider.getScope().launch {
        if (_features.value.isNotEmpty()) return@launch

        _features.update {
            listOf(
                DashboardSection(
                    tab = DashboardTab.FEATURES,
                    title = TextSource.literal(""),
                    items = listOf(
                        DashboardItem.ToggleItem(
                            title = TextSource.resource(R.string.ah_block_all),
                            description = TextSource.resource(R.string.ah_block_all_desc),
                            fetchValue = { FeatureGate.isBlockAll() },
                            onValueChange = {
                                FeatureGate.setBlockAll(it)
                                if (it) {
                                    // Block-all and report-all exclude each other: turning one on
                                    // switches the other off, while turning one off leaves the
                                    // other unchanged.
                                    FeatureGate.setReportAll(false)
                                }
                            }
                        ),
                        DashboardItem.ToggleItem(
                            title = TextSource.resource(R.string.ah_report_all),
                            description = TextSource.resource(R.string.ah_report_all_desc),
                            fetchValue = { FeatureGate.isReportAll() },
                            onValueChange = {
                                FeatureGate.setReportAll(it)
                                if (it) {
                                    // The mirror of the block-all handler above.
                                    FeatureGate.setBlockAll(false)
                                }
                            }
                        ),
                        DashboardItem.ToggleItem(
                            title = TextSource.resource(R.string.ah_dashboard_tli),
                            description = TextSource.resource(R.string.ah_dashboard_tli_desc),
                            fetchValue = { FeatureGate.getEffectiveTimeLimitedBlocking(AdFormat.INTERSTITIAL) },
                            onValueChange = { new ->
                                FeatureGate.setTimeLimitedBlocking(AdFormat.INTERSTITIAL, new)
                                _generalInfo.update {
                                    // Emptying the flow is what lets `setupGeneralInfoTab` pass
                                    // its already-filled guard and rebuild with the new time-limit
                                    // state.
                                    emptyList()
                                }
                                _adNetworks.update {
                                    // Emptied for the same reason, so the per-network time-limit
                                    // columns are recomputed.
                                    emptyList()
                                }
                                setupGeneralInfoTab()
                                setupAdNetworkTab()
                            }
                        ),
                        DashboardItem.ToggleItem(
                            title = TextSource.resource(R.string.ah_dashboard_tlr),
                            description = TextSource.resource(R.string.ah_dashboard_tlr_desc),
                            fetchValue = { FeatureGate.getEffectiveTimeLimitedBlocking(AdFormat.REWARDED) },
                            onValueChange = { new ->
                                FeatureGate.setTimeLimitedBlocking(AdFormat.REWARDED, new)
                                _generalInfo.update {
                                    // Same reset as the interstitial toggle, applied after the
                                    // rewarded setting changes.
                                    emptyList()
                                }
                                _adNetworks.update {
                                    emptyList()
                                }
                                setupGeneralInfoTab()
                                setupAdNetworkTab()
                            }
                        )
                    )
                )

            )
        }
    }

    private fun setupMediationsTab() = ScopeProvider.getScope().launch {
        if (_mediations.value.isNotEmpty()) return@launch

        // Holds a single section covering all four ad formats.
        _mediations.update {
            listOf(buildMediationsTab())
        }
    }


    /**
     * Takes a snapshot of all four flows in tab order. A tab that is still empty contributes no
     * sections rather than failing.
     */
    fun reportDashboardInfo() {
        val allSections = listOf(
            _generalInfo.value,
            _mediations.value,
            _adNetworks.value,
            _features.value
        ).flatten()
        val content = DashboardReport(
            adSdk,
            FeatureGate.getNumberOfIntegrations(),
            formatDate(),
            getDeviceInfo(),
            buildAppVersionInfo(),
            allSections
        )

        // Serializes with the SDK context and writes through the logger at the dashboard-info
        // level.
        Logger.log(LogLevel.INTEGRATION_DASHBOARD_INFO, content.toJson(MibeFen.getContext()).toString())
    }

    private fun readSdkInfo(): DashboardSection {
        // The blocklist entry is the stored long under "bdTs", rendered as decimal text.
        val blocklistVersion = AHConfig.blockListHolder.getLong("bdTs").toString()
        // Falls back to an empty string when no config version is stored.
        val configVersion = AHConfig.sdkHolder.getStringOr("config_js", "")

        // All three items are non-null. The list is made mutable so the optional Unity row can be
        // appended.
        val items = listOfNotNull(
            DashboardItem.ValueItem(
                key = TextSource.resource(R.string.ah_sdk_version),
                value = TextSource.literal("2.36.1")
            ),
            DashboardItem.ValueItem(
                key = TextSource.resource(R.string.ah_blocklist_version),
                value = TextSource.literal(blocklistVersion)
            ),
            DashboardItem.ValueItem(
                key = TextSource.resource(R.string.ah_config_version),
                value = TextSource.literal(configVersion)
            )
        ).toMutableList()

        // The Unity row is added only when the plugin class is present and reports a non-blank
        // version.
        readUnityVersion()?.takeIf { it.isNotBlank() }?.let {
            items.add(
                DashboardItem.ValueItem(
                    key = TextSource.resource(R.string.unity_plugin_version),
                    value = TextSource.literal(it)
                )
            )
        }
        return DashboardSection(
            tab = DashboardTab.GENERAL_INFO,
            title = TextSource.resource(R.string.ah_mibefen_info),
            items = items
        )
    }

    private fun readUnityVersion(): String? {
        // Checks by class name before `AHUnityMediators` is touched, so the plugin class is only
        // referenced when it can be found.
        return if (AdUtils.isClassAvailable("com.mibefen.unity.mediation.AHUnityMediators")) {
            AHUnityMediators.getUnityVersion()
        } else {
            null
        }
    }

    private fun buildAppInfoSection(): DashboardSection {
        val items = listOf(
            DashboardItem.ValueItem(
                key = TextSource.resource(R.string.ah_bundle_id),
                value = TextSource.literal(AppInfoProvider.getBundleId() ?: "")
            ),
            DashboardItem.ValueItem(
                key = TextSource.resource(R.string.ah_app_version),
                value = TextSource.literal(AppInfoProvider.getAppVersion() ?: "")
            )
        )

        return DashboardSection(
            tab = DashboardTab.GENERAL_INFO,
            title = TextSource.resource(R.string.ah_app_info),
            items = items
        )
    }

    private fun buildInitStatusSection(): DashboardSection {
        val initializationState = DashboardData.sdkInitializationState().toString()
        val muteAutoPlaySound = IntegrationState.fromBoolean(AudioSettings.isAutoPlaySoundMuted()).value
        // Disabled if time-limited interstitial is not integrated, and Integrated if interstitial
        // is. Otherwise it uses the first value in the interstitial states map, so 1 becomes "1
        // second" and 3 becomes "3 seconds". A null or empty map gives null, and the row is then
        // skipped.
        val interstitialTimeLimitState =
            if (!FeatureGate.getTimeLimitConfig().isTimeLimitedInterstitialIntegrated()) IntegrationState.Disabled
            else if (FeatureGate.getTimeLimitConfig().isInterstitialIntegrated()) IntegrationState.Integrated
            else FeatureGate.getTimeLimitConfig().getInterstitialStates()?.values?.firstOrNull()
                ?.let { IntegrationState.Other("$it ${if (it < 2) "second" else "seconds"}") }
        val interstitialTimeLimit = interstitialTimeLimitState?.value
        // The same three-way choice as above, made from the rewarded configuration and states.
        val rewardedTimeLimitState =
            if (!FeatureGate.getTimeLimitConfig().isTimeLimitedRewardedIntegrated()) IntegrationState.Disabled
            else if (FeatureGate.getTimeLimitConfig().isRewardedIntegrated()) IntegrationState.Integrated
            else FeatureGate.getTimeLimitConfig().getRewardedStates()?.values?.firstOrNull()
                ?.let { IntegrationState.Other("$it ${if (it < 2) "second" else "seconds"}") }
        val rewardedTimeLimit = rewardedTimeLimitState?.value
        val debugMode = IntegrationState.fromBoolean(FeatureGate.isDebugModeEnabled()).value

        val items = mutableListOf(
            DashboardItem.ValueItem(
                key = TextSource.resource(R.string.ah_initialization_state),
                value = TextSource.literal(initializationState)
            ),
            DashboardItem.ValueItem(
                key = TextSource.resource(R.string.ah_mute_auto_play_sound),
                value = muteAutoPlaySound
            )
        )
        // Time limits are only listed when they have something to show
        if (interstitialTimeLimit != null && interstitialTimeLimit.hasContent()) {
            items.add(
                DashboardItem.ValueItem(
                    key = TextSource.resource(R.string.ah_interstitial_time_limit),
                    value = interstitialTimeLimit
                )
            )
        }
        if (rewardedTimeLimit != null && rewardedTimeLimit.hasContent()) {
            items.add(
                DashboardItem.ValueItem(
                    key = TextSource.resource(R.string.ah_rewarded_time_limit),
                    value = rewardedTimeLimit
                )
            )
        }
        // The debug row always comes last, after any time-limit rows.
        items.add(
            DashboardItem.ValueItem(
                key = TextSource.resource(R.string.ah_debug_enabled),
                value = debugMode
            )
        )
        return DashboardSection(
            tab = DashboardTab.GENERAL_INFO,
            title = TextSource.resource(R.string.ah_sdk_initialization_status),
            items = items
        )
    }

    private fun buildMediationsTab(): DashboardSection {
        // Empty when no `AdSdk` has been set.
        val mediationName =
            adSdk?.run { getName() }.orEmpty()

        // Each format gets a header, an init status, an impression status and a bidder list.
        // Interstitial and rewarded also get a time-limit status, giving 4 + 5 + 5 + 4 = 18 items
        // in total.
        val items = listOf(
            AdFormat.BANNER,
            AdFormat.INTERSTITIAL,
            AdFormat.REWARDED,
            AdFormat.NATIVE
        ).flatMap { format ->
            buildList<DashboardItem<*>> {
                // Always add the header
                add(DashboardItem.HeaderItem(format = format))
                // A format with no recorded state shows the matching WAITING_* status, so every
                // format has a full set of rows.
                val initStatus =
                    DashboardData.initializationStatus()[format] ?: IntegrationStatus.WAITING_INIT
                val impressionStatus =
                    DashboardData.impressionStatus()[format] ?: IntegrationStatus.WAITING_IMPRESSION

                add(DashboardItem.StatusItem(status = initStatus))
                add(DashboardItem.StatusItem(status = impressionStatus))

                // Only add time limit status for interstitial and rewarded
                if (format == AdFormat.INTERSTITIAL || format == AdFormat.REWARDED) {
                    val timeLimitStatus = DashboardData.timeLimitStatus()[format]
                        ?: IntegrationStatus.WAITING_TIME_LIMIT
                    add(DashboardItem.StatusItem(status = timeLimitStatus))
                }

                // Always add the bidders
                val networks = DashboardData.bidders()[format]
                    ?: emptySet()
                // The bidder set is copied into a list, and it is empty when no bidders were
                // recorded for the format.
                add(DashboardItem.NetworkListItem(networks = networks.toList()))
            }
        }

        return DashboardSection(
            tab = DashboardTab.MEDIATIONS,
            title = TextSource.literal(mediationName),
            items = items
        )
    }

    /**
     * The version name and the version code as text. Either may be null.
     */
    private fun buildAppVersionInfo(): AppVersionInfo {
        return AppVersionInfo(
            AppInfoProvider.getAppVersion(),
            AppInfoProvider.getAppVersionCode()?.toString()
        )
    }

    private fun getDeviceInfo(): DeviceInfo {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        val version = Build.VERSION.RELEASE
        // Manufacturer and model are joined with a space, and the OS release string is passed
        // separately.
        return DeviceInfo("$manufacturer $model", version)
    }

    private fun formatDate(): String {
        val date = Date()
        // Current time in the default locale and time zone: date, 24-hour time, then a numeric
        // offset such as +0200.
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault()).format(date)
    }

}
