/*
 * The type, title and message travel as strings in the fragment arguments, so the dialog can be
 * built again from them. The listener is set only through newInstance. When OK is pressed, the
 * builder's click handler reports the error type back through it.
 */
package oh

import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rsa.securidapp.R

/** A failed step of a cloud account (e.g. no network to remove it); its button reports the type. */
class CloudErrorDialog : DialogFragment() {

    enum class ErrorType { CLOUD_TOKEN, CLOUD_TOKEN_INVALID, TIMEOUT, NETWORK }

    interface Listener {
        fun onDialogClosed(type: ErrorType)
    }

    private var listener: Listener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // Reads back the enum name that newInstance stored, and the non-null assertion relies on
        // the arguments coming from there. For example, NETWORK is stored as "NETWORK" and valueOf
        // returns NETWORK.
        val type = ErrorType.valueOf(args.getString(TYPE)!!)
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(args.getString(TITLE))
            .setMessage(args.getString(MESSAGE))
            .setPositiveButton(R.string.ok) { _, _ -> listener?.onDialogClosed(type) }
            .create()
    }

    companion object {
        private const val TYPE = "type"
        private const val TITLE = "title"
        private const val MESSAGE = "message"

        /**
         * The type is stored by its name so that it fits in the Bundle alongside the title and
         * message.
         */
        fun newInstance(listener: Listener, type: ErrorType, title: String, message: String) = CloudErrorDialog().apply {
            this.listener = listener
            arguments = bundleOf(TYPE to type.name, TITLE to title, MESSAGE to message)
        }
    }
}
