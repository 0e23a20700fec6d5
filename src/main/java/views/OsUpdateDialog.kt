/*
 * Shows the OS requirement text it was created with in an alert with a title and one OK button,
 * which only closes the dialog.
 */
package views

import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rsa.securidapp.R

/** What the account's organisation asks of the device's operating system version. */
class OsUpdateDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.os_update_title)
            .setMessage(requireArguments().getString(DETAILS))
            .setPositiveButton(R.string.ok, null)
            .create()

    companion object {
        private const val DETAILS = "details"

        // The text travels in the arguments bundle, so it survives the fragment being recreated;
        // requireArguments in onCreateDialog throws if the dialog was built without this factory.
        fun newInstance(details: String): DialogFragment = OsUpdateDialog().apply { arguments = bundleOf(DETAILS to details) }
    }
}
