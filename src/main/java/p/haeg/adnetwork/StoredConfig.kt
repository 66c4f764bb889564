package p.haeg.adnetwork

import android.content.Context
import com.mibefen.sdk.engine.MibeFen
import org.json.JSONObject

/**
 * A config of the SDK as the device stores it: JSON text under [key] in the SDK's preferences.
 * No config server is known, so a sync reads what is stored; a config is enabled once stored.
 */
open class StoredConfig(private val key: String) : ConfigStore, ConfigService {

    private val preferences
        get() = MibeFen.getContext()?.getSharedPreferences("mibefen_sdk", Context.MODE_PRIVATE)

    /** Stores [json] as this config; null keeps what the device holds. */
    fun load(json: String?) {
        json?.let { preferences?.edit()?.putString(key, it)?.apply() }
    }

    override fun getJson(): JSONObject =
        preferences?.getString(key, null)?.let { JsonUtils.runCatching { JSONObject(it) } } ?: JSONObject()

    override val isEnabled: Boolean
        get() = preferences?.contains(key) == true

    override val period: Long = 0L

    override suspend fun start(callback: ResultCallback2): AdResult = AdResult.SUCCESS

    override fun onTaskCompleted() {}

    override fun reset() {}
}

class BlocklistConfig : StoredConfig("ge_bl")
class SdkConfig : StoredConfig("ge_sdk_c")
class ExtraConfig : StoredConfig("ge_sdk_w")
class AbTestingConfig : StoredConfig("ge_ab")
class AdFilterConfig : StoredConfig("ge_af")
