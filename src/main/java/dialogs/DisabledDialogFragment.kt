/*
 * Builds the disabled-authenticator alert from its fragment arguments, falling back to a standard
 * message when no message was passed.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rsa.securidapp.R

/** Tells the user that the authenticator is disabled: the server's message, and until when. */
class DisabledDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // A missing message and an empty one both become the default string.
        val message = args.getString(MESSAGE).orEmpty().ifEmpty { getString(R.string.authenticator_disabled_message) }
        val until = args.getString(DURATION).orEmpty()
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.authenticator_disabled_title)
            .setMessage(if (until.isEmpty()) message else message + "\n" + getString(R.string.authenticator_disabled_until, until))
            .setPositiveButton(R.string.ok, null)
            .create()
    }

    companion object {
        private const val DURATION = "duration"
        private const val MESSAGE = "message"

        fun newInstance(disableDuration: String, message: String): DialogFragment =
            DisabledDialogFragment().apply { arguments = bundleOf(DURATION to disableDuration, MESSAGE to message) }
    }
}
