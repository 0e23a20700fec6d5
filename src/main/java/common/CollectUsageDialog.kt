/*
 * Builds a consent dialog from texts given up front and reports which button was pressed. The
 * Builder only fills a Bundle. newInstance copies it into the arguments, so the title, message and
 * button texts come back after recreation. The Listener is a plain field that the host sets again
 * with setListener; without it, a press only closes the dialog.
 */
package common

import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** Asks for the anonymous usage-data consent; the answer goes to the [Listener]. */
class CollectUsageDialog : DialogFragment() {

    interface Listener {
        fun onCollectUsageAccepted()
        fun onCollectUsageDenied()
    }

    /**
     * Each setter stores a string under its key. A text that is never set reads back as null in
     * onCreateDialog.
     */
    class Builder {
        internal val args = Bundle()
        fun setTitle(title: String) = args.putString(TITLE, title)
        fun setMessage(message: String) = args.putString(MESSAGE, message)
        fun setPositiveText(text: String) = args.putString(POSITIVE, text)
        fun setNegativeText(text: String) = args.putString(NEGATIVE, text)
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
            .setPositiveButton(args.getString(POSITIVE)) { _, _ -> listener?.onCollectUsageAccepted() }
            .setNegativeButton(args.getString(NEGATIVE)) { _, _ -> listener?.onCollectUsageDenied() }
            .create()
    }

    companion object {
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val POSITIVE = "positive"
        private const val NEGATIVE = "negative"

        /**
         * Copies the builder's entries into a new Bundle, so later changes to the builder don't
         * reach a dialog already made.
         */
        fun newInstance(builder: Builder) = CollectUsageDialog().apply { arguments = bundleOf().apply { putAll(builder.args) } }
    }
}
