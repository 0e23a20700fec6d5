/*
 * Builds a confirmation dialog whose title, message and button texts come from a Builder's Bundle,
 * which newInstance copies into the fragment's arguments. Each button hands the stored token id to
 * its own Listener method.
 */
package views

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** Asks before a token is deleted: confirming submits the token id, cancelling closes it. */
class DeleteTokenDialog : DialogFragment() {

    interface Listener {
        fun onTokenSubmitted(token: String)
        fun onTokenDeleted(token: String)
    }

    class Builder(tokenId: String) {
        /**
         * The token id is stored at construction; each setter adds only one key, and keys that are
         * never set read back as null.
         */
        internal val args = Bundle().apply { putString(TOKEN_ID, tokenId) }
        fun setTitle(title: String) = args.putString(TITLE, title)
        fun setMessage(message: String) = args.putString(MESSAGE, message)
        fun setPositiveText(text: String) = args.putString(POSITIVE, text)
        fun setNegativeText(text: String) = args.putString(NEGATIVE, text)
    }

    /**
     * Private and not saved, so a recreated dialog has no listener until setListener is called
     * again, and clicks then do nothing beyond closing.
     */
    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val tokenId = args.getString(TOKEN_ID)!!
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(args.getString(TITLE))
            .setMessage(args.getString(MESSAGE))
            .setPositiveButton(args.getString(POSITIVE)) { _, _ -> listener?.onTokenSubmitted(tokenId) }
            .setNegativeButton(args.getString(NEGATIVE)) { _, _ -> listener?.onTokenDeleted(tokenId) }
            .create()
    }

    companion object {
        private const val TOKEN_ID = "token_id"
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val POSITIVE = "positive"
        private const val NEGATIVE = "negative"

        /**
         * Copies the bundle, so later setter calls on the same Builder do not change this dialog.
         */
        fun newInstance(builder: Builder) = DeleteTokenDialog().apply { arguments = Bundle(builder.args) }
    }
}
