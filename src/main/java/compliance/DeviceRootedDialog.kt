package compliance

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rsa.securidapp.R

/** The blocker on a device that is not compliant: the user can only send the logs or close the app. */
class DeviceRootedDialog : DialogFragment() {

    interface Listener {
        fun onCloseButtonClicked()
        fun onEmailLogsClicked()
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.device_safe_title)
            .setMessage(R.string.device_safe_message)
            .setPositiveButton(R.string.device_safe_close) { _, _ -> listener?.onCloseButtonClicked() }
            .setNeutralButton(R.string.device_safe_email_logs, null)
            .create()
        // Sending the logs keeps the blocker up, so its button does not dismiss the dialog.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { listener?.onEmailLogsClicked() }
        }
        return dialog
    }

    companion object {
        fun newInstance() = DeviceRootedDialog()
    }
}
