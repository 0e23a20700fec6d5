/*
 * The title and message live in the fragment arguments set by newInstance, while the listener is
 * supplied separately through setListener. Pressing OK calls the listener if one is set, and
 * otherwise only closes the dialog.
 */
package oh

import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rsa.securidapp.R

/** An account was registered with the cloud; closing it goes on to the account. */
class CloudTokenDialog : DialogFragment() {

    interface CloudTokenDialogListener {
        fun onCloudDialogDismissed()
    }

    private var listener: CloudTokenDialogListener? = null

    /**
     * Has to be called on the instance that newInstance returned, before the user presses OK, for
     * the dismissal to be reported.
     */
    fun setListener(listener: CloudTokenDialogListener) {
        this.listener = listener
    }

    /**
     * Both strings are read from the arguments, so a missing key shows an empty title or message
     * rather than failing.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(args.getString(TITLE))
            .setMessage(args.getString(MESSAGE))
            .setPositiveButton(R.string.ok) { _, _ -> listener?.onCloudDialogDismissed() }
            .create()
    }

    companion object {
        private const val TITLE = "title"
        private const val MESSAGE = "message"

        fun newInstance(title: String, message: String) =
            CloudTokenDialog().apply { arguments = bundleOf(TITLE to title, MESSAGE to message) }
    }
}
