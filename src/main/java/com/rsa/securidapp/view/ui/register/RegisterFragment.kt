/*
 * Runs the add-account screen, where the user can type a registration code, or an email and
 * account name, or scan a QR code with the camera. Most edits to the three fields push their
 * trimmed values into registerViewModel through submitRegistration. The camera icon leads to
 * startCameraScan, which either starts the camera or shows a rationale dialog; that dialog's
 * action launches the system permission request, and a denial with no rationale left opens a
 * dialog that can jump to app settings. Camera visibility and scan state are saved into
 * registerViewModel in onSaveInstanceState and read back in onViewStateRestored. The viewmodel's
 * one-shot LiveData results are observed and then reset to null, so they are not handled twice.
 */
package com.rsa.securidapp.view.ui.register

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.rsa.securidapp.R
import hh.ScanSession
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import lh.AccountNameValidator
import lh.ActivityUtils
import lh.PermissionChecker
import lh.navigateSafely
import lh.setTitleDescription
import oh.ChallengeSource.ChallengeSourceType
import oh.DialogType
import oh.OpenSettingsDialog
import oh.OpenSettingsDialog.OpenSettingsDialogConfig
import oh.OpenSettingsDialog.OpenSettingsDialogListener
import pg.FragmentRegisterBinding
import xh.ScanState

