/*
 * Shows the welcome screen with get-started, help and more actions, and handles FIDO requests,
 * migration results and biometric dialog callbacks for the current screen. The FIDO request,
 * reset, dismissal, token and not-enrolled callbacks are posted to the UI thread with
 * runOnUiThread, and each posted block checks isAdded before touching dialogs. While the fragment
 * is resumed or unhidden it registers itself with FidoLifecycleManager as the active screen, and
 * it clears that on pause or hide. All dialogs are children in childFragmentManager, found again
 * by tag. Before a FIDO dialog is shown under "fido_register_dialog", any earlier one with that
 * tag is dismissed.
 */
package com.rsa.securidapp.view.ui.welcome

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.VisibleForTesting
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import base.BaseFragment
import com.rsa.mfasecuridlib.authenticator.fido.FidoMetadata
import com.rsa.mfasecuridlib.authenticator.fido.request.CTAP20GetAssertionRequest
import com.rsa.mfasecuridlib.authenticator.fido.request.CTAP20MakeCredentialRequest
import com.rsa.mfasecuridlib.authenticator.fido.request.CTAP20Request
import com.rsa.securidapp.R
import com.rsa.securidapp.view.ui.fidoNotification.FIDOAuthDialogFragment
import oh.InfoDialogFragment as BiometricDialogFragment
import oh.InfoDialogFragment.DialogType as BiometricDialogType
import oh.MigrationDialog as MigrationDialogFragment
import oh.MigrationDialog.MigrationStatus
import oh.ConfirmDialogFragment as ResetFidoDialogFragment
import common.ViewModelFactory
import databinding.FragmentWelcomeBinding
import dialogs.DisabledDialogFragment
import ug.FidoBiometricHandler as BiometricHandler
import ug.FidoRequestListener as FidoCallbacks
import ug.ResetCallback as FidoResetCallback
import qg.ActiveScreenTracker as FidoLifecycleManager
import ah.getFidoMetadata
import lh.ActivityUtils
import lh.DebugLogger
import lh.navigate
import viewmodel.WelcomeViewModel

