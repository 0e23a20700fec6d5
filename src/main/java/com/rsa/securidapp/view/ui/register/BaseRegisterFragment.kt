/*
 * Runs the account registration screen. The back camera streams frames to ML Kit, and the first
 * decoded value is sorted into one of four kinds: token link, migration link, passkey link or
 * invalid code. Each kind goes to import, migration, passkey or error handling. Typed registration
 * codes, PINs and server URLs reach the same import path, or go to the view model's
 * register-with-code and register-with-e-mail calls. The fragment is the listener for several
 * dialogs, so each dialog result ends in one of three places: a fresh scan, the focused form, or
 * navigation to token home or the welcome screen. qrScanned, ScanSession's active flag and the
 * form's expanded state together decide whether the camera accepts a new code and whether an error
 * resets the scan or keeps the typed input.
 */
package com.rsa.securidapp.view.ui.register

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.rsa.mfasecuridlib.MfaSecurID
import com.rsa.mfasecuridlib.authenticator.MfaAuthenticator
import com.rsa.securidapp.R
import com.rsa.securidapp.view.ui.base.BaseTokenHomeFragment
import common.ViewModelFactory
import dialog.ErrorDialog
import dialog.ErrorDialog.ErrorDialogListener
import hh.ScanSession
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import jh.MfaCloudRes
import jh.ResultState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import lh.ActivityUtils
import lh.AnalyticsTracker
import lh.DebugLogger
import lh.Logger
import lh.navigate
import oh.AccessDialog
import oh.AccessDialog.Listener as AccessCodeDialogListener
import oh.AccessDialog.Type as AccessCodeType
import oh.ChallengeSource.ChallengeSourceType
import oh.CloudErrorDialog
import oh.CloudErrorDialog.ErrorType as CloudErrorType
import oh.CloudErrorDialog.Listener as CloudErrorDialogListener
import oh.CloudTokenDialog
import oh.CloudTokenDialog.CloudTokenDialogListener
import oh.ErrorDialog as ErrorDialogModel
import oh.ImportViewModel
import oh.InfoDialogFragment
import oh.InputDialog
import oh.MigrationDialog
import oh.MigrationDialog.MigrationStatus
import org.jetbrains.annotations.VisibleForTesting
import pg.FragmentRegisterBinding
import vh.PasskeyFailureDialog
import vh.PasskeyFailureDialog.PasskeyFailureDialogListener
import xh.RegisterViewModel

/**
 * Every dialog listener implemented here sends its result to one of a few endpoints: resetToStart,
 * focusRegistrationCode, goToTokenHome or navigateAfterRegistration.
 */
