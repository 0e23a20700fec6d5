/*
 * Shows an alert whose message holds one clickable range, and passes the link tap and the OK
 * button on to a listener. create stores the title, text, range and link in the fragment
 * arguments. onCreateDialog rebuilds the message with a span over that range and, once the dialog
 * is shown, turns on link movement so the span reacts to taps.
 */
package dialog

import android.app.Dialog
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rsa.securidapp.R

/** An error whose message holds a link (e.g. "Learn more"); tapping it goes to the [ErrorDialogListener]. */
class ErrorDialog : DialogFragment() {

    interface ErrorDialogListener {
        fun onLinkClicked(link: String)
        fun onCloseRequested()
    }

    /**
     * Held in memory only, not in the arguments, so a dialog the system recreates has no listener
     * and its taps then do nothing.
     */
    private var listener: ErrorDialogListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val link = args.getString(URL).orEmpty()
        val text = SpannableString(args.getString(MESSAGE))
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                listener?.onLinkClicked(link)
            }
        }, args.getInt(START), args.getInt(END), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(args.getString(TITLE))
            .setMessage(text)
            .setPositiveButton(R.string.ok) { _, _ -> listener?.onCloseRequested() }
            .create()
        // The message TextView exists only after the dialog is shown, and without
        // LinkMovementMethod the span would get no clicks.
        dialog.setOnShowListener { dialog.findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance() }
        return dialog
    }

    companion object factory {
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val START = "start"
        private const val END = "end"
        private const val URL = "url"

        fun create(listener: ErrorDialogListener, title: String, message: String, linkStartPos: Int, linkEndPos: Int, linkUrl: String) =
            ErrorDialog().apply {
                this.listener = listener
                arguments = bundleOf(TITLE to title, MESSAGE to message, START to linkStartPos, END to linkEndPos, URL to linkUrl)
            }
    }
}
