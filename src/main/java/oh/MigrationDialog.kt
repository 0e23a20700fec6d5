package oh

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rsa.mfasecuridlib.MfaMigration
import com.rsa.mfasecuridlib.MfaMigrationStatus
import com.rsa.securidapp.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.Serializable

/**
 * Moves the older app's accounts here: the user gives the older app's migration secret, the SDK
 * migrates (and has the older app's server forget its record), and the [Listener] hears how it ended.
 */
class MigrationDialog : DialogFragment() {

    enum class MigrationStatus { MIGRATION_SUCCESS, MIGRATION_FAILURE, MIGRATION_CANCEL }

    interface Listener {
        fun onMigrationResult(status: MigrationStatus)

        fun onDialogDismissed() {}
    }

    /** [showCloseButton]: a Cancel button; [showProgress]: a progress bar while migrating. */
    class Options : Serializable {
        var showCloseButton = true
        var showProgress = true
    }

    private var listener: Listener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        @Suppress("DEPRECATION")
        val options = requireArguments().getSerializable(OPTIONS) as Options
        val secret = EditText(requireContext()).apply {
            id = R.id.migration_secret
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setHint(R.string.migration_secret)
        }
        val progress = ProgressBar(requireContext()).apply { isVisible = false }
        val content = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(secret)
            addView(progress)
        }
        val builder = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.migrate_accounts)
            .setView(content)
            .setPositiveButton(R.string.migrate, null)
        if (options.showCloseButton) {
            builder.setNegativeButton(R.string.cancel) { _, _ -> listener?.onMigrationResult(MigrationStatus.MIGRATION_CANCEL) }
        }
        val dialog = builder.create()
        // The dialog stays open while migrating; it closes with the result.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { button ->
                button.isEnabled = false
                progress.isVisible = options.showProgress
                migrate(secret.text.toString())
            }
        }
        return dialog
    }

    private fun migrate(secret: String) {
        val context = requireContext().applicationContext
        lifecycleScope.launch {
            val status = withContext(Dispatchers.IO) {
                MfaMigration.migrateData(secret, context).also {
                    if (it == MfaMigrationStatus.SUCCESS) MfaMigration.wipeRemoteData(context)
                }
            }
            dismissAllowingStateLoss()
            listener?.onMigrationResult(
                if (status == MfaMigrationStatus.SUCCESS) MigrationStatus.MIGRATION_SUCCESS else MigrationStatus.MIGRATION_FAILURE
            )
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDialogDismissed()
    }

    companion object {
        private const val OPTIONS = "options"

        fun newInstance(options: Options, listener: Listener) = MigrationDialog().apply {
            arguments = bundleOf(OPTIONS to options)
            this.listener = listener
        }
    }
}
