package licensing

import android.content.Context
import base.BaseViewModel
import lh.AnalyticsTracker
import util.InstallType

/** The licence answer and the usage consent, kept in the app's settings. */
class LicenseViewModel : BaseViewModel() {
    private var installType: InstallType? = null
    private var freshInstall = false

    /** null while the licence was never answered. */
    fun getAccepted(): Boolean? =
        if (prefs.contains(KEY_LICENSE_ACCEPTED)) prefs.getBoolean(KEY_LICENSE_ACCEPTED, false) else null

    fun setAccepted(accepted: Boolean) = prefs.edit().putBoolean(KEY_LICENSE_ACCEPTED, accepted).apply()

    fun reset() {
        installType = null
        freshInstall = false
    }

    fun setInstallType(type: InstallType) {
        installType = type
    }

    fun setFreshInstall(fresh: Boolean) {
        freshInstall = fresh
    }

    /** Records how this acceptance came about: a fresh install keeps its install type. */
    fun acceptLicense(context: Context) {
        val type = installType ?: return
        if (freshInstall) BaseViewModel.settings(context).edit().putString(KEY_INSTALL_TYPE, type.name).apply()
    }

    fun setUsageCollection(allowed: Boolean) {
        prefs.edit().putBoolean(KEY_COLLECT_USAGE, allowed).apply()
        AnalyticsTracker.enabled = allowed
    }
}
