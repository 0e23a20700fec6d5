/*
 * Shows an outcome with a single OK button. The title and message travel in the arguments set by
 * newInstance, so they come back after recreation. The Listener has to be set again with
 * setListener on each new instance.
 */
package common

import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rsa.securidapp.R

/** An outcome: a title, a message and one button, which tells the [Listener]. */
class ResultDialog : DialogFragment() {

    interface Listener {
        fun onResultDialogClosed()
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // Only the OK button calls the Listener; closing the dialog any other way tells it
        // nothing.
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(args.getString(TITLE))
            .setMessage(args.getString(MESSAGE))
            .setPositiveButton(R.string.ok) { _, _ -> listener?.onResultDialogClosed() }
            .create()
    }

    companion object {
        private const val TITLE = "title"
        private const val MESSAGE = "message"

        fun newInstance(title: String, message: String) = ResultDialog().apply { arguments = bundleOf(TITLE to title, MESSAGE to message) }
    }
}
