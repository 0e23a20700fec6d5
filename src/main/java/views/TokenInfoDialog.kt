/*
 * Builds an alert from a list of rows and a token id passed as fragment arguments; its OK button
 * hands the id to a listener the screen sets after creating the dialog.
 */
package views

import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rsa.securidapp.R

/** The token's details, one "label: value" line each; closing it reports the token id. */
class TokenInfoDialog : DialogFragment() {

    interface Listener {
        fun onTokenDeleted(token: String)
    }

    /**
     * The listener is kept only in this field and not in the arguments, so after the fragment is
     * recreated it is null until setListener is called again, and OK then reports nothing.
     */
    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val rows = args.getSerializable(ROWS) as ArrayList<InfoRow>
        // This throws a NullPointerException unless newInstance put the id in.
        val tokenId = args.getString(TOKEN_ID)!!
        // Each row becomes one line, and a null value prints as nothing, so InfoRow("Serial",
        // null) gives "Serial: ". Only the OK button calls the listener; closing the dialog any
        // other way reports nothing.
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.token_information)
            .setMessage(rows.joinToString("\n") { "${it.label}: ${it.value.orEmpty()}" })
            .setPositiveButton(R.string.ok) { _, _ -> listener?.onTokenDeleted(tokenId) }
            .create()
    }

    companion object {
        private const val ROWS = "rows"
        private const val TOKEN_ID = "token_id"

        fun newInstance(rows: ArrayList<InfoRow>, tokenId: String) =
            TokenInfoDialog().apply { arguments = bundleOf(ROWS to rows, TOKEN_ID to tokenId) }
    }
}