open class BaseRegisterFragment : BaseTokenHomeFragment(),
        CloudTokenDialogListener,
        AccessCodeDialogListener,
        CloudErrorDialogListener,
        MigrationDialog.Listener,
        PasskeyFailureDialogListener,
        ErrorDialogListener {

        companion object {
            val TAG: String = BaseRegisterFragment::class.java.simpleName
            /**
             * Fragment-manager tag under which showMigrationDialog adds the migration dialog.
             */
            const val MIGRATION_DIALOG_TAG = "SHOW_MIGRATION_DIALOG"
        }

        /**
         * rebindCamera and scheduleBindCamera do nothing while this is null, and stopCamera then
         * only clears the loading flag. resetCameraBinding sets it back to null.
         */
        var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null
        /**
         * The single thread on which the QR analyzer receives frames. resetCameraBinding shuts it
         * down and clears it; onDestroy shuts it down but leaves the reference in place.
         */
        private var cameraExecutor: ExecutorService? = Executors.newSingleThreadExecutor()
        /**
         * bindCameraUseCases attaches this to the ImageAnalysis use case only when it is non-null.
         * With it null, the camera binds but no code is read.
         */
        var analyzer: QrCodeAnalyzer? = null
        /**
         * Kept so that onCloudDialogDismissed can dismiss the same instance that
         * showCloudTokenDialog created.
         */
        private var cloudTokenDialog: CloudTokenDialog? = null
        private var migrationDialog: MigrationDialog? = null
        /**
         * Kept so that showPasskeyFailureDialog can dismiss a still-visible earlier instance
         * before showing a new one.
         */
        private var passkeyDialog: PasskeyFailureDialog? = null

        /**
         * Either injected through setViewModel before onCreate or created in onCreate. The
         * overridden viewModel hands this same instance to the base class.
         */
        lateinit var registerViewModel: RegisterViewModel
        lateinit var binding: FragmentRegisterBinding

        override val viewModel: ImportViewModel get() = registerViewModel

        @get:VisibleForTesting
        val bindingCopy: FragmentRegisterBinding
            get() = binding

        /**
         * True only once binding has been assigned. Any member here that reads binding earlier
         * throws UninitializedPropertyAccessException.
         */
        val isRegisterReady: Boolean
            get() = ::binding.isInitialized

        /**
         * Gate for the analyzer. qrCodeRequest sets it on the first decoded code so later frames
         * are ignored; resetScanState and prepareForScan clear it so the next code is accepted.
         */
        var qrScanned = false

        /**
         * Pause in milliseconds between the passkey activity returning and the routing decision in
         * passkeyLauncher.
         */
        private val passkeyReturnDelayMs = 300L

        // After the passkey flow returns, wait briefly and then route depending on the registered authenticators
        private val passkeyLauncher: ActivityResultLauncher<Intent> =
            registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) {
                try {
                    // lifecycleScope cancels the delayed routing if the fragment is destroyed
                    // before passkeyReturnDelayMs has passed.
                    lifecycleScope.launch(Dispatchers.Main) {
                        delay(passkeyReturnDelayMs)
                        // The activity's result code is never read; the route depends only on the
                        // stored authenticators. For example, one registered authenticator opens
                        // token home, while none falls back to navigateAfterRegistration.
                        val authList =
                            MfaSecurID.getInstance(
                                context
                            ).authenticators
                        if (authList.isNotEmpty()) {
                            openTokenHome(registerViewModel.currentToken())
                        } else {
                            navigateAfterRegistration()
                        }
                    }
                } catch (e: Exception) {
                }
            }

        /**
         * Takes effect only when called before onCreate, because onCreate creates a model only
         * when none is set yet.
         */
        @VisibleForTesting
        fun setViewModel(model: RegisterViewModel) {
            registerViewModel = model
        }

        /**
         * Hides the keyboard and unbinds the camera; stopCamera also clears the view model's
         * loading flag.
         */
        override fun resetChallengeState() {
            ActivityUtils.hideKeyboard(this)
            stopCamera()
        }

        override fun onUntrustedCertificateAccepted(url: String) {
            // Retries the same URL with acceptUntrusted set. The PIN stays empty and the source
            // stays QR through importToken's defaults.
            importToken(url, acceptUntrusted = true)
        }

        override fun onDialogRetryOrCancel(retry: Boolean) {
            showInputOrReset()
        }

        override fun onDuplicatedTokenAction() {
            registerViewModel.resumeImport(requireContext())
        }

        override fun errorImportToken(navigateBack: Boolean) {
            // navigateBack always leaves the screen. Otherwise the scan restarts only when the
            // form is collapsed and handleTimeout() returns false, so an expanded form keeps its
            // typed input.
            if (navigateBack) {
                navigateAfterRegistration()
            } else if (!binding.formExpanded && !handleTimeout()) {
                resetToStart()
            }
        }

        override fun retryToken(url: String, accepted: Boolean) {
            // A true handleTimeout() ends the method. Otherwise an accepted retry re-imports the
            // URL with default PIN and flags, and a declined one restores the form or the scan as
            // showInputOrReset does.
            if (!handleTimeout()) {
                if (accepted) {
                    importToken(url)
                } else if (registerViewModel.hasFormInput() == true) {
                    focusRegistrationCode()
                } else {
                    resetToStart()
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A model injected earlier through setViewModel is kept rather than replaced.
        if (!::registerViewModel.isInitialized) {
            registerViewModel =
                ViewModelProvider(
                    this,
                    ViewModelFactory.create(RegisterViewModel())
                )[RegisterViewModel::class.java]
        }
        // attach runs on every creation, including for an injected model.
        registerViewModel.attach(requireContext())
    }

        /**
         * analyzer is cleared together with the executor. A later bindCameraUseCases therefore
         * skips the analyzer branch, which would otherwise dereference the now-null executor.
         */
        private fun resetCameraBinding() {
            cameraProviderFuture = null
            cameraExecutor?.shutdown()
            cameraExecutor = null
            analyzer = null
        }

        override fun onDestroy() {
            super.onDestroy()
            cameraExecutor?.shutdown()
        }

        override fun onDialogAction(type: InfoDialogFragment.DialogType, fragment: InfoDialogFragment) {
            // Only TIME_OUT is handled here, by dismissing and restoring the form or scan; every
            // other type goes to the base class.
            if (type == InfoDialogFragment.DialogType.TIME_OUT) {
                fragment.dismiss()
                showInputOrReset()
            } else {
                super.onDialogAction(type, fragment)
            }
        }

        /**
         * The branch order matters: an imported token wins over form input, and form input wins
         * over a scan reset. Example: with form input and visible=true, the PIN, URL and code
         * fields are all cleared; with visible=false, only the registration code is cleared.
         */
        override fun setProgressVisible(visible: Boolean) {
            ActivityUtils.hideKeyboard(this)
            when {
                registerViewModel.currentToken() != null -> goToTokenHome()
                registerViewModel.hasFormInput() == true -> {
                    focusRegistrationCode()
                    if (visible) {
                        binding.etAccessPin.text?.clear()
                        binding.etUrl.text?.clear()
                    }
                    binding.etRegistrationCode.text?.clear()
                }
                else -> resetToStart()
            }
        }

        fun cloudTokenErrorDialog(
            title: String = getString(R.string.error_occurred),
            message: String,
            type: CloudErrorType = CloudErrorType.CLOUD_TOKEN
        ) {
            // isCancelable=false means back presses and outside taps do not dismiss it. The type
            // passed here comes back through onDialogClosed and decides how much of the form is
            // cleared.
            val errorDialog = CloudErrorDialog.newInstance(this, type, title, message)
            errorDialog.isCancelable = false
            errorDialog.show(parentFragmentManager, CLOUD_ERROR_DIALOG_TAG)
        }

        private fun qrCodeRequest(data: String? = "") {
            // qrScanned is set and the camera unbound before the value is examined, so frames
            // still in flight cannot start a second import.
            logMessage("QR code data scanned.")
            qrScanned = true
            ScanSession.getInstance().isActive = false
            stopCamera()

            // The order of checks decides the route when a value could match more than one kind:
            // token URIs win over migration links, and migration links win over passkey links.
            when {
                // A barcode without a raw value ends here with the camera already stopped and
                // qrScanned still true.
                data == null -> return
                registerViewModel.isTokenUri(data) -> {
                    clearInputFields()
                    importToken(data, importType = ChallengeSourceType.QR)
                }
                registerViewModel.isMigrationUrl(data) -> {
                    // With EMM enabled, a migration link opens the migration dialog instead of
                    // resolving the link into the form fields.
                    if (baseViewModel.isEmmEnabled(requireContext())) {
                        showMigrationDialog()
                    } else {
                        fillFieldsFromUrl(data)
                    }
                }
                registerViewModel.isPasskeyUrl(data) -> {
                    DebugLogger.log("QR Scan - Passkey URL scanned")
                    AnalyticsTracker.trackEvent("EVENT_PASSKEY_URL_SCANNED")
                    // The passkey link opens only when the device supports passkeys and a provider
                    // is available. Unsupported devices get an error with a help link; devices
                    // without a provider get the passkey failure dialog.
                    if (ActivityUtils.isPasskeySupported(requireContext())) {
                        if (registerViewModel.hasPasskeyProvider()) {
                            // The passkey URL is opened with ACTION_VIEW through passkeyLauncher,
                            // so the routing in its callback runs when that activity returns.
                            passkeyLauncher.launch(
                                Intent(Intent.ACTION_VIEW).apply {
                                    this.data = Uri.parse(data)
                                }
                            )
                        } else {
                            showPasskeyFailureDialog()
                        }
                    } else {
                        genericLinkErrorDialog(
                            message = getString(R.string.passkey_not_supported),
                            linkText = getString(R.string.passkey_not_supported_hyperlink),
                            linkURL = getString(R.string.passkey_link)
                        )
                    }
                }
                else -> handleInvalidQr(data)
            }
        }

        fun handleInvalidQr(data: String) {
            // The raw value is logged at debug level and prepared as an import with an empty
            // server URL before the error is shown. The retry button reaches onPositiveAction
            // (reset the scan); cancel reaches onNegativeAction (leave the screen).
            registerViewModel.logDebug("QR code data: $data")
            registerViewModel.logWarning("QR code data: ")
            registerViewModel.prepareImport(data.trim(), serverUrl = "")
            ErrorDialogModel.newInstance(
                ErrorDialogModel.Builder(ErrorDialogModel.Type.INVALID_QR).apply {
                    setTitle(getString(R.string.error_occurred))
                    setMessage(getString(R.string.qr_code_failed))
                    setPositiveLabel(getString(R.string.retry_scan))
                    setNegativeLabel(getString(R.string.cancel))
                }
            ).show(parentFragmentManager, QR_ERROR_DIALOG_TAG)
        }

        /**
         * Default arguments are evaluated at call time, so a call without input reads the
         * registration code field then and needs binding initialized. Callers that omit importType
         * report the source as QR even for typed input.
         */
        fun importToken(
            input: String? = binding.etRegistrationCode.text.toString().trim(),
            pin: String = "",
            acceptUntrusted: Boolean = false,
            serverUrl: String? = "",
            importType: ChallengeSourceType = ChallengeSourceType.QR
        ) {
            // A null input does nothing, not even the progress indicator. Input and PIN are
            // trimmed before prepareImport, which always runs before completeImport.
            input?.let {
                showAuthProgress()
                registerViewModel.prepareImport(
                    input.trim(),
                    pin.trim(),
                    acceptUntrusted,
                    serverUrl
                )
                registerViewModel.completeImport(
                    requiredContext,
                    importType
                )
            }
        }

        fun focusRegistrationCode() {
            ActivityUtils.focusInput(binding.etRegistrationCode)
        }

        /**
         * Besides emptying the three fields, this drops focus from the code field and removes any
         * error text on its layout.
         */
        fun clearInputFields() {
            with(binding) {
                etRegistrationCode.clearFocus()
                etRegistrationCode.text?.clear()
                etAccessPin.text?.clear()
                tilRegistrationCode.error = null
                etUrl.text?.clear()
            }
        }

        /**
         * The camera is rebound only when the view model reports a pending registration; otherwise
         * only the scan state is reset.
         */
        fun resetToStart() {
            resetScanState()
            rebindCamera()
        }

        /**
         * Undoes expandForm: the form collapses back to WRAP_CONTENT, the passkey-pending flag
         * clears, and qrScanned is released so the next barcode is accepted.
         */
        fun resetScanState() {
            qrScanned = false
            ActivityUtils.hideKeyboard(this)
            binding.formExpanded = false
            registerViewModel.setPasskeyPending(false)
            binding.formContainer.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }

        // Imports the token described by the resolved (code, pin, url) triple or shows a generic error
        @Suppress("UNCHECKED_CAST")
        fun handleImportResult(result: ResultState<Triple<String, String, String>>) {
            when (result) {
                is ResultState.Success -> {
                    // The third element is read as nullable and passed as serverUrl, while
                    // acceptUntrusted is fixed to false. For example ("id1", "1234", url) imports
                    // id1 with PIN 1234 against url.
                    val (id, code, url) = result.data as Triple<String, String, String?>
                    importToken(id, code, false, url)
                }
                is ResultState.Error -> genericErrorDialog(message = getString(R.string.error_generic))
            }
        }

        /**
         * A null context does nothing. The callback only fills the form fields from the resolved
         * link; importing is left to a later registerWithCode or callToRegisterData.
         */
        private fun fillFieldsFromUrl(url: String) {
            context?.let { ctx ->
                if (ActivityUtils.isNetworkAvailable(ctx)) {
                    showAuthProgress()
                    registerViewModel.resolveAccessLink(ctx, url) { (id, code, serverUrl) ->
                        with(binding) {
                            etRegistrationCode.setText(id)
                            etAccessPin.setText(code)
                            etUrl.setText(serverUrl)
                        }
                    }
                } else {
                    cloudTokenErrorDialog(
                        title = getString(R.string.error_occurred),
                        message = getString(R.string.network_message)
                    )
                }
            }
        }

        fun handleCloudResult(mfaCloudRes: MfaCloudRes<ResultState<MfaAuthenticator>>) {
            // Progress dialogs are dismissed before either outcome is shown.
            dismissAuthProgressDialogs()
            if (mfaCloudRes.status == MfaCloudRes.SUCCESS) {
                // The EMM analytics event fires only when the arguments carry a non-empty EMM
                // e-mail.
                if (arguments?.getString(EMM_EMAIL_TAG, "")?.isNotEmpty() == true) {
                    addAnalytics("EVENT_EMM_REGISTRATION_COMPLETED")
                }
                showCloudTokenDialog(
                    getString(R.string.reg_success_title),
                    getString(R.string.dialog_authenticate_account_msg)
                )
            } else {
                handleCloudError(mfaCloudRes)
                Logger.d("Authenticator", "NUll Result")
            }
        }

        /**
         * Each status maps to a dialog whose type later drives onDialogClosed. A status matched by
         * no branch shows nothing.
         */
        fun handleCloudError(res: MfaCloudRes<ResultState<MfaAuthenticator>>) {
            when {
                res.status == MfaCloudRes.ALREADY_EXISTS_IN_ANOTHER_AUTH -> cloudTokenErrorDialog(
                    title = getString(R.string.error_occurred),
                    message = getString(R.string.already_exist_in_another_auth_msg)
                )
                res.status == MfaCloudRes.ALREADY_EXISTS -> cloudTokenErrorDialog(
                    title = getString(R.string.error_occurred),
                    message = getString(R.string.already_exist_auth_msg)
                )
                // Four different invalid statuses share one message and the CLOUD_TOKEN_INVALID
                // type. When closed, that type keeps the PIN and URL fields and clears only the
                // code.
                res.status == MfaCloudRes.INVALID_DATA || res.status == MfaCloudRes.INVALID_RESPONSE ||
                    res.status == MfaCloudRes.INVALID_FORMAT || res.status == MfaCloudRes.INVALID_PAYLOAD -> {
                    cloudTokenErrorDialog(
                        getString(R.string.error_occurred),
                        getString(R.string.cloud_token_invalid_data),
                        CloudErrorType.CLOUD_TOKEN_INVALID
                    )
                }
                // The message depends on whether the device has a network at the moment the error
                // is handled.
                res.status == MfaCloudRes.SERVER_NOT_REACHABLE -> when {
                    !ActivityUtils.isNetworkAvailable(requireContext()) -> cloudTokenErrorDialog(
                        getString(R.string.error_occurred),
                        getString(R.string.server_not_reachable_no_internet)
                    )
                    else -> cloudTokenErrorDialog(
                        getString(R.string.error_occurred),
                        getString(R.string.server_not_reachable)
                    )
                }
                res.status == MfaCloudRes.SERVICE_UNAVAILABLE -> cloudTokenErrorDialog(
                    title = getString(R.string.error_occurred),
                    message = getString(R.string.server_not_reachable)
                )
                res.status == MfaCloudRes.MAX_AUTH_CODE_ATTEMPTS -> cloudTokenErrorDialog(
                    title = getString(R.string.error_occurred),
                    message = getString(R.string.max_auth_code_error_msg)
                )
                res.status == MfaCloudRes.EXPIRED_QR -> cloudTokenErrorDialog(
                    title = getString(R.string.expired_qr_title),
                    message = getString(R.string.expired_qr_msg)
                )
                // TIMEOUT is the only type here besides CLOUD_TOKEN_INVALID that keeps PIN and URL
                // when the dialog closes. The other branches use the default CLOUD_TOKEN type,
                // which clears them through setProgressVisible(true).
                res.status == MfaCloudRes.CONNECTION_TIMEOUT -> {
                    cloudTokenErrorDialog(
                        getString(R.string.error_occurred),
                        getString(R.string.unable_to_connect),
                        CloudErrorType.TIMEOUT
                    )
                }
                res.status == MfaCloudRes.REGISTRATION_FAILED -> cloudTokenErrorDialog(
                    title = getString(R.string.unable_to_complete_registration),
                    message = getString(R.string.contact_your_help_desk)
                )
            }
        }

        fun openTokenHomeIfReady() {
            // Token home opens only when isDialogOpen(true) reports no open dialog, so a dialog on
            // screen holds navigation back.
            if (!isDialogOpen(true)) {
                openTokenHome(registerViewModel.currentToken())
            }
        }

        fun showInputOrReset() {
            // The same restore logic as retryToken's non-accepted path: a true handleTimeout()
            // stops here; otherwise typed input is refocused or the scan restarts.
            if (!handleTimeout()) {
                if (registerViewModel.hasFormInput() == true) {
                    focusRegistrationCode()
                } else {
                    resetToStart()
                }
            }
        }

        fun showCloudNetworkErrorDialog() {
            // Retry reaches onPositiveAction and re-runs registerWithCode with the current fields.
            // Cancel reaches onNegativeAction and refocuses or resets.
            ErrorDialogModel.newInstance(
                ErrorDialogModel.Builder(ErrorDialogModel.Type.CLOUD_TOKEN_NETWORK).apply {
                    setTitle(getString(R.string.error_occurred))
                    setMessage(getString(R.string.network_message))
                    setPositiveLabel(getString(R.string.retry))
                    setNegativeLabel(getString(R.string.cancel))
                }
            ).show(parentFragmentManager, NETWORK_DIALOG_TAG)
        }

        fun navigateAfterRegistration() {
            ActivityUtils.hideKeyboard(this)
            // The camera executor is shut down on every path, so the camera cannot analyze frames
            // again on this instance.
            resetCameraBinding()
            if (registerViewModel.currentToken() != null) {
                goToTokenHome()
            } else {
                // With no arguments nothing navigates. ADD_ACCOUNT_TAG decides between going up
                // and going to the welcome screen.
                arguments?.let {
                    if (it.getBoolean(ADD_ACCOUNT_TAG, false)) {
                        NavHostFragment.findNavController(this).navigateUp()
                    } else {
                        navigate(
                            NavHostFragment.findNavController(this),
                            R.id.action_navigation_register_to_navigation_welcome
                        )
                    }
                }
            }
        }

        fun goToTokenHome() {
            // currentToken() is read after clearState(), so the id passed is whatever the model
            // still reports after clearing.
            registerViewModel.clearState()
            openTokenHome(registerViewModel.currentToken())
        }

        private fun openTokenHome(tokenId: String?) {
            navigate(
                NavHostFragment.findNavController(this),
                R.id.navigation_token_home,
                Bundle().apply {
                    putString(BUN_TOKEN_IMPORT_TAG, tokenId)
                },
                buildNavOptions()
            )
        }

        override fun onRegisterSuccessAction(tokenId: String?) {
            // Unlike goToTokenHome, the id from the caller is stored first and passed directly in
            // the navigation bundle, independent of clearState.
            registerViewModel.setImportedToken(tokenId)
            resetCameraBinding()
            registerViewModel.clearState()
            navigate(
                NavHostFragment.findNavController(this),
                R.id.navigation_token_home,
                Bundle().apply {
                    putString(BUN_TOKEN_IMPORT_TAG, tokenId)
                },
                buildNavOptions()
            )
        }

        /**
         * Pops back to the mobile_navigation graph without removing it, so registration screens do
         * not remain under token home. setRestoreState restores any previously saved state of the
         * destination.
         */
        fun buildNavOptions(): NavOptions {
            return NavOptions.Builder()
                .setPopUpTo(R.id.mobile_navigation, false)
                .setRestoreState(true)
                .build()
        }

        override fun onDialogClosed(type: CloudErrorType) {
            // CLOUD_TOKEN clears the PIN, URL and code fields through setProgressVisible(true).
            // The invalid, timeout and network types clear only the code. Other types and a true
            // handleTimeout() leave everything unchanged.
            if (!handleTimeout()) {
                when (type) {
                    CloudErrorType.CLOUD_TOKEN_INVALID,
                    CloudErrorType.TIMEOUT,
                    CloudErrorType.NETWORK -> setProgressVisible(false)
                    CloudErrorType.CLOUD_TOKEN -> setProgressVisible(true)
                    else -> {}
                }
            }
        }

        fun showMigrationDialog() {
            // No close button and no cancel by back press. The dialog can only finish through its
            // own choices, which arrive in onMigrationResult.
            val params = MigrationDialog.Options()
            params.showCloseButton = false
            params.showSkip = true
            migrationDialog = MigrationDialog.newInstance(
                params,
                this
            )
            migrationDialog?.isCancelable = false
            migrationDialog?.show(parentFragmentManager, MIGRATION_DIALOG_TAG)
        }

        fun showCloudTokenDialog(title: String, message: String) {
            // The tag check prevents a second copy while one is already in the fragment manager.
            // Dismissing the dialog reaches onCloudDialogDismissed.
            if (parentFragmentManager.findFragmentByTag(CLOUD_TOKEN_DIALOG_TAG) == null) {
                cloudTokenDialog = CloudTokenDialog.newInstance(title, message)
                cloudTokenDialog?.let {
                    it.isCancelable = false
                    it.setListener(this)
                    it.show(parentFragmentManager, CLOUD_TOKEN_DIALOG_TAG)
                }
            }
        }

        fun expandForm() {
            // Layout, expanded flag and passkey-pending flag change only on the first call, while
            // the form is not yet MATCH_PARENT; the camera stops on every call.
            if (binding.formContainer.layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                binding.formContainer.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                binding.formExpanded = true
                registerViewModel.setPasskeyPending(true)
            }
            stopCamera()
        }

        override fun onMigrationResult(status: MigrationStatus) {
            when (status) {
                MigrationStatus.MIGRATION_SUCCESS -> {
                    // Success opens token home with the migration flag set in the bundle. Cancel
                    // clears the form and restarts the scan, failure only clears the form, and
                    // continue-to-add only restarts the scan.
                    val tokenImportBundle = Bundle()
                    tokenImportBundle.putBoolean(
                        "isMigrationDoneOrQRCodeLogin",
                        true
                    )
                    navigate(
                        NavHostFragment.findNavController(this),
                        R.id.action_navigation_register_to_navigation_token_home,
                        tokenImportBundle
                    )
                }
                MigrationStatus.MIGRATION_CANCEL -> {
                    clearInputFields()
                    resetToStart()
                }
                MigrationStatus.MIGRATION_FAILURE -> clearInputFields()
                MigrationStatus.MIGRATION_CONTINUE_TO_ADD_CREDENTIAL -> resetToStart()
                else -> {}
            }
        }

        fun showPasskeyFailureDialog() {
            // A previous instance is dismissed only when it is both added and showing, before
            // being replaced by the new one.
            if (passkeyDialog?.dialog?.isShowing == true && passkeyDialog?.isAdded == true) {
                passkeyDialog?.dismiss()
            }
            passkeyDialog = PasskeyFailureDialog.newInstance(getString(R.string.no_pre_enablement_desc))
            passkeyDialog?.listener = this
            passkeyDialog?.isCancelable = false
            passkeyDialog?.show(
                parentFragmentManager,
                "open_passkey_failure_dialog"
            )
        }

        /**
         * Challenge responses are ignored on this screen.
         */
        override fun respondAuthChallenge(approve: Boolean) {}

    override fun onPositiveAction(type: ErrorDialogModel.Type, data: Any) {
            when (type) {
                ErrorDialogModel.Type.INVALID_QR -> {
                    // Retry scan restarts only when handleTimeout() returns false; the network
                    // retry resubmits the form.
                    if (!handleTimeout()) resetToStart()
                }
                ErrorDialogModel.Type.CLOUD_TOKEN_NETWORK -> registerWithCode()
                else -> super.onPositiveAction(type, data)
            }
        }

        override fun onPasskeyFailureDismissed() {
            // Same routing as passkeyLauncher, but without the delay: any stored authenticator
            // opens token home.
            val authenticators = MfaSecurID.getInstance(context).authenticators
            if (authenticators.isNotEmpty()) {
                openTokenHome(registerViewModel.currentToken())
            } else {
                navigateAfterRegistration()
            }
        }

        override fun onCloseRequested() {
            // Leaves the screen by popping the navigation back stack; any exception from the
            // navigation controller is swallowed.
            try {
                NavHostFragment.findNavController(this).popBackStack()
            } catch (e: Exception) {
            }
        }

        override fun onNegativeAction(type: ErrorDialogModel.Type) {
            when (type) {
                // Cancelling an invalid-QR error leaves registration. Cancelling a network error
                // keeps typed input focused, or restarts the scan when there is none.
                ErrorDialogModel.Type.INVALID_QR -> navigateAfterRegistration()
                ErrorDialogModel.Type.CLOUD_TOKEN_NETWORK -> {
                    if (registerViewModel.hasFormInput() == true) {
                        focusRegistrationCode()
                    } else {
                        resetToStart()
                    }
                }
                else -> super.onNegativeAction(type)
            }
        }

        override fun onDialogCancelled(tag: AccessCodeType) {
            when (tag) {
                AccessCodeType.PIN -> logMessage("Password dialog is cancelled.")
                AccessCodeType.ACTIVATION -> logMessage("Activation Code dialog cancelled")
                else -> {}
            }
            // Without a registered token the user stays on registration.
            if (registerViewModel.currentToken() != null) {
                goToTokenHome()
            }
            // This check runs even after goToTokenHome, so with a token and a collapsed form both
            // navigation and a camera reset happen.
            if (!binding.formExpanded) {
                resetToStart()
            }
        }

        override fun onCloudDialogDismissed() {
            // The stored dialog is dismissed before navigating, which clears view model state
            // through goToTokenHome.
            cloudTokenDialog?.dismiss()
            goToTokenHome()
        }

        override fun showPasswordInputDialog(accessPin: InputDialog.Builder, url: String) {
            // The URL stored in the builder comes back as the url argument of onDialogSubmit.
            accessPin.url = url
            accessPin.type = AccessCodeType.PIN
            val pinDialog = AccessDialog.newInstance(accessPin)
            pinDialog.setListener(this)
            pinDialog.show(parentFragmentManager, PIN_DIALOG_TAG)
        }

        override fun showInputDialog(input: InputDialog.Builder, url: String) {
            // Same pattern as the PIN dialog, but typed ACTIVATION so onDialogSubmit builds an
            // activation URL from the entered code.
            input.type = AccessCodeType.ACTIVATION
            input.url = url
            val activationCodeDialog = AccessDialog.newInstance(input)
            activationCodeDialog.setListener(this)
            activationCodeDialog.show(parentFragmentManager, ACCESS_DIALOG_TAG)
        }

        override fun onDialogSubmit(tag: AccessCodeType, url: String, pin: String) {
            when (tag) {
                // A PIN is imported against the dialog's URL as is. An activation code is first
                // merged into a new URL by buildActivationUrl and imported with an empty PIN.
                AccessCodeType.PIN -> {
                    importToken(url, pin)
                    logMessage("Password is submitted from password dialog. ")
                }
                AccessCodeType.ACTIVATION -> {
                    importToken(registerViewModel.buildActivationUrl(url, pin))
                    logMessage("Activation Code submitted from activation code dialog")
                }
                else -> {}
            }
        }

        fun registerWithCode() {
            // A null context does nothing. Without a network, a NETWORK-type error is shown, whose
            // close keeps the PIN and URL fields.
            context?.let {
                val isNetworkAvailable = ActivityUtils.isNetworkAvailable(it)
                if (isNetworkAvailable) {
                    showAuthProgress()
                    registerViewModel.registerWithCode(
                        requireContext(),
                        binding.etRegistrationCode.text.toString().trim(),
                        binding.etAccessPin.text.toString().trim(),
                        binding.etUrl.text.toString().lowercase(Locale.ROOT).trim()
                    )
                } else {
                    cloudTokenErrorDialog(
                        title = getString(R.string.error_occurred),
                        message = getString(R.string.network_message),
                        type = CloudErrorType.NETWORK
                    )
                }
            }
        }

        /** The typed code: a token link is imported, a registration code registers the account. */
        fun callToRegisterData(source: ChallengeSourceType) {
            val code = binding.etRegistrationCode.text.toString().trim()
            if (registerViewModel.isTokenUri(code)) importToken(code, importType = source) else registerWithCode()
        }

        /** Registers with the form's e-mail address and account name at the typed URL. */
        fun registerWithEmail() {
            showAuthProgress()
            // Of the form fields, only the URL is passed, lowercased with Locale.ROOT and trimmed
            // as in registerWithCode.
            registerViewModel.registerWithEmail(requireContext(), binding.etUrl.text.toString().lowercase(Locale.ROOT).trim())
        }

        /** The next code the camera reads is taken. */
        fun prepareForScan() {
            // Undoes what qrCodeRequest sets: the gate reopens and the scan session becomes active
            // again.
            qrScanned = false
            ScanSession.getInstance().isActive = true
        }

        override fun onLinkClicked(link: String) {
            ActivityUtils.openUrl(requireActivity(), link)
        }

        fun genericLinkErrorDialog(
            title: String = "",
            message: String,
            linkText: String,
            linkURL: String
        ) {
            try {
                // The link text is found case-insensitively. Example: message "See Help for
                // details" with link text "help" gives start 4 and end 8. If the link text is
                // absent, start is -1 and the range is invalid, which ends in the catch with no
                // dialog shown.
                val lowerMessage = message.lowercase(Locale.getDefault())
                val lowerLinkText = linkText.lowercase(Locale.getDefault())
                val start = lowerMessage.indexOf(lowerLinkText)
                val end = lowerLinkText.length + start
                val spanText = SpannableString(message)
                spanText.setSpan(linkClickListener(linkURL), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The tag check keeps a second copy from stacking. ErrorDialog.create gets the
                // plain text plus the start, end and link URL.
                if (parentFragmentManager.findFragmentByTag(ERROR_DIALOG_TAG) == null) {
                    val errorDialog = ErrorDialog.create(this, title, spanText.toString(), start, end, linkURL)
                    errorDialog.isCancelable = false
                    errorDialog.show(parentFragmentManager, ERROR_DIALOG_TAG)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * The span opens the URL in the hosting activity and is drawn in teal without an
         * underline.
         */
        private fun linkClickListener(url: String = ""): ClickableSpan {
            return object : ClickableSpan() {
                override fun onClick(view: View) {
                    ActivityUtils.openUrl(requireActivity(), url)
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = requireContext().getColor(R.color.teal_200)
                    ds.isUnderlineText = false
                }
            }
        }

        fun rebindCamera() {
            // The provider future's get() blocks until the provider is ready. Nothing happens
            // without a pending registration or while the future is null.
            if (registerViewModel.hasPendingRegistration()) {
                cameraProviderFuture?.get()?.let {
                    it.unbindAll()
                    bindCameraUseCases(it)
                }
            }
        }

        fun stopCamera() {
            // The loading flag clears even when there is no provider to unbind.
            registerViewModel.setLoading(false)
            cameraProviderFuture?.get()?.unbindAll()
        }

        @SuppressLint("UnsafeExperimentalUsageError")
        fun bindCameraUseCases(cameraProvider: ProcessCameraProvider?) {
            try {
                // The loading flag is raised before binding; stopCamera is the method that clears
                // it.
                registerViewModel.setLoading(true)
                val cameraSelector: CameraSelector =
                    CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK)
                        .build()

                // KEEP_ONLY_LATEST discards frames that arrive while the analyzer is busy, so only
                // the newest frame is scanned.
                val imageAnalysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()

                // The analyzer runs on cameraExecutor, not the main thread.
                analyzer?.let { imageAnalysis.setAnalyzer(cameraExecutor!!, it) }

                // Everything is unbound first, because a use case can be bound to only one
                // lifecycle at a time.
                cameraProvider?.unbindAll()
                val preview =
                    Preview.Builder().build()
                preview.setSurfaceProvider(binding.previewView.surfaceProvider)
                // Binding to the fragment's lifecycle lets CameraX stop and start the camera with
                // it.
                cameraProvider?.bindToLifecycle(
                    this,
                    cameraSelector, imageAnalysis, preview
                )
            } catch (illegalArgumentException: IllegalArgumentException) {
                illegalArgumentException.printStackTrace()
            }
        }

        fun scheduleBindCamera() {
            // The listener runs on the main executor after the future completes, so the get()
            // inside does not block. A null future registers nothing.
            cameraProviderFuture?.addListener(
                Runnable {
                    bindCameraUseCases(cameraProviderFuture?.get())
                },
                requireContext().let {
                    ContextCompat.getMainExecutor(
                        it
                    )
                }
            )
        }

        /**
         * An inner class, so it reads the fragment's qrScanned gate and calls qrCodeRequest
         * directly.
         */
        inner class QrCodeAnalyzer : ImageAnalysis.Analyzer {

            override fun analyze(imageProxy: ImageProxy) {
                scanImage(imageProxy)
            }

            // Only the first detected barcode is handled, and only while no QR code has been taken yet
            fun handleBarcodes(list: List<Barcode>) {
                val iterator = list.iterator()
                // Only the first barcode counts. For example, two codes in one frame lead to one
                // qrCodeRequest with the first value, and an empty list does nothing.
                if (iterator.hasNext()) {
                    val barcode = iterator.next()
                    if (!qrScanned) {
                        qrCodeRequest(barcode.rawValue)
                    }
                }
            }

            @SuppressLint("UnsafeExperimentalUsageError", "UnsafeOptInUsageError")
            fun scanImage(imageProxy: ImageProxy) {
                // A proxy without a media image is not scanned.
                val image = imageProxy.image
                if (image != null) {
                    val inputImage = InputImage.fromMediaImage(image, imageProxy.imageInfo.rotationDegrees)
                    // The result Task delivers its listeners on the main thread, so handleBarcodes
                    // and qrCodeRequest touch views there.
                    val scanner = BarcodeScanning.getClient()
                    scanner.process(inputImage)
                        .addOnCompleteListener {
                            // Whatever the outcome, the frame is closed so CameraX can deliver the
                            // next one.
                            image.close()
                            imageProxy.close()
                        }
                        .addOnFailureListener {
                            Logger.d("CameraXApp3", "scanner task failed. Error:$it")
                        }
                        .addOnSuccessListener {
                            // On success, the proxy is closed before routing, so the next frame is
                            // not held up by qrCodeRequest.
                            imageProxy.close()
                            handleBarcodes(it)
                        }
                }
            }
        }
}
