package oh

import android.content.Context
import androidx.lifecycle.ViewModel
import base.BaseViewModel
import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain
import lh.AnalyticsTracker
import lh.DebugLogger
import java.util.concurrent.Executors

/**
 * What the screens that import tokens (token home, register) share: the state their result
 * dialogs leave behind, the log, and the reset of the app.
 */
open class ImportViewModel : ViewModel() {
    private var dialogState: Any? = null

    /** Keeps what the open result dialog's button needs (e.g. the imported token's name). */
    fun setDialogState(state: Any?) {
        dialogState = state
    }

    fun getPendingData(): Any? = dialogState

    /** Forgets the import that just ended. */
    open fun clearData(context: Context) {
        dialogState = null
    }

    /** Deletes every account and token with the SDK's data, and the app's settings. */
    fun resetApp(context: Context) {
        val database = MfaDatabasePlain.getInstance(context)
        // Room refuses to clear its tables from the main thread.
        Executors.newSingleThreadExecutor().submit { database.clearAllTables() }.get()
        BaseViewModel.settings(context).edit().clear().commit()
        recordMessage("App reset.")
    }

    fun recordMessage(message: String) = DebugLogger.log(message)

    fun trackEvent(event: String, action: Int) = AnalyticsTracker.trackEvent(if (action == 0) event else "${event}_$action")
}
