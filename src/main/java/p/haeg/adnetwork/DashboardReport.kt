/*
 * Turns what the dashboard showed into one JSON object, together with the mediation, device and
 * app version. toJson writes these header fields first. It then writes each section's tab name,
 * title and items, and itemJson gives each kind of DashboardItem its own keys. Texts are read
 * through the given context, so a resource text comes out empty when the context is null.
 */
package p.haeg.adnetwork

import android.content.Context
import com.mibefen.sdk.engine.AdSdk
import org.json.JSONArray
import org.json.JSONObject

data class DeviceInfo(val model: String, val osVersion: String)

data class AppVersionInfo(val versionName: String?, val versionCode: String?)

/** What the dashboard showed, with the device and app, as the SDK reports it when it closes. */
class DashboardReport(
    private val mediation: AdSdk?,
    private val numberOfIntegrations: Int,
    private val date: String,
    private val deviceInfo: DeviceInfo,
    private val appVersionInfo: AppVersionInfo,
    private val sections: List<DashboardSection>
) {

    /**
     * JSONObject.put drops the key when the value is null. So a missing mediation, version name or
     * version code leaves its key out of the report rather than writing null.
     */
    fun toJson(context: Context?): JSONObject = JSONObject()
        .put("mediation", mediation?.getName())
        .put("number_of_integrations", numberOfIntegrations)
        .put("date", date)
        .put("device", JSONObject().put("model", deviceInfo.model).put("os_version", deviceInfo.osVersion))
        .put(
            "app_version",
            JSONObject().put("version_name", appVersionInfo.versionName).put("version_code", appVersionInfo.versionCode)
        )
        .put("sections", JSONArray(sections.map { section ->
            JSONObject()
                .put("tab", section.tab.name)
                .put("title", section.title.get(context))
                .put("items", JSONArray(section.items.map { itemJson(it, context) }))
        }))

    /**
     * The when needs no else because DashboardItem is sealed, so a new item kind has to get a
     * branch here. ValueItem and ToggleItem use their own text as the key. A toggle's value is
     * fetched at the moment the report is built.
     */
    private fun itemJson(item: DashboardItem<*>, context: Context?): JSONObject = when (item) {
        is DashboardItem.ValueItem -> JSONObject().put(item.key.get(context), item.value.get(context))
        is DashboardItem.ToggleItem -> JSONObject().put(item.title.get(context), item.fetchValue())
        is DashboardItem.HeaderItem -> JSONObject().put("format", item.format.name)
        is DashboardItem.StatusItem -> JSONObject().put("status", item.status.name)
        is DashboardItem.NetworkListItem -> JSONObject().put("networks", JSONArray(item.networks))
        is DashboardItem.AdNetworkItem -> JSONObject()
            .put("name", item.networkName)
            .put("version", item.version)
            .put("bidders", JSONArray(item.bidders))
            .put("init_status", item.initStatus)
            .put("bidder_status", item.bidderStatus)
            .put("adapter_status", item.adapterStatus.name)
    }
}
