/*
 * Builds the About screen's summary text and binding ID as LiveData for the screen to observe.
 * loadDeviceInfo appends to the text that loadAppInfo stored, so loadAppInfo must run first.
 */
package uh

import android.content.Context
import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.rsa.mfasecuridlib.authenticator.method.OtpAuthMethod
import com.rsa.securidapp.R
import lh.ActivityUtils
import lh.DebugLogger

/** What the About screen shows: the app, the device and the SDK's binding ID. */
class MoreViewModel : ViewModel() {
    private val id = MutableLiveData<String?>()
    private val text = MutableLiveData<String?>()
    val bindingId: LiveData<String?> get() = id
    val summary: LiveData<String?> get() = text
    /**
     * Kept so loadDeviceInfo can rebuild the whole summary rather than append to the LiveData
     * value.
     */
    private var appInfo = ""

    fun loadAppInfo(context: Context) {
        appInfo = context.getString(R.string.email_log_app_name) + " " + ActivityUtils.getAppVersionName(context)
        text.value = appInfo
    }

    fun loadDeviceInfo(context: Context) {
        id.value = OtpAuthMethod.getBindingId(context)
        // If loadAppInfo has not run, appInfo is empty and the summary starts with a line break.
        text.value = "$appInfo\n${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}"
    }

    /** The ID as shown, without spaces or line breaks. */
    fun formatBindingId(shown: CharSequence?) = shown?.filterNot { it.isWhitespace() }?.toString().orEmpty()

    fun logDebug(message: String) = DebugLogger.log(message)
}
