/*
 * Builds a dialog around one EditText whose hint, starting text, input type, length limit and
 * button labels come from the arguments an InputDialog.Builder fills in. Subclasses react through
 * onSubmit, onCancelled and onNeutral, and can add a third button by overriding neutralText. The
 * positive button's click handler is swapped in once the dialog is shown. Pressing it therefore
 * calls onSubmit without closing the dialog, unless onSubmit dismisses it, as the default does.
 */
package oh

import android.app.Dialog
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rsa.securidapp.R

/**
 * A title, a message and one text field. The positive button hands the text to [onSubmit] and
 * leaves the dialog open (so it can show an error); the negative one calls [onCancelled].
 */
open class InputDialog : DialogFragment() {

    /** MANUAL_RENAME: the rename was asked for from the token's menu. */
    enum class Mode { MANUAL_RENAME, NONE }

    class Builder {
        internal val args = Bundle()
        fun setTitle(title: String) = args.putString(TITLE, title)
        fun setMessage(message: String) = args.putString(MESSAGE, message)
        fun setHint(hint: String) = args.putString(HINT, hint)
        /** A value to fill in when no [setText] is given. */
        fun setValue(value: String) = args.putString(VALUE, value)
        /**
         * setInitialText and setText write the same key, so whichever is called last sets the
         * starting text.
         */
        fun setInitialText(text: String) = args.putString(TEXT, text)
        fun setText(text: String) = args.putString(TEXT, text)
        fun setPositiveText(text: String) = args.putString(POSITIVE, text)
        fun setNegativeText(text: String) = args.putString(NEGATIVE, text)
        fun setMaxLength(length: Int) = args.putInt(MAX_LENGTH, length)
        fun setInputType(type: Int) = args.putInt(INPUT_TYPE, type)
        fun setMode(mode: Mode) = args.putString(MODE, mode.name)

        /** The link the entered code or password belongs to. */
        var url: String
            get() = args.getString(URL).orEmpty()
            set(value) = args.putString(URL, value)

        /**
         * Reads back as ACTIVATION when no type was stored.
         */
        var type: AccessDialog.Type
            get() = AccessDialog.Type.valueOf(args.getString(TYPE) ?: AccessDialog.Type.ACTIVATION.name)
            set(value) = args.putString(TYPE, value.name)
    }

    /**
     * Made anew in every onCreateDialog; being lateinit, it throws if read before the dialog has
     * been created.
     */
    lateinit var input: EditText
        private set

    val url get() = requireArguments().getString(URL).orEmpty()
    /**
     * Falls back to NONE when no mode was stored; valueOf throws for a name that no Mode has.
     */
    val mode get() = Mode.valueOf(requireArguments().getString(MODE) ?: Mode.NONE.name)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        input = EditText(requireContext()).apply {
            id = android.R.id.edit
            hint = args.getString(HINT)
            inputType = args.getInt(INPUT_TYPE, InputType.TYPE_CLASS_TEXT)
            // A max length of 0, which is also what an unset key reads as, means no length filter.
            if (args.getInt(MAX_LENGTH) > 0) filters = arrayOf(InputFilter.LengthFilter(args.getInt(MAX_LENGTH)))
            // The text wins over the value unless it is empty; e.g. TEXT "" and VALUE "Token 1"
            // give "Token 1", while TEXT "A" keeps "A".
            setText(args.getString(TEXT).orEmpty().ifEmpty { args.getString(VALUE).orEmpty() })
        }
        val builder = MaterialAlertDialogBuilder(requireContext())
            .setTitle(args.getString(TITLE))
            .setMessage(args.getString(MESSAGE))
            .setView(input)
            .setPositiveButton(args.getString(POSITIVE) ?: getString(R.string.ok), null)
            .setNegativeButton(args.getString(NEGATIVE) ?: getString(R.string.cancel)) { _, _ -> onCancelled() }
        if (neutralText != 0) builder.setNeutralButton(neutralText) { _, _ -> onNeutral() }
        val dialog = builder.create()
        dialog.setOnShowListener {
            // Setting the button view's own click listener replaces the dialog's handler, which
            // would otherwise dismiss the dialog after every press.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { onSubmit(input.text.toString()) }
        }
        return dialog
    }

    /** A third button (0: none), e.g. a "forgot PIN" link. */
    protected open val neutralText = 0

    protected open fun onSubmit(text: String) = dismiss()

    protected open fun onCancelled() {}

    protected open fun onNeutral() {}

    companion object {
        internal const val TITLE = "title"
        internal const val MESSAGE = "message"
        private const val HINT = "hint"
        private const val VALUE = "value"
        private const val TEXT = "text"
        private const val POSITIVE = "positive"
        private const val NEGATIVE = "negative"
        private const val MAX_LENGTH = "max_length"
        private const val INPUT_TYPE = "input_type"
        private const val MODE = "mode"
        private const val URL = "url"
        internal const val TYPE = "type"
    }
}
