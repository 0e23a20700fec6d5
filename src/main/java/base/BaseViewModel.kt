package base

import android.content.Context
import android.content.SharedPreferences
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import security.ThreatCallbackHandler
import com.rsa.mfasecuridlib.MfaSecurID

/** Where a screen goes next; each value reaches one navigation callback of [BaseFragment]. */
enum class Route { REFRESH, DEVICE_SAFE, TOKEN_HOME, MIGRATION, REGISTER, COLLECT_USAGE }

/**
 * Common supertype of the screens' view models: holds the app's settings and hands the next
 * route to the screen registered with [BaseFragment.registerViewModel].
 */
open class BaseViewModel : ViewModel() {
    private val route = MutableLiveData<Route?>()
    val routeEvents: LiveData<Route?> get() = route
    lateinit var prefs: SharedPreferences
        private set

    /** Connects the screen: the settings are the app's. */
    fun attach(owner: Fragment) {
        if (!::prefs.isInitialized) prefs = settings(owner.requireContext())
    }

    protected fun emit(next: Route) {
        route.value = next
    }

    fun consumed() {
        route.value = null
    }

    /** The route after the start-up checks: device safety first, then the accounts on this device. */
    open fun nextRoute(context: Context): Route =
        when {
            !ThreatCallbackHandler.isDeviceSafe() -> Route.DEVICE_SAFE
            MfaSecurID.getInstance(context).authenticators.isNotEmpty() -> Route.TOKEN_HOME
            else -> Route.REGISTER
        }

    fun next(context: Context) = emit(nextRoute(context))

    fun isLicenseAccepted(): Boolean = prefs.getBoolean(KEY_LICENSE_ACCEPTED, false)

    fun isUsageAnswered(): Boolean = prefs.contains(KEY_COLLECT_USAGE)

    companion object {
        const val SETTINGS = "app_settings"
        const val KEY_LICENSE_ACCEPTED = "license_accepted"
        const val KEY_COLLECT_USAGE = "collect_usage"
        const val KEY_INSTALL_TYPE = "install_type"

        fun settings(context: Context): SharedPreferences =
            context.applicationContext.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
    }
}
