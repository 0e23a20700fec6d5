/*
 * Reuses ConfirmDialogFragment's dialog and argument keys but overrides both button hooks, so
 * answers go to an OpenSettingsDialogListener instead of the base Listener. The positive button
 * calls onOpenSettings and the negative one calls onSettingsDialogDismissed.
 */
package oh

/** A permission the user refused for good: offers the app's page of the system settings. */
class OpenSettingsDialog : ConfirmDialogFragment() {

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

    private var dialogListener: OpenSettingsDialogListener? = null

    fun setDialogListener(listener: OpenSettingsDialogListener) {
        dialogListener = listener
    }

    override fun onPositive() {
        dialogListener?.onOpenSettings()
    }

    override fun onNegative() {
        dialogListener?.onSettingsDialogDismissed()
    }

    companion object {
        fun getInstance(config: OpenSettingsDialogConfig): OpenSettingsDialog? = OpenSettingsDialog().apply {
            // The error message fills the base class's message key, and the two button strings
            // become its positive and negative labels.
            arguments = arguments(config.title, config.errorMessage, config.positiveButtonString, config.negativeButtonString)
        }
    }
}
