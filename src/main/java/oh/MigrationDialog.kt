package oh

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rsa.mfasecuridlib.MfaMigration
import com.rsa.mfasecuridlib.MfaMigrationStatus
import com.rsa.securidapp.R

/**
 * Moves the older app's accounts here: the user gives the older app's migration secret, the SDK
 * migrates, and the [MigrationListener] hears how it ended.
 */
class MigrationDialog : DialogFragment() {

    enum class MigrationStatus { MIGRATION_SUCCESS, MIGRATION_FAILURE, MIGRATION_CANCEL, MIGRATION_CONTINUE_TO_ADD_CREDENTIAL }

    interface MigrationListener {
        fun onMigrationStatusChanged(status: MigrationStatus)
    }

    class Builder {
        internal var cancelable = true
        internal var fullScreen = false

        /** The back key closes the dialog. */
        var showBack = true

        /** A "skip" button: the user adds an account instead (MIGRATION_CONTINUE_TO_ADD_CREDENTIAL). */
        var showSkip = false

        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

        fun setFullScreen(fullScreen: Boolean) = apply { this.fullScreen = fullScreen }
    }

    private var listener: MigrationListener? = null
    private var dismissOnBack = true

    fun setDismissOnBack(dismiss: Boolean) {
        dismissOnBack = dismiss
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        isCancelable = args.getBoolean(CANCELABLE)
        val secret = EditText(requireContext()).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setHint(R.string.migration_secret)
        }
        val builder = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.migrate_accounts)
            .setView(secret)
            .setPositiveButton(R.string.migrate) { _, _ -> migrate(secret.text.toString()) }
            .setNegativeButton(R.string.cancel) { _, _ -> listener?.onMigrationStatusChanged(MigrationStatus.MIGRATION_CANCEL) }
        if (args.getBoolean(SHOW_SKIP)) {
            builder.setNeutralButton(R.string.skip) { _, _ ->
                listener?.onMigrationStatusChanged(MigrationStatus.MIGRATION_CONTINUE_TO_ADD_CREDENTIAL)
            }
        }
        val dialog = builder.create()
        dialog.setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK && !(dismissOnBack && args.getBoolean(SHOW_BACK, true)) }
        if (args.getBoolean(FULL_SCREEN)) {
            dialog.setOnShowListener { dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
        }
        return dialog
    }

    private fun migrate(secret: String) {
        val context = requireContext().applicationContext
        val listener = listener
        Thread {
            val status = MfaMigration.migrateData(secret, context)
            Handler(Looper.getMainLooper()).post {
                listener?.onMigrationStatusChanged(
                    if (status == MfaMigrationStatus.SUCCESS) MigrationStatus.MIGRATION_SUCCESS else MigrationStatus.MIGRATION_FAILURE
                )
            }
        }.start()
    }

    companion object {
        private const val CANCELABLE = "cancelable"
        private const val FULL_SCREEN = "full_screen"
        private const val SHOW_BACK = "show_back"
        private const val SHOW_SKIP = "show_skip"

        fun newInstance(builder: Builder, listener: MigrationListener) = MigrationDialog().apply {
            arguments = bundleOf(
                CANCELABLE to builder.cancelable, FULL_SCREEN to builder.fullScreen,
                SHOW_BACK to builder.showBack, SHOW_SKIP to builder.showSkip
            )
            this.listener = listener
        }
    }
}
