/*
 * Uses InputDialog as a numeric password entry for a new PIN and routes the accepted text to the
 * listener. newInstance copies the InputDialog settings into the arguments and adds the flow type,
 * the current PIN and the required length, so all of it survives re-creation, and onSubmit reads
 * them back. The two callbacks take their PINs in opposite order. Reset and forgotten PIN pass the
 * current PIN first, while create and length change pass the new PIN first.
 */
package rh

import android.os.Bundle
import android.text.InputType
import com.rsa.securidapp.R
import oh.InputDialog

/**
 * Asks for a new PIN of the given length. Creating (or re-creating for a new length) hands it to
 * onNewPinEntered; resetting or a forgotten PIN hands it to onResetPinRequested.
 */
class CreatePinDialog : InputDialog() {

    enum class Type { CREATE_PIN, PIN_LENGTH_CHANGED, RESET_PIN, FORGOT_PIN }

    interface Listener {
        fun onNewPinEntered(newPin: String, pin: String, type: Type)
        fun onResetPinRequested(pin: String, newPin: String, type: Type)
        fun onCreatePinCancel()
    }

    class Builder(val type: Type) {
        var title = ""
        var description = ""
        /** The current PIN, when it is being replaced. */
        var pin = ""
        var pinLength = 0
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onSubmit(text: String) {
        val args = requireArguments()
        // Only an exact length passes. With pinLength 6, an entry of five digits sets the error
        // and nothing is delivered.
        if (text.length != args.getInt(LENGTH)) {
            input.error = getString(R.string.enter_valid_pin)
            return
        }
        val type = Type.valueOf(args.getString(KIND)!!)
        val pin = args.getString(PIN).orEmpty()
        // Without a listener the entry is accepted but goes nowhere.
        if (type == Type.RESET_PIN || type == Type.FORGOT_PIN) {
            listener?.onResetPinRequested(pin, text, type)
        } else {
            listener?.onNewPinEntered(text, pin, type)
        }
    }

    override fun onCancelled() {
        listener?.onCreatePinCancel()
    }

    companion object {
        private const val KIND = "kind"
        private const val PIN = "pin"
        private const val LENGTH = "length"

        fun newInstance(builder: Builder) = CreatePinDialog().apply {
            val fields = InputDialog.Builder().apply {
                setTitle(builder.title)
                setMessage(builder.description)
                setMaxLength(builder.pinLength)
                setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
            }
            arguments = Bundle(fields.args).apply {
                putString(KIND, builder.type.name)
                putString(PIN, builder.pin)
                putInt(LENGTH, builder.pinLength)
            }
        }
    }
}
