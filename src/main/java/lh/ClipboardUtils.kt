package lh

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.rsa.securidapp.R

/** Puts text on the clipboard and tells the user with a snackbar at the given view. */
object ClipboardUtils {
    fun copy(context: Context, text: String, anchor: View): Snackbar? {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text))
        return Snackbar.make(anchor, R.string.copied_to_clipboard, Snackbar.LENGTH_SHORT).apply { show() }
    }
}
