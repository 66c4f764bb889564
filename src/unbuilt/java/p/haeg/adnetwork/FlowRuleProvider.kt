/*
 * Picks which source of per-SDK flow rules applies to an ad format. Each source is paired with a
 * priority number, the pairs are sorted in ascending order, and the first source that returns a
 * non-null map wins. Integration dashboard rules carry Int.MIN_VALUE, so they are always tried
 * first. A/B testing rules enter the order only on the branch where A/B rules JSON is configured
 * and not empty.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.features.FeaturePriorityInfo

interface FlowRuleProvider<T> {
    fun publisherFlowRules(adFormat: AdFormat): Map<AdSdk, T>?
    fun developerFlowRules(adFormat: AdFormat): Map<AdSdk, T>?
    fun abTestingFlowRules(adFormat: AdFormat): Map<AdSdk, T>?
    fun refresh()
    
    fun integrationDashboardFlowRules(adFormat: AdFormat): Map<AdSdk, T>?

    object FlowRuleResolver {
        fun <T> getRules(provider: FlowRuleProvider<T>, adFormat: AdFormat): Map<AdSdk, T>? {
            return selectRulesByPriority(provider, SdkConfig.blockListConfig.featurePriorityInfo(), adFormat)
        }

        private fun <T> buildPriorityRules(
            provider: FlowRuleProvider<T>, info: FeaturePriorityInfo, format: AdFormat
        ): Map<AdSdk, T>? {
            // Example: with byCode 2 and byPui 1, the order is dashboard, then publisher, then
            // developer. sortedBy is stable, so equal priorities keep this list order.
            val priorities = listOf(
                Int.MIN_VALUE to provider::integrationDashboardFlowRules,
                info.byCode to provider::developerFlowRules,
                info.byPui to provider::publisherFlowRules
            )
            return firstNonNullRules(provider, format, priorities)
        }

        private fun <T> selectRulesByPriority(
            provider: FlowRuleProvider<T>, info: FeaturePriorityInfo, format: AdFormat
        ): Map<AdSdk, T>? {
            return if (AdQualityRegistry.forcesDefaultPriorities()) {
                buildPriorityRules(provider, info, format)
            } else
                if (SdkConfig.abTestingConfig.usesDefaultPriorityInfo()) {
                    // Uses a newly built FeaturePriorityInfo in place of the configured one.
                    buildPriorityRules(provider, FeaturePriorityInfo(), format)
                } else if (SdkConfig.abTestingConfig.rulesJson() != null) {
                    // A/B testing rules join the priority order unless the configured rules are empty
                    val listProvidedJson = SdkConfig.abTestingConfig.rulesJson()
                    if (listProvidedJson != null && listProvidedJson.length() == 0) return buildPriorityRules(
                        provider, info, format
                    )

                    val priorities = listOf(
                        Int.MIN_VALUE to provider::integrationDashboardFlowRules,
                        info.byCode to provider::developerFlowRules,
                        info.byPui to provider::publisherFlowRules,
                        info.byABTesting to provider::abTestingFlowRules
                    )
                    firstNonNullRules(provider, format, priorities)
                } else {
                    buildPriorityRules(provider, info, format)
                }
        }

        private fun <T> firstNonNullRules(
            provider: FlowRuleProvider<T>, format: AdFormat,
            list: List<Pair<Int, (AdFormat) -> Map<AdSdk, T>?>>
        ): Map<AdSdk, T>? {
            // Returns null when every source returns null; sources after the first non-null result
            // are not called.
            return list.sortedBy { it.first }.firstNotNullOfOrNull { it.second(format) }
        }
    }
}
