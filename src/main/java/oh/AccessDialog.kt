package oh

import android.os.Bundle

/** Asks for the activation code or the password a token link needs; the answer goes with the link. */
class AccessDialog : InputDialog() {

    enum class Type { ACTIVATION, PIN }

    interface Listener {
        fun onDialogCancelled(tag: Type)
        fun onDialogSubmit(tag: Type, url: String, pin: String)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    private val type get() = Type.valueOf(requireArguments().getString(TYPE) ?: Type.ACTIVATION.name)

    override fun onSubmit(text: String) {
        dismiss()
        listener?.onDialogSubmit(type, url, text)
    }

    override fun onCancelled() {
        listener?.onDialogCancelled(type)
    }

    companion object {
        fun newInstance(input: InputDialog.Builder) = AccessDialog().apply { arguments = Bundle(input.args) }
    }
}
