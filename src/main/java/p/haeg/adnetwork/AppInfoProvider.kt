package p.haeg.adnetwork

import android.content.pm.PackageInfo
import androidx.core.content.pm.PackageInfoCompat
import com.mibefen.sdk.engine.MibeFen

/** The host app's id and version, read through the context the SDK was started with. */
internal object AppInfoProvider {

    private fun packageInfo(): PackageInfo? =
        MibeFen.getContext()?.let { it.packageManager.getPackageInfo(it.packageName, 0) }

    fun getBundleId(): String? = MibeFen.getContext()?.packageName

    fun getAppVersion(): String? = packageInfo()?.versionName

    fun getAppVersionCode(): Long? = packageInfo()?.let { PackageInfoCompat.getLongVersionCode(it) }
}
