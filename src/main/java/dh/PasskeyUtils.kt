package dh

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import lh.DebugLogger

object PasskeyUtils {
    /** Opens the system settings where the user picks this app as a passkey provider. */
    fun enablePasskey(context: Context) {
        try {
            context.startActivity(Intent(Settings.ACTION_CREDENTIAL_PROVIDER, Uri.parse("package:" + context.packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            DebugLogger.log("No passkey provider settings")
        }
    }
}
