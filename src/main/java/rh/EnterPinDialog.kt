/*
 * Uses InputDialog as a numeric password prompt with an extra neutral action labelled by
 * neutralText. The builder's type and pin travel in the arguments, so the callbacks can report
 * them after re-creation. The typed text goes out as pin and the stored value as oldPin.
 */
package rh

import android.os.Bundle
import android.text.InputType
import com.rsa.securidapp.R
import oh.InputDialog

/** Asks for the PIN (or the old PIN); its link starts the forgotten-PIN flow. */
class EnterPinDialog : InputDialog() {

    enum class Type { ENTER_PIN, ENTER_OLD_PIN }

    interface Listener {
        fun onPinEntered(tag: Type, pin: String, oldPin: String)
        fun onCancel()
        fun onDialogTagResult(type: String)
    }

    class Builder {
        var title = ""
        var description = ""
        /** What the entry is for (the view type), or the new PIN when the old one is asked for. */
        var pin = ""
        var type = Type.ENTER_PIN
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override val neutralText = R.string.forgot_credential_title

    override fun onSubmit(text: String) {
        val args = requireArguments()
        // No length check here: any text, even empty text, reaches onPinEntered.
        listener?.onPinEntered(Type.valueOf(args.getString(KIND)!!), text, args.getString(PIN).orEmpty())
    }

    override fun onCancelled() {
        listener?.onCancel()
    }

    override fun onNeutral() {
        // The neutral action passes on the stored pin argument, not the typed text.
        listener?.onDialogTagResult(requireArguments().getString(PIN).orEmpty())
    }

    companion object {
        private const val KIND = "kind"
        private const val PIN = "pin"

        fun newInstance(builder: Builder) = EnterPinDialog().apply {
            val fields = InputDialog.Builder().apply {
                setTitle(builder.title)
                setMessage(builder.description)
                setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
            }
            arguments = Bundle(fields.args).apply {
                putString(KIND, builder.type.name)
                putString(PIN, builder.pin)
            }
        }
    }
}