class WelcomeFragment : BaseFragment(), MigrationDialogFragment.Listener,
    BiometricDialogFragment.Listener, FidoCallbacks, FIDOAuthDialogFragment.Listener {

    companion object {
        val TAG: String = WelcomeFragment::class.java.simpleName
        const val MIGRATION_DIALOG_TAG = "SHOW_MIGRATION_DIALOG_WELCOME_SCREEN"
        const val RESET_FIDO_DIALOG_TAG = "reset_fido_authenticator_dialog"
    }

    lateinit var welcomeViewModel: WelcomeViewModel
    var binding: FragmentWelcomeBinding? = null
    /**
     * Kept after showMigrationDialog; the dialog reports back through onMigrationResult.
     */
    private var migrationDialog: MigrationDialogFragment? = null
    /**
     * Assigned each time a reset is requested; its listener forwards the choice to the
     * FidoResetCallback of that request.
     */
    private var resetFidoDialog: ResetFidoDialogFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // If inflation throws, the stack trace is printed and binding keeps its earlier value
        // (null on first creation). The binding?. calls below then do nothing.
        try {
            binding =
                DataBindingUtil.inflate(inflater, R.layout.fragment_welcome, container, false)
            binding?.lifecycleOwner = this

        }catch (e : Exception){
            e.printStackTrace()
        }

        return binding?.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if(!::welcomeViewModel.isInitialized) {
            welcomeViewModel =
                ViewModelProvider(this, ViewModelFactory.create(WelcomeViewModel())).get(
                    WelcomeViewModel::class.java
                )
        }
        registerViewModel(welcomeViewModel)

        // Logs only on a fresh creation, not when state is restored after a configuration change
        // or process restart.
        if (savedInstanceState == null) {
            welcomeViewModel.logInfo("Welcome screen.")
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        welcomeViewModel.observe(this)
        binding?.appVersion = welcomeViewModel.getAppVersion(requireActivity())
        setupWelcomeScreen()
        bindClickListeners()
    }

    override fun onTokenRequested(username: String?, passcode: String?) {
        activity?.runOnUiThread {
            onCredentialsSubmitted(username, passcode)
        }
    }

    /**
     * Three guards run in order: the view model must be set, shouldProceed(context) must be true
     * and the fragment must be added; if any fails, the request is dropped. Credentials are
     * submitted only when both are non-null, but navigation still follows. For example, username
     * "a" with a null passcode navigates to token home without submitting.
     */
    private fun onCredentialsSubmitted(username: String?, passcode: String?) {
        if (!::welcomeViewModel.isInitialized) {
            return
        }
        if (!welcomeViewModel.shouldProceed(context)) {
            return
        }
        if (!isAdded) {
            return
        }
        if (username != null && passcode != null) {
            welcomeViewModel.submitCredentials(username, passcode, null)
        }
        navigate(findNavController(), R.id.action_navigation_welcome_to_navigation_token_home)
    }

    override fun navigateToTokenHome() {
        navigate(findNavController(), R.id.action_navigation_welcome_to_navigation_token_home)
    }

    override fun navigateToRegister() {
        navigate(findNavController(), R.id.action_navigation_welcome_to_navigation_register)
    }

    private fun onGetStartedClicked(view: View) {
        welcomeViewModel.logInfo("Get started clicked.")
        logEvent("EVENT_GET_STARTED")

        // Migration check
        if (binding?.isMigrationNeeded == true) {
            onMigrationRequested()
        } else {
            welcomeViewModel.startSetup(requireActivity().applicationContext)
        }
    }

    private fun onHelpClicked(view: View) {
        ActivityUtils.openUrl(requireActivity(), getString(R.string.help_url))
    }

    private fun onMoreClicked(view: View) {
        val bundle = Bundle()
        // The "moreScreen" flag is passed as true in the arguments for the more destination.
        bundle.putBoolean("moreScreen", true)
        navigate(
            findNavController(),
            R.id.action_navigation_welcome_to_navigation_more,
            bundle
        )
    }

    fun bindClickListeners() {
        // Listeners are attached only when the binding exists, so a failed inflation leaves the
        // buttons without handlers.
        binding?.let {
            it.getStartedButton.setOnClickListener { view -> onGetStartedClicked(view) }
            it.helpLink.setOnClickListener { view -> onHelpClicked(view) }
            it.moreButton.setOnClickListener { view -> onMoreClicked(view) }
        }
    }

    fun setupWelcomeScreen() {
        ActivityUtils.attachAnalytics(this)
        logEvent("PAGE_WELCOME")

        binding?.let {
            // On API 26 and later justification is switched off; on older versions the description
            // string is set as accessibility text instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                it.tvWelcomeMessage.justificationMode = Layout.JUSTIFICATION_MODE_NONE
            } else {
                ActivityUtils.setAccessibilityText(
                    it.tvWelcomeMessage,
                    getString(R.string.welcome_description)
                )
            }
            // The two strings are joined with no separator between them.
            it.helpLink.contentDescription = getString(R.string.need_help) + getString(R.string.accessibility_read_link)
        }
    }

    @VisibleForTesting
    fun setViewModel(model: WelcomeViewModel) {
        this.welcomeViewModel = model
    }

    /**
     * Searches only this fragment's child manager, so it finds only dialogs shown from here.
     */
    fun findDialog(tag: String): Fragment? {
        return childFragmentManager.findFragmentByTag(tag)
    }

    override fun onNoBiometricEnrolled() {
        logMessage("Biometric not enrolled for auth challenge response.")
        activity?.runOnUiThread {
            onBiometricNotEnrolledIfAttached()
        }
    }

    private fun onBiometricNotEnrolledIfAttached() {
        if (isAdded) {
            showBiometricNotEnrolledDialog()
        }
    }

    private fun onFidoRequestIfAttached(
        ctapRequest: CTAP20Request,
        biometricHandler: BiometricHandler
    ) {
        if (isAdded) {
            showFidoRegisterDialog(context, ctapRequest, biometricHandler)
        }
    }

    private fun onResetFidoDialogRequested(callback: FidoResetCallback) {
        // Closes any open FIDO dialog first, so the reset prompt is not shown over it.
        dismissFidoRegisterDialog()
        val options = ResetFidoDialogFragment.Builder()
        options.title = getString(R.string.reset_fido_title)
        options.message = getString(R.string.reset_fido_description)
        options.positiveText = getString(R.string.reset)
        options.negativeText = getString(R.string.cancel)
        resetFidoDialog = ResetFidoDialogFragment.newInstance(options)
        resetFidoDialog?.let { dialog ->
            dialog.isCancelable = false
            dialog.setListener(object : ResetFidoDialogFragment.Listener {
                override fun onPositiveClick() {
                    callback.onReset()
                }

                override fun onNegativeClick() {
                    callback.onCancel()
                }
            })
            dialog.show(childFragmentManager, RESET_FIDO_DIALOG_TAG)
        }
    }

    private fun dismissFidoDialogIfAttached() {
        if (isAdded) {
            dismissFidoRegisterDialog()
        }
    }

    /**
     * Picks a label from the two names, with whitespace-only counted as blank. For example,
     * displayName "Ann" and name "ann@x" give "Ann - ann@x"; a blank displayName with name "ann@x"
     * gives "ann@x"; both blank give an empty string.
     */
    fun getUserDisplayLabel(metaData: FidoMetadata): String {
        return if (metaData.fidoUserInfo.displayName.isBlank() && !metaData.fidoUserInfo.name.isBlank()) {
            metaData.fidoUserInfo.name
        } else if (!metaData.fidoUserInfo.displayName.isBlank() && metaData.fidoUserInfo.name.isBlank()) {
            metaData.fidoUserInfo.displayName
        } else if (!metaData.fidoUserInfo.displayName.isBlank() && !metaData.fidoUserInfo.name.isBlank()){
            metaData.fidoUserInfo.displayName + " - " + metaData.fidoUserInfo.name
        } else ""
    }

    override fun onFidoRequest(
        ctapRequest: CTAP20Request,
        biometricHandler: BiometricHandler
    ) {
        activity?.runOnUiThread { onFidoRequestIfAttached(ctapRequest, biometricHandler) }
    }

    override fun onResetFidoRequested(callback: FidoResetCallback) {
        // isAdded is checked inside the posted block, when it runs, not when the request arrives.
        activity?.runOnUiThread { if (isAdded) onResetFidoDialogRequested(callback) }
    }

    override fun onAuthenticatorDisabled() {
        // The tag lookup stops a second disabled dialog from being added while one is present.
        if (childFragmentManager.findFragmentByTag("disabled_dialog") == null) {
            DisabledDialogFragment.newInstance("", "")
                .show(childFragmentManager, "disabled_dialog")
        }
    }


    override fun onAuthenticatorSelected(
        metaData: FidoMetadata,
        ctapRequest: CTAP20Request,
        biometricHandler: BiometricHandler,
        index: Int
    ) {
        val context = context
        // Does nothing while detached, because context is then null.
        if (context != null) {
            // The chosen authenticator is passed only for get-assertion requests with an index
            // below the list size and other than -1. With two authenticators, index 1 uses
            // authenticators[1], while 2 or -1 fall back to the two-argument authenticate.
            if (ctapRequest is CTAP20GetAssertionRequest && ctapRequest.authenticators.size > index && index != -1) {
                biometricHandler.authenticate(
                    context,
                    metaData,
                    ctapRequest.authenticators[index]
                )
            } else {
                biometricHandler.authenticate(context, metaData)
            }
        }
    }

    override fun onFidoDenied(biometricHandler: BiometricHandler) {
        DebugLogger.log("FIDO Notification- authentication denied........ ")
        biometricHandler.onDenied()
    }

    override fun onMigrationRequested() {
        showMigrationDialog()
    }

    override fun onMigrationResult(status: MigrationStatus) {
        // On success, token home gets "isMigrationDoneOrQRCodeLogin" set to true; on failure the
        // user goes to register; any other status is ignored.
        when (status) {
            MigrationStatus.MIGRATION_SUCCESS -> {
                val bundle = Bundle()
                bundle.putBoolean("isMigrationDoneOrQRCodeLogin", true)
                navigate(
                    findNavController(),
                    R.id.action_navigation_welcome_to_navigation_token_home,
                    bundle
                )
            }
            MigrationStatus.MIGRATION_FAILURE -> {
                navigate(findNavController(), R.id.action_navigation_welcome_to_navigation_register)
            }
            else -> { /* no-op */
            }
        }
    }

    private fun showMigrationDialog() {
        val options = MigrationDialogFragment.Options()
        // With no close button and no cancel, the dialog closes only through its own actions; this
        // fragment is passed to newInstance.
        options.showCloseButton = false
        options.showProgress = false
        migrationDialog = MigrationDialogFragment.newInstance(options,this)
        migrationDialog?.isCancelable = false
        migrationDialog?.show(childFragmentManager, MIGRATION_DIALOG_TAG)
    }

    fun showBiometricNotEnrolledDialog() {
        showBiometricDialog(
            BiometricDialogType.BIOMETRIC_NOT_ENROLLED,
            getString(R.string.biometric_not_enroll_title),
            getString(R.string.biometric_not_enroll_desc),
            "biometric_not_enrolled_dialog",
            this
        )
    }

    private fun showBiometricDialog(
        type: BiometricDialogType,
        title: String,
        description: String,
        fragmentTag: String,
        listener: BiometricDialogFragment.Listener
    ) {
        val biometricDialog = BiometricDialogFragment.newInstance(listener, type, title, description)
        // Not cancelable, so back or an outside tap does not close the dialog.
        biometricDialog.isCancelable = false
        biometricDialog.show(childFragmentManager, fragmentTag)
    }

    /**
     * This screen ignores these interface callbacks; they are left empty.
     */
    override fun onDialogAction(type: BiometricDialogType, fragment: BiometricDialogFragment) {
    }

    override fun onRefresh() {
    }

    override fun navigateToDeviceSafe() {
    }

    override fun onDialogDismissed() {
    }

    fun showFidoRegisterDialog(context: Context?, request: CTAP20Request, biometricHandler: BiometricHandler) {
        val options = FIDOAuthDialogFragment.DialogData()
        var metadata : FidoMetadata? = null
        // Metadata comes from the make-credential request itself, or for get-assertion from the
        // first authenticator through getFidoMetadata; any other request type leaves it null.
        if (request is CTAP20MakeCredentialRequest){
            metadata = request.fidoMetadata
        } else if (request is CTAP20GetAssertionRequest){
            metadata = request.authenticators?.firstOrNull()?.let { getFidoMetadata(it) }
        }
        // With null metadata or null context, the dialog is still shown with default DialogData.
        // Authentication starts only when metadata is non-null, even if context was null.
        if (metadata != null){
            if (context != null){
                options.date = ActivityUtils.formatDateTime(context, System.currentTimeMillis())
                options.rpName = metadata.fidoRelyingPartyInfo.displayName
                options.rpId = metadata.fidoRelyingPartyInfo.rpId
                options.userName = metadata.fidoUserInfo.displayName
                options.denyText = context.getString(R.string.deny)
                options.allowText = context.getString(R.string.allow)
                options.isAssertion = request is CTAP20GetAssertionRequest
                // Adds one label per authenticator whose metadata resolves; a pair of blank names
                // still adds an empty label.
                if (options.isAssertion){
                    val assertionRequest = request as CTAP20GetAssertionRequest
                    for (authenticator in assertionRequest.authenticators){
                        getFidoMetadata(authenticator)?.let { meta ->
                                options.userNames.add(getUserDisplayLabel(meta))
                        }
                    }
                }
            }
        }
        val dialog = FIDOAuthDialogFragment.newInstance(options)
        dialog.isCancelable = false
        dialog.setListener(this)
        // Runs before show, so findDialog can only return the earlier dialog under this tag, and
        // only one stays shown.
        dismissFidoRegisterDialog()
        dialog.show(childFragmentManager, "fido_register_dialog")

        // startAuthentication runs after show.
        if (metadata != null){
            dialog.startAuthentication(metadata, request, biometricHandler)
        }

    }

    override fun onDismissFidoDialog() {
        activity?.runOnUiThread {
            dismissFidoDialogIfAttached()
        }
    }

    private fun dismissFidoRegisterDialog() {
        // Dismisses only while the fragment has a view, and only a FIDOAuthDialogFragment under
        // the tag that currently shows as a dialog.
        val currentView = view
        if (currentView != null) {
            val existing = findDialog("fido_register_dialog")
            if (existing is FIDOAuthDialogFragment) {
                if (existing.showsDialog) {
                    existing.dismiss()
                }
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hiding the fragment clears the active screen and showing it again sets it back, as
        // onPause and onResume do.
        if (hidden) {
            FidoLifecycleManager.clear()
        } else {
            FidoLifecycleManager.setActiveScreen(this)
        }
    }

    override fun onResume() {
        super.onResume()
        FidoLifecycleManager.setActiveScreen(this)
    }

    override fun onPause() {
        super.onPause()
        FidoLifecycleManager.clear()
    }

}
