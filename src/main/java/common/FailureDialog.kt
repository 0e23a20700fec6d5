/*
 * Shows a failure with a title, a message and two buttons. It tells the Listener which button was
 * pressed, together with the Tag naming the failure. newInstance stores the tag's name next to the
 * builder's texts in the arguments. onCreateDialog turns that name back into a Tag, so one
 * Listener can tell failures apart, even after recreation.
 */
package common

import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** A failure with two ways on: the positive button (e.g. try again) and the negative one (give up). */
class FailureDialog : DialogFragment() {

    enum class Tag { MIGRATION_FAIL }

    interface Listener {
        /** The positive button; [data] is the dialog's arguments. */
        fun onResultDismissed(tag: Tag, data: Any)
        fun onFailureDismissed(tag: Tag)
    }

    class Builder(internal val tag: Tag) {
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
        // Reads back the name written by newInstance. Arguments not made by newInstance have no
        // tag, and the !! then throws.
        val tag = Tag.valueOf(args.getString(TAG)!!)
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(args.getString(TITLE))
            .setMessage(args.getString(MESSAGE))
            .setPositiveButton(args.getString(POSITIVE)) { _, _ -> listener?.onResultDismissed(tag, args) }
            .setNegativeButton(args.getString(NEGATIVE)) { _, _ -> listener?.onFailureDismissed(tag) }
            .create()
    }

    companion object {
        private const val TAG = "tag"
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val POSITIVE = "positive"
        private const val NEGATIVE = "negative"

        fun newInstance(builder: Builder) = FailureDialog().apply {
            // The tag is put in first and the builder's entries are added after it. None of the
            // builder's setters write the tag key, so the tag stays as set.
            arguments = bundleOf(TAG to builder.tag.name).apply { putAll(builder.args) }
        }
    }
}
