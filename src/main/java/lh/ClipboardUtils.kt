package lh

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.rsa.securidapp.R

object ClipboardUtils {
    /** Copies [text] and says so in a snackbar over [anchor]; the snackbar is returned. */
    fun copyToClipboard(context: Context, text: String, anchor: View): Snackbar? {
        val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return null
        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text))
        return Snackbar.make(anchor, R.string.copied_to_clipboard, Snackbar.LENGTH_SHORT).apply { show() }
    }
}
