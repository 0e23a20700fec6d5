package oh

import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** A yes-or-no question; the answer goes to the [Listener]. */
class ConfirmDialogFragment : DialogFragment() {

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

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(args.getString(TITLE))
            .setMessage(args.getString(MESSAGE))
            .setPositiveButton(args.getString(POSITIVE)) { _, _ -> listener?.onPositiveClick() }
            .setNegativeButton(args.getString(NEGATIVE)) { _, _ -> listener?.onNegativeClick() }
            .create()
    }

    companion object {
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val POSITIVE = "positive"
        private const val NEGATIVE = "negative"

        fun newInstance(builder: Builder): ConfirmDialogFragment? = ConfirmDialogFragment().apply {
            arguments = bundleOf(
                TITLE to builder.title, MESSAGE to builder.message,
                POSITIVE to builder.positiveText, NEGATIVE to builder.negativeText
            )
        }
    }
}
