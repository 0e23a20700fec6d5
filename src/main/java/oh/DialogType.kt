/*
 * Shows the outcome of a step as a titled message whose buttons depend on its kind. A time-out
 * gets Try again and Cancel, which call onDialogRetryOrCancel with true or false. Every other kind
 * gets one OK button that reports the kind through onErrorDialogAction. The kind, title and
 * message sit in the arguments bundle, with the kind stored by enum name.
 */
package oh

import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rsa.securidapp.R

/**
 * The result of a step (success, error, time-out, ...): a title, a message and its button. A
 * time-out offers to try again or cancel.
 */
class DialogType : DialogFragment() {

    enum class DialogKind { SUCCESS, ERROR, TIMEOUT, AUTO_DELETE, NO_DEVICE_CREDENTIAL, PIN_SETTING, PIN_CREATE_SUCCESS, CAMERA_PERMISSION }

    interface Listener {
        fun onErrorDialogAction(type: DialogKind)

        /**
         * Has an empty default body, so listeners that never show a time-out need not implement
         * it.
         */
        fun onDialogRetryOrCancel(retry: Boolean) {}
    }

    private var listener: Listener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // valueOf throws if the stored name matches no DialogKind, so the name must be one written
        // by newInstance.
        val kind = DialogKind.valueOf(args.getString(KIND)!!)
        val builder = MaterialAlertDialogBuilder(requireContext())
            .setTitle(args.getString(TITLE))
            .setMessage(args.getString(MESSAGE))
        if (kind == DialogKind.TIMEOUT) {
            builder.setPositiveButton(R.string.try_again) { _, _ -> listener?.onDialogRetryOrCancel(true) }
                .setNegativeButton(R.string.cancel) { _, _ -> listener?.onDialogRetryOrCancel(false) }
        } else {
            builder.setPositiveButton(R.string.ok) { _, _ -> listener?.onErrorDialogAction(kind) }
        }
        return builder.create()
    }

    companion object {
        private const val KIND = "kind"
        private const val TITLE = "title"
        private const val MESSAGE = "message"

        fun newInstance(listener: Listener, kind: DialogKind, title: String, message: String) = DialogType().apply {
            this.listener = listener
            arguments = bundleOf(KIND to kind.name, TITLE to title, MESSAGE to message)
        }
    }
}
