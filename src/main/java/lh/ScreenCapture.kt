package lh

import android.view.WindowManager
import androidx.fragment.app.Fragment

/** Keeps the window of a screen out of screenshots and recordings while it shows secrets. */
object ScreenCapture {
    fun setSecure(fragment: Fragment, secure: Boolean) {
        val window = fragment.activity?.window ?: return
        if (secure) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
