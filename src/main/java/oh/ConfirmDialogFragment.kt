/*
 * Asks a yes-or-no question whose texts come from the arguments bundle and routes each button
 * through an overridable hook that by default calls the listener. The companion builds that bundle
 * from a Builder or, through arguments, for subclasses that reuse the same keys. A listener has to
 * be set with setListener after creation.
 */
package oh

import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** A yes-or-no question; the answer goes to the [Listener]. */
open class ConfirmDialogFragment : DialogFragment() {

    /**
     * All four texts start empty; any left that way shows as blank text in the dialog.
     */
    class Builder {
        var title = ""
        var message = ""
        var positiveText = ""
        var negativeText = ""
    }

    interface Listener {
        fun onPositiveClick()
        fun onNegativeClick()
    }

    /**
     * Null until setListener is called; until then a button press only closes the dialog.
     */
    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(args.getString(TITLE))
            .setMessage(args.getString(MESSAGE))
            .setPositiveButton(args.getString(POSITIVE)) { _, _ -> onPositive() }
            .setNegativeButton(args.getString(NEGATIVE)) { _, _ -> onNegative() }
            .create()
    }

    /**
     * Subclasses override these two hooks to send the answer somewhere other than the listener, as
     * both buttons call the hook rather than the listener directly.
     */
    protected open fun onPositive() {
        listener?.onPositiveClick()
    }

    protected open fun onNegative() {
        listener?.onNegativeClick()
    }

    companion object {
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val POSITIVE = "positive"
        private const val NEGATIVE = "negative"

        fun newInstance(builder: Builder): ConfirmDialogFragment? = ConfirmDialogFragment().apply {
            arguments = arguments(builder.title, builder.message, builder.positiveText, builder.negativeText)
        }

        /** The dialog's texts, as the arguments of this dialog or of a subclass. */
        fun arguments(title: String, message: String, positive: String, negative: String) =
            bundleOf(TITLE to title, MESSAGE to message, POSITIVE to positive, NEGATIVE to negative)
    }
}
