/*
 * Presents a failed import step with a positive and a negative button and passes the answer to a
 * listener it looks up at click time. The positive answer carries the type and a payload string,
 * and the negative one the type alone. An ErrorDialog.Builder gathers the type, texts and payload
 * into a bundle, which newInstance copies into the fragment's arguments.
 */
package oh

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * A failed import step with two answers (retry or cancel, accept or cancel, yes or no). The
 * answer goes, with the dialog's payload, to the screen beside it that is its [Listener].
 */
class ErrorDialog : DialogFragment() {

    enum class Type { DUPLICATED, UNTRUSTED, NETWORK, ERROR, RETRY, INVALID_QR, CLOUD_TOKEN_NETWORK }

    interface Listener {
        fun onPositiveAction(type: Type, data: Any)
        fun onNegativeAction(type: Type)
    }

    class Builder(type: Type) {
        internal val args = Bundle().apply { putString(TYPE, type.name) }
        fun setTitle(title: String) = args.putString(TITLE, title)
        fun setMessage(message: String?) = args.putString(MESSAGE, message)
        fun setPositiveLabel(label: String) = args.putString(POSITIVE, label)
        fun setNegativeLabel(label: String) = args.putString(NEGATIVE, label)
        fun setPayload(payload: String?) = args.putString(PAYLOAD, payload)
    }

    /**
     * Searched on each click among the parent fragment manager's fragments, taking the first one
     * that implements Listener; with none, a click only closes the dialog.
     */
    private val listener get() = parentFragmentManager.fragments.firstOrNull { it is Listener } as Listener?

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val type = Type.valueOf(args.getString(TYPE)!!)
        // Back presses and outside touches do not close it, so the dialog ends only through one of
        // its two buttons.
        isCancelable = false
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(args.getString(TITLE))
            .setMessage(args.getString(MESSAGE))
            .setPositiveButton(args.getString(POSITIVE)) { _, _ -> listener?.onPositiveAction(type, args.getString(PAYLOAD).orEmpty()) }
            .setNegativeButton(args.getString(NEGATIVE)) { _, _ -> listener?.onNegativeAction(type) }
            .create()
    }

    companion object {
        private const val TYPE = "type"
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val POSITIVE = "positive"
        private const val NEGATIVE = "negative"
        private const val PAYLOAD = "payload"

        /**
         * The copy keeps later Builder calls from changing the arguments of a dialog already made.
         */
        fun newInstance(builder: Builder) = ErrorDialog().apply { arguments = Bundle(builder.args) }
    }
}
