package uh

import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import base.BaseViewModel
import com.rsa.mfasecuridlib.MfaSecurID
import com.rsa.mfasecuridlib.authenticator.policy.FeaturePolicy
import com.rsa.mfasecuridlib.model.AuthChallengeConfirmationMethodType
import com.rsa.mfasecuridlib.model.PushNotification
import com.rsa.securidapp.view.ui.more.MoreFragment.ThemeOption
import hh.AuthenticatorRepository
import lh.AnalyticsTracker
import lh.DebugLogger
import oh.BaseAuthViewModel
import java.io.File

/** The app's settings as More and the app-permission screen show and change them. */
class AboutViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = BaseViewModel.settings(application)
    private val theme = MutableLiveData<String?>()
    val themeName: LiveData<String?> get() = theme
    private var themeDialogShowing: Boolean? = null

    /** Connects a screen: the helpers follow the stored switches. */
    fun attach(owner: Fragment) {
        AnalyticsTracker.enabled = isAnalyticsEnabled()
        DebugLogger.enhanced = isEnhancedLogs()
    }

    fun loadSettings(context: Context) {
        theme.value = BaseViewModel.settings(context).getString(KEY_THEME, ThemeOption.THEME_SYSTEM_DEFAULT.name)
    }

    fun shouldShowThemeDialog() = themeDialogShowing

    fun saveThemeDialogState(showing: Boolean) {
        themeDialogShowing = showing
    }

    fun isAnalyticsEnabled() = prefs.getBoolean(BaseViewModel.KEY_COLLECT_USAGE, false)

    fun setAnalyticsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(BaseViewModel.KEY_COLLECT_USAGE, enabled).apply()
        AnalyticsTracker.enabled = enabled
    }

    fun isEnhancedLogs() = prefs.getBoolean(KEY_ENHANCED_LOGS, false)

    fun setEnhancedLogs(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_ENHANCED_LOGS, enabled).apply()
        DebugLogger.enhanced = enabled
    }

    fun writeLog(message: String) = DebugLogger.log(message)

    fun getLogFile(context: Context): File? = DebugLogger.logFile(context)

    /** The token home has accounts to show. */
    fun canNavigateHome(context: Context) = MfaSecurID.getInstance(context).authenticators.isNotEmpty()

    /** Saves the theme and applies it as the app's night mode. */
    fun setTheme(option: ThemeOption, tag: String) {
        prefs.edit().putString(KEY_THEME, option.name).apply()
        theme.value = option.name
        AnalyticsTracker.trackEvent("EVENT_${option.name}", tag)
        AppCompatDelegate.setDefaultNightMode(nightMode(option.name))
    }

    /** A tenant of the accounts allows passkeys. */
    fun isFidoEnabled() =
        AuthenticatorRepository.getInstance().isFeatureEnabled(getApplication(), FeaturePolicy.Feature.Fido)

    fun setBleEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_FIDO_BLE, enabled).apply()

    /** As a push for the request [name] of the first account would: the signed-in screens fetch and show it. */
    fun startMockChallenge(context: Context, name: String) {
        val account = AuthenticatorRepository.getInstance().getAuthenticators(context)?.firstOrNull()?.userAccount ?: return
        BaseAuthViewModel.onPushReceived(
            PushNotification(account, name, false, name, null, null, AuthChallengeConfirmationMethodType.NONE, null, null)
        )
    }

    companion object {
        const val KEY_THEME = "theme"
        const val KEY_ENHANCED_LOGS = "enhanced_logs"
        const val KEY_FIDO_BLE = "fido_ble"

        private fun nightMode(theme: String?) = when (theme) {
            ThemeOption.THEME_LIGHT.name -> AppCompatDelegate.MODE_NIGHT_NO
            ThemeOption.THEME_DARK.name -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }

        /** At start-up: the saved theme, and the log file with the saved log level. */
        fun applySettings(context: Context) {
            val prefs = BaseViewModel.settings(context)
            AppCompatDelegate.setDefaultNightMode(nightMode(prefs.getString(KEY_THEME, null)))
            DebugLogger.start(context, prefs.getBoolean(KEY_ENHANCED_LOGS, false))
        }
    }
}
