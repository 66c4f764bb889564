package p.haeg.adnetwork

import com.mibefen.sdk.configuration.model.AdapterStatus
import com.mibefen.sdk.engine.adformat.AdFormat

/** One row of a dashboard section; [T] is what the row shows. */
sealed class DashboardItem<T> {

    data class ValueItem(val key: TextSource, val value: TextSource) : DashboardItem<TextSource>()

    /** A switch that shows [fetchValue] and hands each change to [onValueChange]. */
    class ToggleItem(
        val title: TextSource,
        val description: TextSource,
        val fetchValue: () -> Boolean,
        val onValueChange: (Boolean) -> Unit
    ) : DashboardItem<Boolean>()

    /** Opens the rows of one ad format. */
    data class HeaderItem(val format: AdFormat) : DashboardItem<AdFormat>()

    data class StatusItem(val status: IntegrationStatus) : DashboardItem<IntegrationStatus>()

    data class NetworkListItem(val networks: List<String>) : DashboardItem<List<String>>()

    data class AdNetworkItem(
        val networkName: String,
        val version: String,
        val bidders: List<String>,
        val initStatus: String?,
        val bidderStatus: String?,
        val adapterStatus: AdapterStatus
    ) : DashboardItem<String>()
}

/**
 * The bidders that a network names for the dashboard. None of the integrated networks runs an
 * auction of its own that the SDK reads, so none names any.
 */
internal fun AdNetworkInfo.bidders(): List<String> = emptyList()
