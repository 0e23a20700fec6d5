/*
 * Shows a fixed confirmation alert whose texts all come from string resources, so it needs no
 * arguments. Only the positive button calls the listener; the negative one just dismisses.
 */
package rh

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rsa.securidapp.R

/** Asks before the app is reset: every account, token and setting is deleted. */
class ResetDialog : DialogFragment() {

    interface Listener {
        fun onResetConfirmed()
    }

    /**
     * Not saved with the fragment, so after re-creation, confirming does nothing until setListener
     * runs again.
     */
    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.reset_app_title)
            .setMessage(R.string.reset_app_message)
            .setPositiveButton(R.string.reset) { _, _ -> listener?.onResetConfirmed() }
            .setNegativeButton(R.string.cancel, null)
            .create()

    companion object {
        fun newInstance() = ResetDialog()
    }
}
