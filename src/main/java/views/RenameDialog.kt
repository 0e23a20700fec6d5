package views

import android.os.Bundle
import oh.InputDialog

/** Asks for a token's new name; the screen checks it and may show an error on the field. */
class RenameDialog : InputDialog() {

    interface Listener {
        fun onRenameConfirmed(dialog: RenameDialog, url: String, renamedText: String)
        fun onDialogDismissed(dialog: RenameDialog, type: InputDialog.Mode)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun showError(message: String) {
        input.error = message
    }

    override fun onSubmit(text: String) {
        listener?.onRenameConfirmed(this, url, text.trim())
    }

    override fun onCancelled() {
        listener?.onDialogDismissed(this, mode)
    }

    companion object {
        fun newInstance(builder: InputDialog.Builder) = RenameDialog().apply { arguments = Bundle(builder.args) }
    }
}
