/*
 * Shows a two-button Material alert whose type, texts and PIN all come from the arguments that
 * newInstance builds. The dialog can therefore be rebuilt from its arguments alone. The positive
 * button reports the type and the carried PIN to the listener, and the negative one reports a
 * cancel; nothing is checked here.
 */
package rh

import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** A PIN outcome (wrong PIN, locked, confirm the device credential) with its two answers. */
class CredentialDialog : DialogFragment() {

    enum class Type { INVALID_PIN, OLD_INVALID_PIN, PIN_LOCKED, DEVICE_CREDENTIAL_RESET, DEVICE_CREDENTIAL_FORGOT }

    interface Listener {
        fun onPinResult(tag: Type, data: String)
        fun onDialogCancel()
    }

    class Builder(val type: Type) {
        var title = ""
        var description = ""
        var positiveText = ""
        var negativeText = ""
        /** The new PIN the confirmation carries on. */
        var pin = ""
    }

    /**
     * Held in memory only, not in the arguments, so a re-created dialog has no listener until
     * setListener runs again, and clicks do nothing until then.
     */
    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // The type is stored by enum name. A missing type fails on the non-null assertion, and an
        // unknown name fails in valueOf.
        val type = Type.valueOf(args.getString(TYPE)!!)
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(args.getString(TITLE))
            .setMessage(args.getString(MESSAGE))
            .setPositiveButton(args.getString(POSITIVE)) { _, _ -> listener?.onPinResult(type, args.getString(PIN).orEmpty()) }
            .setNegativeButton(args.getString(NEGATIVE)) { _, _ -> listener?.onDialogCancel() }
            .create()
    }

    companion object {
        private const val TYPE = "type"
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val POSITIVE = "positive"
        private const val NEGATIVE = "negative"
        private const val PIN = "pin"

        fun newInstance(builder: Builder) = CredentialDialog().apply {
            arguments = bundleOf(
                TYPE to builder.type.name, TITLE to builder.title, MESSAGE to builder.description,
                POSITIVE to builder.positiveText, NEGATIVE to builder.negativeText, PIN to builder.pin
            )
        }
    }
}
