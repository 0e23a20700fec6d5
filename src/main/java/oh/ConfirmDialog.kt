/*
 * Shows a one-button notice built from its arguments and, when OK is pressed, reports the dialog's
 * type to the listener given at creation. The type, title and message travel in the arguments
 * bundle, the type as its enum name, which onCreateDialog turns back into a Type with valueOf.
 */
package oh

import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rsa.securidapp.R

/** A notice of the PIN flows with one button that reports its type. */
class ConfirmDialog : DialogFragment() {

    enum class Type

    interface Listener {
        fun onDialogAction(type: Type)
    }

    /**
     * Set only by newInstance; while it is null, pressing OK only closes the dialog.
     */
    private var listener: Listener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val type = Type.valueOf(args.getString(TYPE)!!)
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(args.getString(TITLE))
            .setMessage(args.getString(MESSAGE))
            .setPositiveButton(R.string.ok) { _, _ -> listener?.onDialogAction(type) }
            .create()
    }

    companion object {
        private const val TYPE = "type"
        private const val TITLE = "title"
        private const val MESSAGE = "message"

        fun newInstance(listener: Listener, type: Type, title: String, description: String) = ConfirmDialog().apply {
            this.listener = listener
            arguments = bundleOf(TYPE to type.name, TITLE to title, MESSAGE to description)
        }
    }
}
