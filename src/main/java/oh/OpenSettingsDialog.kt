package oh

import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** A permission the user refused for good: offers the app's page of the system settings. */
class OpenSettingsDialog : DialogFragment() {

    class OpenSettingsDialogConfig {
        var title = ""
        var errorMessage = ""
        var positiveButtonString = ""
        var negativeButtonString = ""
    }

    interface OpenSettingsDialogListener {
        fun onOpenSettings()
        fun onSettingsDialogDismissed()
    }

    private var listener: OpenSettingsDialogListener? = null

    fun setDialogListener(listener: OpenSettingsDialogListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(args.getString(TITLE))
            .setMessage(args.getString(MESSAGE))
            .setPositiveButton(args.getString(POSITIVE)) { _, _ -> listener?.onOpenSettings() }
            .setNegativeButton(args.getString(NEGATIVE)) { _, _ -> listener?.onSettingsDialogDismissed() }
            .create()
    }

    companion object {
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val POSITIVE = "positive"
        private const val NEGATIVE = "negative"

        fun getInstance(config: OpenSettingsDialogConfig): OpenSettingsDialog? = OpenSettingsDialog().apply {
            arguments = bundleOf(
                TITLE to config.title, MESSAGE to config.errorMessage,
                POSITIVE to config.positiveButtonString, NEGATIVE to config.negativeButtonString
            )
        }
    }
}
