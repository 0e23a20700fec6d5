/*
 * Runs the credential migration screen. On first creation the eligibility check either starts the
 * migration with the loading flag on or shows an out-of-date result dialog. The result LiveData is
 * observed from onViewCreated. Success clears the credentials and shows a success dialog, while
 * any other status shows a failure dialog. Closing the result dialog or onFailureDismissed clears
 * the view model, while onResultDismissed starts the flow again.
 */
package com.rsa.securidapp.view.ui.migration

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import base.BaseFragment
import com.rsa.securidapp.R
import common.FailureDialog
import common.ResultDialog
import common.ViewModelFactory
import databinding.FragmentMigrationBinding
import kotlinx.coroutines.Dispatchers
import migrating.MigrationViewModel
import result.MigrationResult
import lh.DebugLogger
import lh.navigateSafely

class MigrationFragment : BaseFragment(), ResultDialog.Listener, FailureDialog.Listener {

    private var resultDialog: ResultDialog? = null
    /**
     * Kept so the dismiss callbacks can close the dialog that reported back.
     */
    private var failureDialog: FailureDialog? = null
    private var binding: FragmentMigrationBinding? = null

    /**
     * Supplied through setViewModel before onCreate or created there; onViewCreated and
     * onActivityCreated read it.
     */
    private lateinit var viewModel: MigrationViewModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.migrationResult().observe(viewLifecycleOwner) {
            if (it != null) {
                // The stored result is cleared before handling, so re-attaching the observer after
                // the view is recreated does not show the same dialog again; the null written here
                // is skipped by the check above.
                viewModel.migrationResult().value = null
                handleMigrationResult(it)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {

        // Only check eligibility on first creation, not when state is restored.
        if (null == savedInstanceState) {
            verifyMigrationEligibility()
        }
        super.onActivityCreated(savedInstanceState)
    }

    override fun onResultDialogClosed() {
        if (resultDialog != null) {
            // dismissAllowingStateLoss avoids the exception a plain dismiss raises once the
            // fragment state has been saved.
            resultDialog?.dismissAllowingStateLoss()
        }
        viewModel.clear(requireContext())
    }

    override fun onResultDismissed(tag: FailureDialog.Tag, data: Any) {
        if (failureDialog != null) {
            failureDialog?.dismissAllowingStateLoss()
        }
        // Restarts the migration flow after a failure, with the progress shown again; data is not read.
        startMigration()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!this::viewModel.isInitialized) {
            // The view model is handed Dispatchers.IO when it is built.
            viewModel = ViewModelProvider(this, ViewModelFactory.create(MigrationViewModel(Dispatchers.IO)))
                .get(MigrationViewModel::class.java)
        }
        registerViewModel(viewModel)
    }

    override fun onFailureDismissed(tag: FailureDialog.Tag) {
        if (failureDialog != null) {
            failureDialog?.dismissAllowingStateLoss()
        }
        // Clears with the application context rather than the fragment's own context.
        viewModel.clear(requireActivity().applicationContext)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_migration, container, false)
        binding?.lifecycleOwner = this
        return binding?.root
    }

    override fun onNavigateToTokenHome() {
        findNavController().navigateSafely(R.id.action_migrationFragment_to_navigation_token_home)
    }

    override fun onNavigateToRegister() {
        findNavController().navigateSafely(R.id.action_migrationFragment_to_navigation_register)
    }

    /**
     * If [MigrationViewModel.isEligible] then start migrating directly from the
     * Authenticate App. Otherwise, show alert and stop migration.
     */
    private fun verifyMigrationEligibility() {
        if (viewModel.isEligible(requireContext())) {
            logEvent("EVENT_MIGRATION_INITIATED")
            startMigration()
        } else {
            // Loading is turned off before the dialog so the progress does not stay visible behind
            // it; closing this dialog runs onResultDialogClosed.
            binding?.loading = false
            showResultDialog(
                getString(R.string.error_occurred),
                getString(R.string.out_dated_message)
            )
        }
    }

    private fun logDebug(message: String) {
        DebugLogger.log(message)
    }

    private fun handleMigrationResult(result: MigrationResult<Int>) {
        val status = result.value
        if (status == MigrationResult.SUCCESS) {
            // Credentials are cleared before the success dialog is shown.
            viewModel.clearCredentials(requireContext())
            logDebug("Acme credential migration from Authenticate app successful.")
            logEvent("EVENT_MIGRATION_COMPLETED")

            // Display the migration success message.
            showResultDialog(
                getString(R.string.reg_success_title),
                getString(R.string.account_migrate_success_message)
            )
        } else if (status == MigrationResult.FAILURE) {
            // FAILURE and every other status both show the same failure dialog with try-again and
            // cancel options.
            showFailureDialog()
        } else {
            showFailureDialog()
        }

        // Runs after whichever dialog was shown, hiding the progress that startMigration turned
        // on.
        binding?.loading = false
    }

    private fun showResultDialog(title: String, message: String) {
        resultDialog = ResultDialog.newInstance(title, message)

        resultDialog?.apply {
            isCancelable = false
            setListener(this@MigrationFragment)
            // Shown non-cancelable, so it closes only through the listener callbacks.
            show(this@MigrationFragment.parentFragmentManager, DIALOG_TAG)
        }
    }

    private fun showFailureDialog() {
        // MIGRATION_FAIL is the tag handed back to the failure dialog's listener callbacks.
        val builder = FailureDialog.Builder(FailureDialog.Tag.MIGRATION_FAIL).apply {
            setTitle(getString(R.string.import_account_failed_title))
            setMessage(getString(R.string.import_account_failed_des))
            setPositiveText(getString(R.string.try_again))
            setNegativeText(getString(R.string.cancel))
        }

        failureDialog = FailureDialog.newInstance(builder)
        failureDialog?.apply {
            isCancelable = false
            setListener(this@MigrationFragment)
        }
        // Both dialogs are added to the parent fragment manager under the same DIALOG_TAG.
        failureDialog?.show(parentFragmentManager, DIALOG_TAG)
    }

    private fun startMigration() {
        // Loading is set before the flow starts; the result observer turns it off again.
        binding?.loading = true
        viewModel.startMigrationFlow(requireContext())
    }

    fun setViewModel(viewModel: MigrationViewModel) {
        this.viewModel = viewModel
    }

    /**
     * Callbacks this screen does not act on are left empty.
     */
    override fun onShowCollectUsage() {}

    override fun onNavigateToDeviceSafe() {}

    override fun onNavigateToNext() {}

    companion object {
        const val DIALOG_TAG = "DIALOG_MIGRATION"

        /**
         * The class's simple name, returned by getTag.
         */
        private val TAG: String = MigrationFragment::class.java.simpleName

        fun getTag():String{
            return TAG
        }
    }
}
