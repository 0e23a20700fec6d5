/*
 * Shows a titled message with a single OK button that reports the dialog's type, together with the
 * fragment itself, to the listener passed to newInstance. Type, title and message are kept in the
 * arguments bundle. The type is stored by enum name and read back with valueOf, which throws for a
 * name that no DialogType has.
 */
package oh

import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rsa.securidapp.R

/** A title, a message and one button; the button reports the dialog's type to the [Listener]. */
class InfoDialogFragment : DialogFragment() {

    enum class DialogType { TIME_OUT, BIOMETRIC_ATTEMPT, BIOMETRIC_LOCKED, BIOMETRIC_NOT_ENROLLED, NETWORK, DISABLED, PIN_ERROR, EXPIRY }

    interface Listener {
        fun onDialogAction(type: DialogType, fragment: InfoDialogFragment)
    }

    /**
     * Null unless set by newInstance; while it is null, OK only closes the dialog.
     */
    private var listener: Listener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val type = DialogType.valueOf(args.getString(TYPE)!!)
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(args.getString(TITLE))
            .setMessage(args.getString(MESSAGE))
            .setPositiveButton(R.string.ok) { _, _ -> listener?.onDialogAction(type, this) }
            .create()
    }

    companion object {
        private const val TYPE = "type"
        private const val TITLE = "title"
        private const val MESSAGE = "message"

        fun newInstance(listener: Listener, type: DialogType, title: String, message: String) =
            InfoDialogFragment().apply {
                this.listener = listener
                arguments = bundleOf(TYPE to type.name, TITLE to title, MESSAGE to message)
            }
    }
}
