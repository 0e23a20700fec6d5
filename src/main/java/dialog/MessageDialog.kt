/*
 * A one-button alert built from the Bundle a Builder fills. The answered flag makes sure the
 * listener gets either onPositiveClick or onDismiss for one close, never both.
 */
package dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** A message with one button; the button and any other way out reach the [Listener]. */
class MessageDialog : DialogFragment() {

    interface Listener {
        fun onPositiveClick()
        fun onDismiss()
    }

    class Builder {
        internal val args = Bundle()
        /**
         * These setters return Unit, so calls can't be chained; call each one on the builder in
         * turn.
         */
        fun setTitle(title: String) = args.putString(TITLE, title)
        fun setMessage(message: String) = args.putString(MESSAGE, message)
        fun setButtonText(text: String) = args.putString(BUTTON, text)
    }

    private var listener: Listener? = null
    private var answered = false

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(args.getString(TITLE))
            .setMessage(args.getString(MESSAGE))
            .setPositiveButton(args.getString(BUTTON)) { _, _ ->
                answered = true
                listener?.onPositiveClick()
            }
            .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (!answered) listener?.onDismiss()
    }

    companion object {
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val BUTTON = "button"

        /**
         * Each call makes a new dialog with its own copy of the builder's arguments, so later
         * builder calls don't change it.
         */
        fun newInstance(builder: Builder): MessageDialog? = MessageDialog().apply { arguments = Bundle(builder.args) }
    }
}