class RegisterFragment : BaseRegisterFragment(),
    OpenSettingsDialogListener {

    /**
     * Keeps the last settings dialog so that showOpenSettingsDialog can dismiss one that is still
     * on screen before it shows a new one.
     */
    var appSettingsDialog : OpenSettingsDialog? = null


    /**
     * Delay in milliseconds that showRegCodeKeyboard waits before it focuses the field and opens
     * the soft keyboard.
     */
    private val keyboardDelayMs = 150L

    /**
     * Granted clears the denied flag in ScanSession and schedules camera binding. A denial when no
     * rationale can be shown records the denial and offers the settings dialog. A denial while a
     * rationale can still be shown does nothing.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                    addAnalytics("EVENT_CAMERA_PERMISSION_ALLOW", TAG)
                    ScanSession.getInstance().setCameraPermissionDenied(false)
                scheduleBindCamera()
            } else if (!ActivityUtils.shouldShowRationale(activity)) {
                    addAnalytics("EVENT_CAMERA_PERMISSION_DENY", TAG)
                logMessage("Camera permission denied.")
                ScanSession.getInstance().setCameraPermissionDenied(true)
                showOpenSettingsDialog()
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null bundle means a first creation, so the screen is logged once and not again after
        // recreation.
        if (savedInstanceState == null) logMessage("Add screen")
        observeRegisterViewModel()
        setupAddScreen()
        preventScreenCapture(this, true)
        prefillEmmData()
    }

    /**
     * Acts only when restoring from a bundle, using the values that onSaveInstanceState copied
     * into registerViewModel. A null visibility or denial flag skips that step. A visible camera
     * re-expands the form and reapplies the saved scan state. A hidden camera resets to the start
     * if permission was denied, and otherwise stops the camera.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            registerViewModel.isCameraVisible?.let { visible ->
                if (visible) {
                    expandForm()
                    registerViewModel.scanState?.let { state ->
                        binding.scanState = state
                    }
                } else {
                    registerViewModel.isCameraPermissionDenied?.let { denied ->
                        if (denied) resetToStart() else stopCamera()
                    }
                }
            }
        }
        super.onViewStateRestored(savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Creates the analyzer and the camera provider future once for each fragment instance.
        // requireContext is valid here because onCreate runs after onAttach.
        analyzer = QrCodeAnalyzer()
        cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentRegisterBinding.inflate(inflater, container, false)
        // Setting the lifecycle owner lets LiveData bound in the layout update the views.
        binding.lifecycleOwner = this
        return binding.root
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Routes the back button to navigateAfterRegistration instead of the default pop. Because
        // the callback is registered with this fragment as owner, it is removed when the
        // fragment's lifecycle ends.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                navigateAfterRegistration()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    private fun setupAddScreen() {
        addAnalytics("PAGE_ADD", TAG)
        binding.setScanState(ScanState())
        binding.toolbarRegistration.tvToolbarTitle.text = getString(R.string.add)
        setTitleDescription(binding.toolbarRegistration.tvToolbarTitle)
        setupTextWatchers()
        focusRegCodeIfNeeded()
    }

    private fun focusRegCodeIfNeeded() {
        // Missing arguments or a missing key count as false, so the keyboard opens only when the
        // screen was opened from token home.
        if (arguments?.getBoolean(ADD_ACCOUNT_FROM_TOKEN_HOME_TAG) == true) {
            expandForm()
            showRegCodeKeyboard(binding.etRegistrationCode)
        }
    }

    // Opens the camera when it is available and permitted, otherwise asks for the permission.
    private fun startCameraScan() {
        // With no camera, only the scan state is reset and no permission is requested.
        if (registerViewModel.isCameraAvailable) {
            if (PermissionChecker.hasCameraPermission(requireContext())) {
                resetToStart()
            } else {
                resetScanState()
                showCameraPermissionRationale()
            }
        } else {
            resetScanState()
        }
    }

    private fun prefillEmmData() {
        // A missing key yields the empty default, but null arguments make both values null, and
        // the next line returns early.
        val (email, accountName) = with(registerViewModel) {
            listOf(
                arguments?.getString(EMM_EMAIL_TAG, ""),
                arguments?.getString(EMM_TENANT_TAG, "")
            )
        }
        if (email == null || accountName == null) return
        val nonNullList = listOf(email, accountName).filterNotNull()
        val (lockedEmail, lockedAccountName) = nonNullList
        if (lockedEmail.isNotEmpty() && lockedAccountName.isNotEmpty()) {
            expandForm()
            binding.setAddAccountFromEmm(true)
            binding.scanState?.lockEmail(true)
            binding.scanState?.lockAccountName(true)
            binding.emailAddress.setText(lockedEmail)
            binding.accountName.setText(lockedAccountName)
            ActivityUtils.showSoftKey(binding.etRegistrationCode)
        } else if (registerViewModel.isCameraPermissionDenied == true) {
            showCameraPermissionRationale()
        }
    }

    private fun observeRegisterViewModel() {
        // Camera availability is stored before the observers are attached, because startCameraScan
        // and showCameraPermissionRationale read it.
        registerViewModel.isCameraAvailable = PermissionChecker.isCameraAvailable(requireActivity())

        registerViewModel.tokenImportDataState.observe(viewLifecycleOwner) { tokenImportDataState ->
            tokenImportDataState?.let {
                    handleMfaTokenResult(it)
                    // Unlike the observers below, this one does not reset its LiveData; it moves
                    // on to starting the import.
                    registerViewModel.startImport()
            }
        }

        registerViewModel.registerResultData.observe(viewLifecycleOwner) { result ->
            result?.let {
                binding.scanState = it
                // Resetting to null after handling keeps a later re-observe from replaying the
                // same result.
                registerViewModel.registerResultData.value = null
            }
        }

        registerViewModel.errorResult.observe(viewLifecycleOwner) { result ->
            result?.let {
                handleCloudResult(it)
                registerViewModel.errorResult.value = null
            }
        }

        registerViewModel.importSessionData.observe(viewLifecycleOwner) { result ->
            result?.let {
                handleImportResult(it)
                registerViewModel.importSessionData.value = null
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupTextWatchers() {
        binding.etRegistrationCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Short input (under 4 characters) and valid codes are just forwarded. Longer
                // input that is neither a valid code nor a valid registration code, with the
                // feature enabled, clears the field and shows the migration dialog. Clearing fires
                // this watcher again with empty text, which takes the first branch and submits an
                // empty code.
                val cleanCode = s.toString().trimStart().trim()

                when {
                    cleanCode.length < 4 -> {
                        submitRegistration()
                    }
                    registerViewModel.isValidCode(s) -> {
                        submitRegistration()
                    }
                    !registerViewModel.isValidCode(s) -> {
                        val internalLength = s.toString().trimStart().trimEnd().length

                        if (internalLength > 3 &&
                            !registerViewModel.isValidRegistrationCode(s.toString()) &&
                            baseViewModel.isFeatureEnabled(requireContext())
                        ) {
                            binding.etRegistrationCode.text?.clear()
                            showMigrationDialog()
                        } else {
                            submitRegistration()
                        }
                    }
                }
            }
        })
        binding.emailAddress.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(
                charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                submitRegistration()
            }
        })

        binding.accountName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(
                charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                submitRegistration()
            }
        })

        // Nothing happens when the fragment has no arguments. From token home, the flag is set in
        // ScanSession and scanning moves to the QR challenge screen; otherwise the scan starts on
        // this screen.
        binding.toolbarRegistration.ivAdd.setOnClickListener {
            addAnalytics("EVENT_CAMERA_ICON", TAG)
            arguments?.let { args ->
                if (args.getBoolean(ADD_ACCOUNT_FROM_TOKEN_HOME_TAG)) {
                    ScanSession.getInstance().setAddFromTokenHome(true)
                    prepareForScan()
                    findNavController().navigateSafely(
                        R.id.action_navigation_register_to_navigation_qr_challenge
                    )
                } else {
                    prepareForScan()
                    startCameraScan()
                }
            }
        }

        binding.etRegistrationCode.setOnClickListener {
            expandForm()
        }
        // Expand the form when the code field is tapped, without consuming the touch.
        binding.etRegistrationCode.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                expandForm()
            }
            // Returning false leaves the touch unconsumed, so the EditText still handles focus,
            // the cursor and the click listener above.
            false
        }
        binding.toolbarRegistration.menuIconCloseLeft.setOnClickListener {
            addAnalytics("EVENT_ADD_SCREEN_BACK_BUTTON", TAG)
            navigateAfterRegistration()
        }
        binding.btnContinue.setOnClickListener {
            submit()
        }
    }

    private fun submitRegistration() {
        // The account name is lowercased as well as trimmed, so " Corp " is stored as "corp".
        registerViewModel.setSubmissionData(
            binding.etRegistrationCode.text.toString().trimStart().trim(),
            binding.emailAddress.text.toString().trim(),
            binding.accountName.text.toString().lowercase().trim()
            )
    }
    private fun showRegCodeKeyboard(field: EditText) {
        // lifecycleScope cancels the delayed focus if the fragment is destroyed during the wait.
        lifecycleScope.launch {
            delay(keyboardDelayMs)
            field.requestFocus()
            ActivityUtils.showSoftKey(field)
        }
    }

    private fun submit() {
        ActivityUtils.hideKeyboard(this)
        // A valid registration code takes priority over the email field. The email text is checked
        // with AccountNameValidator, and its error is shown on the etLayoutCodeSkd layout, whose
        // hint is the email prompt.
        if (registerViewModel.isValidCode(binding.etRegistrationCode.editableText)) {
            callToRegisterData(source = ChallengeSourceType.MANUAL)
            setEmailError()
        } else if(AccountNameValidator.isValidAccountName(
                binding.emailAddress.text.toString().trim())
            ) {
            stopCamera()
            registerWithEmail()
            setEmailError()
        }  else {
            setEmailError(getString(R.string.enter_valid_account_name))
            logMessage("Invalid email ID")

            addAnalytics("EVENT_CAS_REG_INVALID_EMAIL_FORMAT", TAG)
        }
    }

    private fun setEmailError(error: String = ""){
        // The empty default clears any shown error.
        binding.etLayoutCodeSkd.error = error
    }

    override fun onOpenSettings() {
        // Opens the system app-details page for this package, where the user can grant camera
        // permission by hand.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", requireContext().packageName, null)
        }
        startActivity(intent)
    }

    override fun onSettingsDialogDismissed() {}

    private fun showOpenSettingsDialog() {
        // The old dialog is dismissed only when it is both showing and added; a null dialog reads
        // as false.
        if(appSettingsDialog?.dialog?.isShowing?:false
                && appSettingsDialog?.isAdded?:false) appSettingsDialog?.dismiss()
        val dialogConfig = OpenSettingsDialogConfig()
        dialogConfig.title = getString(R.string.open_app_setting_screen_title)
        dialogConfig.errorMessage = getString(R.string.open_app_setting_screen_msg)
        dialogConfig.positiveButtonString =
            getString(R.string.open_app_setting_screen_positive_button)
        dialogConfig.negativeButtonString = getString(R.string.cancel)
        // If getInstance returns null, nothing is shown and the field becomes null. Because the
        // dialog cannot be cancelled, the user has to pick one of its buttons.
        appSettingsDialog = OpenSettingsDialog.getInstance(dialogConfig)?.apply {
            setCancelable(false)
            setDialogListener(this@RegisterFragment)
            show(this@RegisterFragment.parentFragmentManager, "open_app_setting_dilaog")
        }
    }

    private fun requestCameraPermission() {
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }

    override fun onErrorDialogAction(type: DialogType.DialogKind) {
        // The rationale dialog shown by showCameraPermissionRationale reports its action here,
        // which turns it into the system permission request.
        if (type == DialogType.DialogKind.CAMERA_PERMISSION) {
            requestCameraPermission()
        } else {
            super.onErrorDialogAction(type)
        }
    }

    private fun showCameraPermissionRationale() {
        // A null isCameraVisible also returns early, so the rationale is offered only when the
        // camera is known to be hidden.
        if (!registerViewModel.isCameraAvailable || registerViewModel.isCameraVisible != false) {
            logMessage("Camera not found")
            return
        }

        val context = context
        // With permission already held, this takes the same path as a grant from the launcher and
        // skips the dialog.
        if (context == null || !PermissionChecker.hasCameraPermission(context)) {
            showSuccessDialogWithDefaults(
                DialogType.DialogKind.CAMERA_PERMISSION,
                getString(R.string.camera_access_required_title),
                getString(R.string.camera_access_required_message)
            )
        } else {
            addAnalytics("EVENT_CAMERA_PERMISSION_ALLOW", TAG)
            ScanSession.getInstance().setCameraPermissionDenied(false)
            scheduleBindCamera()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Values are copied only when isRegisterReady; otherwise whatever registerViewModel held
        // before stays and is used on restore.
        if (isRegisterReady) {
            registerViewModel.isCameraVisible = binding.isCameraVisible
            registerViewModel.scanState = binding.scanState
        }
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        super.onPause()
        ActivityUtils.hideKeyboard(this)
    }

    override fun onResume() {
        super.onResume()
        // Hints are set again on each resume; with no activity they become null.
        binding.etLayoutAlternate.hint = activity?.getString(R.string.enter_registration_code_or)
        binding.etLayoutCodeSkd.hint = activity?.getString(R.string.enter_email_address)
        binding.etLayoutEmailId.hint = activity?.getString(R.string.enter_account_name)
        // If the camera is hidden and permission is now held while ScanSession still records a
        // denial, the screen resets to the start, for example after the user grants access on the
        // settings page and comes back.
        if (registerViewModel.isCameraVisible == false
            && PermissionChecker.hasCameraPermission(requireContext())) {
            if (ScanSession.getInstance().isPermissionDenied) {
                resetToStart()
            }
        }
    }
}
