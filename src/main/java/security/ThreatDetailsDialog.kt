/*
 * Lists the given threat names one per line, under a title that holds the tenant; both are read
 * from the arguments that newInstance stores.
 */
package security

import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rsa.securidapp.R

/** The threats found on the device that the account's organisation (tenant) is told of. */
class ThreatDetailsDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // A missing list reads as empty, and an empty list shows the no_threats string instead of
        // a blank message. For example, root and debugger show as two lines.
        val threats = args.getStringArrayList(THREATS).orEmpty()
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.threat_details_title, args.getString(TENANT)))
            .setMessage(threats.joinToString("\n").ifEmpty { getString(R.string.no_threats) })
            .setPositiveButton(R.string.ok, null)
            .create()
    }

    companion object {
        private const val THREATS = "threats"
        private const val TENANT = "tenant"

        /**
         * The tenant may be null.
         */
        fun newInstance(threats: ArrayList<String>, tenant: String?): DialogFragment =
            ThreatDetailsDialog().apply { arguments = bundleOf(THREATS to threats, TENANT to tenant) }
    }
}
