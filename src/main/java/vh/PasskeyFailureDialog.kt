/*
 * Shows the description passed to newInstance as a one-button dialog and tells the listener when
 * OK is pressed.
 */
package vh

import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rsa.securidapp.R

/** A passkey link was scanned, but no account here can answer it. */
class PasskeyFailureDialog : DialogFragment() {

    interface PasskeyFailureDialogListener {
        fun onPasskeyFailureDismissed()
    }

    /**
     * Not saved with the fragment, so after recreation it is null until set again, and OK then
     * only closes the dialog.
     */
    var listener: PasskeyFailureDialogListener? = null

    /**
     * requireArguments throws if the dialog was created without arguments.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        MaterialAlertDialogBuilder(requireContext())
            .setMessage(requireArguments().getString(DESCRIPTION))
            .setPositiveButton(R.string.ok) { _, _ -> listener?.onPasskeyFailureDismissed() }
            .create()

    companion object {
        private const val DESCRIPTION = "description"

        fun newInstance(description: String) = PasskeyFailureDialog().apply { arguments = bundleOf(DESCRIPTION to description) }
    }
}
