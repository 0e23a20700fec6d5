/*
 * Runs incoming authentication challenges for the screens that extend it. It watches LiveData on a
 * BaseAuthViewModel, opens the sign-in, progress, info, disabled, FIDO and reset dialogs in its
 * child fragment manager, and turns biometric prompt outcomes into approve, deny or cancel calls
 * on that view model. Dialogs are found again through the tag constants in the companion object,
 * and at most one biometric prompt is live, held in biometricPrompt. The view models must be
 * obtained in onCreate before onViewCreated subscribes to them, and subclasses provide
 * respondAuthChallenge and resetChallengeState.
 */
package com.rsa.securidapp.view.ui.base

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.LifecycleObserver
import ah.getFidoMetadata
import com.rsa.mfasecuridlib.authenticator.MfaAuthenticator
import com.rsa.mfasecuridlib.authenticator.fido.FidoMetadata
import com.rsa.mfasecuridlib.authenticator.fido.request.CTAP20GetAssertionRequest
import com.rsa.mfasecuridlib.authenticator.fido.request.CTAP20MakeCredentialRequest
import com.rsa.mfasecuridlib.authenticator.fido.request.CTAP20Request
import com.rsa.securidapp.R
import com.rsa.securidapp.view.ui.fidoNotification.FIDOAuthDialogFragment
import com.rsa.securidapp.view.ui.more.MoreFragment
import com.selrifen.annotation.FunctionGroup
import common.ViewModelFactory
import dialogs.DisabledDialogFragment
import jh.AuthChallengeContainer
import jh.AuthFlowState
import lh.ActivityUtils
import lh.AnalyticsTracker
import lh.AuthFlowLauncher
import lh.AuthType
import lh.BiometricHelper
import lh.DebugLogger
import nh.HomeViewModel
import oh.BaseAuthViewModel
import oh.ConfirmDialogFragment
import oh.InfoDialogFragment
import oh.ProgressDialogFragment
import oh.SignInDialogFragment
import qg.ActiveScreenTracker
import androidx.annotation.VisibleForTesting
import rg.BluetoothHelper
import ug.FidoBiometricHandler
import ug.FidoRequestListener
import ug.ResetCallback
import uh.FidoBLEViewModel
import java.util.HashMap

/**
 * The base class for authentication-related fragments.
 */
@FunctionGroup(name = "obfuscation")
abstract class BaseAuthFragment : Fragment(), SignInDialogFragment.Listener, InfoDialogFragment.Listener, LifecycleObserver,
    FidoRequestListener, FIDOAuthDialogFragment.Listener {

    /**
     * Bundle key written in onSaveInstanceState and read back in onViewCreated.
     */
    private val biometricShownKey = "is_biometric_shown"

    /**
     * Scoped to the hosting activity in onCreate, so fragments of the same activity share it,
     * unless injectBaseViewModel set it first.
     */
    lateinit var baseViewModel: BaseAuthViewModel

    /**
     * Scoped to this fragment, unlike the other two view models.
     */
    lateinit var fidoBleViewModel: FidoBLEViewModel

    /**
     * Activity-scoped and set only when onCreate finds an attached activity; the BLE launchers
     * read it, so their results need that to have happened.
     */
    lateinit var homeActivityViewModel: HomeViewModel

    /**
     * Non-null while a prompt is live: createBiometricPrompt builds one only when this is null,
     * cancelBiometricPrompt clears it, and isBiometricIdle requires it to be null.
     */
    private var biometricPrompt: BiometricPrompt? = null

    private var alertDialog: AlertDialog? = null

    /**
     * Holds the last dialog built by onResetFidoRequested, which may be null when the builder
     * gives none.
     */
    private var resetFidoDialog: ConfirmDialogFragment? = null

    private var authProgressDialog: ProgressDialogFragment? = null

    private var biometricFlagPending = false

    /**
     * Mirrors the view model's biometric fallback LiveData and is saved in the instance state, so
     * a recreated view knows whether to rebuild the prompt.
     */
    private var biometricShown = false

    /**
     * The one BiometricCallback that every prompt callback forwards to; it maps each outcome to a
     * dialog or to approve, deny or cancel.
     */
    private val biometricCallback = object : BiometricCallback {
        // Worked counts: a failure read with count 0 or 1 only increments it; once a failure reads
        // 2 or more, the counter is reset and the challenge is denied rather than retried.
        fun handleFailedAttempt(transactionId: String) {
            // the challenge is denied once two attempts have already been counted
            if (baseViewModel.getBiometricAttemptsCount() >= 2) {
                baseViewModel.resetBiometricAttempts()
                logMessage("Biometric auth challenge denied.")
                addAnalytics("EVENT_AUTH_CHALL_BIOMETRIC_DECLINED")
                denyAuthChallenge(transactionId)
            } else {
                baseViewModel.incrementBiometricAttempt()
            }
        }

        // The dialog shown here ends in onDialogAction, which cancels the stored challenge when
        // the user acts on it.
        override fun onBiometricNotEnrolled() {
            logMessage("Biometric not enrolled for auth challenge response.")
            showBiometricNotEnrolledDialog()
            baseViewModel.onBiometricUnavailable()
        }

        // Same path as not-enrolled, but with the locked dialog type, which onDialogAction also
        // turns into a cancel.
        override fun onBiometricLocked() {
            logMessage("Biometric locked out for auth challenge response.")
            showBiometricLockedDialog()
            baseViewModel.onBiometricUnavailable()
        }

        override fun onCancelChallenge(transactionId: String) {
            cancelChallenge(transactionId)
        }

        // A failed match only counts toward the deny threshold; the prompt stays up for another
        // try.
        override fun onAuthFailed(transactionId: String) {
            handleFailedAttempt(transactionId)
        }

        // Resets the counter so the next challenge starts from zero; the FIDO flag is not used on
        // this path.
        override fun onAuthApproved(transactionId: String, isFidoAuthentication: Boolean) {
            baseViewModel.resetBiometricAttempts()
            addAnalytics("EVENT_AUTH_CHALL_BIOMETRIC_APPROVED")
            approveAuthChallenge(transactionId)
        }

        // Skipped while the time-out dialog is up, leaving that dialog's flow to settle the
        // challenge.
        override fun onAuthDeclined(transactionId: String) {
            if (!isTimeOutDialogShowingNow()) {
                cancelAuthChallenge(transactionId)
            }
        }

        // A user cancel or negative button cancels the challenge instead of denying it.
        override fun onAttemptRequested(transactionId: String) {
            cancelAuthChallenge(transactionId)
        }
    }

    /**
     * Launchers are registered in property initializers because AndroidX requires registration
     * before the fragment is created. Any result code other than RESULT_OK and RESULT_CANCELED is
     * logged as a denial.
     */
    private var bluetoothEnableLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only RESULT_OK reaches here; it announces BLE readiness and refetches FIDO
            // authenticators.
            logMessage("BLE permission granted")
            addAnalytics("EVENT_BLE_PERMISSION_GRANTED", MoreFragment.TAG)
            // Each BLE action the observers produce is handed to the activity-scoped
            // HomeViewModel.
            fidoBleViewModel.notifyObservers(true, requireContext(), childFragmentManager) {
                homeActivityViewModel.requestBleAction(it)
            }
            baseViewModel.getFidoAuthenticators(true)
        } else {
            if (result.resultCode == Activity.RESULT_CANCELED) {
                logMessage("BLE permission cancel")
            } else {
                logMessage("BLE permission denied")
            }
            addAnalytics("EVENT_BLE_PERMISSION_DENIED", MoreFragment.TAG)
        }
    }

    /**
     * Granted only when every requested permission is granted: CONNECT granted with ADVERTISE
     * refused takes the denied branch. An empty result map counts as granted, because all over no
     * entries is true.
     */
    private val blePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions.all { it.value }) {
            logMessage("BLE permission granted")
            addAnalytics("EVENT_BLE_PERMISSION_GRANTED", MoreFragment.TAG)
            fidoBleViewModel.notifyObservers(true, requireContext(), childFragmentManager) {
                homeActivityViewModel.requestBleAction(it)
            }
            baseViewModel.getFidoAuthenticators(true)
        } else {
            logMessage("BLE permission denied")
            addAnalytics("EVENT_BLE_PERMISSION_DENIED", MoreFragment.TAG)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The isInitialized checks keep a model set through injectBaseViewModel before onCreate.
        if (!::baseViewModel.isInitialized) {
            val activity = requireActivity()
            // ViewModelProvider asks the factory only when the activity holds no BaseAuthViewModel
            // yet; otherwise it returns the stored one.
            val viewModelFactory = ViewModelFactory.create(BaseAuthViewModel())
            baseViewModel = ViewModelProvider(
                activity,
                viewModelFactory
            ).get(
                BaseAuthViewModel::class.java
            )
        }
        if (!::fidoBleViewModel.isInitialized) {
            fidoBleViewModel = ViewModelProvider(this).get(FidoBLEViewModel::class.java)
        }

        if (!::homeActivityViewModel.isInitialized) {
            activity?.let {
                homeActivityViewModel = ViewModelProvider(it).get(HomeViewModel::class.java)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // After recreation, a prompt that was showing is rebuilt only for a FIDO challenge still
        // held by the view model and only when isBiometricIdle finds no lock, not-enrolled or
        // progress dialog and no live prompt.
        if (savedInstanceState != null && savedInstanceState.getBoolean(biometricShownKey)) {
            val authChallengeContainer = baseViewModel.getAuthChallengeContainerState()
            if (authChallengeContainer != null && isBiometricIdle() && authChallengeContainer.isFidoAuthentication()) {
                createBiometricPrompt(
                    authChallengeContainer,
                    authChallengeContainer.isFidoAuthentication(),
                )
            }
        }
        // Observers are bound to viewLifecycleOwner, so they end with the view and are added again
        // each time the view is created.
        observeViewModel()
    }

    /**
     * Hiding and showing mirror onPause and onResume, so a hidden fragment is not tracked as the
     * active screen.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            ActiveScreenTracker.clear()
        } else {
            ActiveScreenTracker.setActiveScreen(
                this,
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onViewCreated to decide whether to rebuild the biometric prompt.
        outState.putBoolean(biometricShownKey, biometricShown)
    }

    override fun onResume() {
        super.onResume()
        ActiveScreenTracker.setActiveScreen(
            this,
        )
    }

    override fun onPause() {
        super.onPause()
        ActiveScreenTracker.clear()
    }

    /**
     * Implemented in child fragments to respond to the auth challenge.
     */
    abstract fun respondAuthChallenge(approve: Boolean = false)

    /**
     * Implemented in child fragments to reset the UI state.
     */
    abstract fun resetChallengeState()

    /**
     * The token home shows its one-time-code screen here; other screens have none.
     */
    open fun showOtpScreen(show: Boolean = false) {}

    /**
     * Wires the four LiveData sources; the push and fallback sources may be null, and then those
     * observers are not added.
     */
    fun observeViewModel() {
        // A push payload triggers a fetch of that specific challenge and then a fetch of the
        // server's challenge list.
        baseViewModel.getPushChallengeData()?.observe(viewLifecycleOwner) { pushData ->
            if (pushData != null) {
                baseViewModel.logMessage("Auth challenge fetch started for push notification received ")
                baseViewModel.fetchAuthChallenge(
                    requireContext(), pushData.userAccount.userId,
                    pushData.refId, pushData.isActionable
                )
                baseViewModel.getAuthChallengesFromServer()
            }
        }
        // Non-null containers go to handleAuthChallenge, which posts null back so each one is
        // handled once.
        baseViewModel.getAuthChallengeContainerLiveData().observe(viewLifecycleOwner) {
            if (it != null) {
                handleAuthChallenge(it)
            }
        }
        // Order: close progress dialogs, show at most one dialog for the state, clear the
        // challenge, notify the subclass, then consume the state. For example, DISABLED with a
        // String result shows the disabled dialog; a state whose result is true shows the time-out
        // dialog.
        baseViewModel.getAuthFlowStateResult().observe(viewLifecycleOwner) { authState ->
            if (authState != null) {
                dismissAuthProgressDialogs()
                if (authState.getState() == AuthFlowState.NETWORK_UNAVAILABLE) {
                    showNetworkErrorDialog()
                    logMessage("No internet connection.")
                } else if (authState.getState() == AuthFlowState.DISABLED) {
                    if (authState.getResult() is String) {
                        showDisabledDialog(
                            authState.getResult() as String,
                            authState.getDisabledDuration()
                        )
                    }
                } else if (authState.getResult() as Boolean) {
                    showTimeOutDialog()
                }
                clearAuthState()
                // The subclass is always told with true; a second call with the default false
                // follows only when no time-out dialog is showing and FIDO authenticators exist.
                respondAuthChallenge(true)
                if (!isTimeOutDialogShowingNow()) {
                    isTimedOut()
                    if (baseViewModel.isFidoAuthenticators()) {
                        respondAuthChallenge()
                    }
                }
                // LiveData replays its latest value to new observers, so posting null keeps a
                // handled state from firing again when the view is recreated.
                baseViewModel.getAuthFlowStateResult().postValue(null)
            }
        }
        // Kept in sync so onSaveInstanceState can store the current value.
        baseViewModel.isBiometricFallBack()?.observe(viewLifecycleOwner) {
            biometricShown = it
        }
    }

    /**
     * Drops the stored challenge, closes the sign-in dialog and any live prompt, then has the view
     * model remove its quest authenticators.
     */
    fun clearAuthState() {
        baseViewModel.setAuthChallengeContainer(null)
        dismissSignInDialog()
        cancelBiometricPrompt()
        baseViewModel.removeQuestAuthenticators()
    }

    fun isTimedOut() = baseViewModel.isTimeOutDialogBlocked()

    /**
     * The container LiveData is consumed first. A challenge that arrives while any dialog is open
     * is dropped; a cloaked one is stored and turned into a DISABLED state that the auth-flow
     * observer shows as the disabled dialog; any other one starts normally.
     */
    fun handleAuthChallenge(authChallengeContainer: AuthChallengeContainer) {
        baseViewModel.getAuthChallengeContainerLiveData().postValue(null)
        DebugLogger.debug("isDialogOpen", "isDialogOpen: " + isDialogOpen())
        when {
            isDialogOpen() -> {
            }
            authChallengeContainer.isCloaked() -> {
                baseViewModel.setAuthChallengeContainer(authChallengeContainer)
                baseViewModel.getAuthFlowStateResult().postValue(
                    AuthFlowState(
                        AuthFlowState.DISABLED, authChallengeContainer.disabledMessage,
                        authChallengeContainer.expirationTime
                    )
                )
            }
            else -> {
                if (baseViewModel.isClosedApp())
                    // When the view model reports the app as closed, the authentication flow is
                    // launched before the challenge starts.
                    AuthFlowLauncher.launch(true, AuthType.AUTHENTICATION, tag = TAG)
                startAuthChallenge(authChallengeContainer)
            }
        }
    }

    fun clearSession() {
        baseViewModel.clearSession(requireContext())
    }

    fun applyExtras(extras: Bundle) {
        baseViewModel.applyExtras(requireContext(), extras)
    }

    fun submitUniqueId(uniqueId: String) {
        baseViewModel.submitUniqueId(uniqueId)
    }

    /**
     * Shown under SIGN_DIALOG_TAG so dismissSignInDialog and isDialogOpen can find it.
     */
    fun showSignInDialog(authChallengeContainer: AuthChallengeContainer, isFidoAuthentication: Boolean) {
        val dialog = SignInDialogFragment.newInstance(authChallengeContainer, isFidoAuthentication)
        dialog.setListener(this)
        dialog.show(childFragmentManager, SIGN_DIALOG_TAG)
        addAnalytics("PAGE_AUTH_CHALLENGE")
    }

    /**
     * Acts only while the view exists, and only on a SignInDialogFragment that is showing as a
     * dialog.
     */
    fun dismissSignInDialog() {
        view?.let {
            if (findFragmentByTag(SIGN_DIALOG_TAG) is SignInDialogFragment) {
                (findFragmentByTag(SIGN_DIALOG_TAG) as SignInDialogFragment).apply {
                    if (showsDialog) dismiss()
                }
            }
        }
    }

    private fun findFragmentByTag(tag: String): Fragment? {
        return childFragmentManager.findFragmentByTag(tag)
    }

    /**
     * After the dialog is shown, the view model's time-out state is reset.
     */
    private fun showTimeOutDialog() {
        logMessage("Auth challenge timed out.")
        showInfoDialog(
            InfoDialogFragment.DialogType.TIME_OUT,
            getString(R.string.time_out_title),
            getString(R.string.return_application),
            TIME_OUT_DIALOG_TAG,
            this
        )
        baseViewModel.resetTimeOut()
    }

    /**
     * Info dialogs cannot be dismissed by back or outside touch; they close through the listener's
     * onDialogAction.
     */
    protected fun showInfoDialog(
        dialogType: InfoDialogFragment.DialogType,
        title: String,
        message: String,
        tag: String,
        listener: InfoDialogFragment.Listener
    ) {
        InfoDialogFragment.newInstance(listener, dialogType, title, message).apply {
            isCancelable = false
        }.show(childFragmentManager, tag)
    }

    /**
     * The subclass resets its UI before the container is stored; onDialogAction and onViewCreated
     * read that stored container later, and the view model starts the challenge only after the
     * dialog is up.
     */
    fun startAuthChallenge(authChallengeContainer: AuthChallengeContainer) {
        resetChallengeState()
        baseViewModel.setAuthChallengeContainer(authChallengeContainer)
        showSignInDialog(authChallengeContainer, authChallengeContainer.isFidoAuthentication())
        baseViewModel.startAuthChallenge(
            requireContext(),
            authChallengeContainer.transactionId,
            authChallengeContainer.isFidoAuthentication(),
            authChallengeContainer.isAdaptiveAuthenticationRequired
        )
    }

    /**
     * A progress dialog goes up and any prompt is cancelled before the request, so isBiometricIdle
     * stays false until the auth-flow observer closes the progress dialog.
     */
    fun cancelChallenge(transactionId: String, restartSDK: Boolean = false) {
        showAuthProgress()
        cancelBiometricPrompt()
        baseViewModel.cancelChallenge(requireContext(), transactionId, restartSDK)
    }

    /**
     * Resets the failure counter so a cancelled challenge does not carry attempts into the next
     * one.
     */
    private fun cancelAuthChallenge(transactionId: String) {
        baseViewModel.resetBiometricAttempts()
        cancelChallenge(transactionId)
    }

    /**
     * Same progress-then-cancel order as cancelChallenge, followed by the deny request.
     */
    private fun denyAuthChallenge(transactionId: String) {
        logMessage("Auth challenge deny request sent.")
        showAuthProgress()
        cancelBiometricPrompt()
        baseViewModel.denyAuthenticationChallengeResponse(requireContext(), transactionId)
    }

    /**
     * Same order again, ending in the approve request.
     */
    private fun approveAuthChallenge(transactionId: String) {
        logMessage("Auth challenge approve request sent.")
        showAuthProgress()
        cancelBiometricPrompt()
        baseViewModel.approveAuthenticationChallengeResponse(requireContext(), transactionId)
    }

    fun syncAuthenticators(authMap: HashMap<String, MfaAuthenticator>) {
        baseViewModel.syncAuthenticators(requireContext(), authMap)
    }

    fun removeAuthenticators(authMap: HashMap<String, MfaAuthenticator>) {
        baseViewModel.removeAuthenticators(requireContext(), authMap)
    }

    /**
     * Does nothing without a context. For an assertion with 2 authenticators, index 1 uses
     * authenticators[1], while index 2 or -1 falls back to the call without an authenticator, as
     * does any other request type.
     */
    override fun onAuthenticatorSelected(
        metaData: FidoMetadata,
        ctapRequest: CTAP20Request,
        biometricHandler: FidoBiometricHandler,
        index: Int
    ) {
        context?.let {
            if (ctapRequest is CTAP20GetAssertionRequest && ctapRequest.authenticators.size > index && index != -1) {
                biometricHandler.authenticate(it, metaData, ctapRequest.authenticators[index])
            } else {
                biometricHandler.authenticate(it, metaData)
            }
        }
    }

    /**
     * Every callback first clears the skip-on-pause and biometric flags that onBiometricRequested
     * and createBiometricPrompt set, then forwards to biometricCallback.
     */
    fun createBiometricAuthCallback(transactionId: String, isFidoAuthentication: Boolean): BiometricPrompt.AuthenticationCallback {
        return object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                baseViewModel.setShouldSkipOnPause(false)
                baseViewModel.disableBiometricFlag(false)
                DebugLogger.debug("bioMetricCallBack__", errorCode.toString())
                // Error codes not listed below are logged and otherwise ignored.
                when (errorCode) {
                    BiometricPrompt.ERROR_HW_UNAVAILABLE,
                    BiometricPrompt.ERROR_UNABLE_TO_PROCESS,
                    BiometricPrompt.ERROR_NO_SPACE,
                    BiometricPrompt.ERROR_VENDOR,
                    BiometricPrompt.ERROR_NO_BIOMETRICS,
                    BiometricPrompt.ERROR_HW_NOT_PRESENT,
                    BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL,
                    BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED,
                    -> {
                        biometricCallback.onBiometricNotEnrolled()
                    }

                    BiometricPrompt.ERROR_TIMEOUT -> {
                        biometricCallback.onCancelChallenge(transactionId)
                    }

                    BiometricPrompt.ERROR_CANCELED -> {
                        biometricCallback.onAuthDeclined(transactionId)
                    }

                    BiometricPrompt.ERROR_LOCKOUT,
                    BiometricPrompt.ERROR_LOCKOUT_PERMANENT,
                    -> {
                        biometricCallback.onBiometricLocked()
                    }

                    BiometricPrompt.ERROR_USER_CANCELED,
                    BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                    -> {
                        biometricCallback.onAttemptRequested(transactionId)
                    }
                }
            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                baseViewModel.setShouldSkipOnPause(false)
                baseViewModel.disableBiometricFlag(false)
                biometricCallback.onAuthFailed(transactionId)
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                baseViewModel.setShouldSkipOnPause(false)
                baseViewModel.disableBiometricFlag(false)
                biometricCallback.onAuthApproved(transactionId, isFidoAuthentication)
            }
        }
    }

    /**
     * Clearing the field lets createBiometricPrompt build a fresh prompt next time.
     */
    fun cancelBiometricPrompt() {
        biometricPrompt?.cancelAuthentication()
        biometricPrompt = null
    }

    /**
     * Closes every progress fragment under the tag, not just the first, and closes both its Dialog
     * and the fragment; nothing happens without a view.
     */
    fun dismissAuthProgressDialogs() {
        if (view != null) {
            val dialogList = childFragmentManager.findFragmentsByTag(AUTH_PROGRESS_DIALOG_TAG)
            dialogList.forEach {
                if (it is ProgressDialogFragment) {
                    it.dialog?.dismiss()
                    it.dismiss()
                }
            }
        }
    }

    /**
     * Returns the fragments of this manager that carry the given tag.
     */
    fun FragmentManager.findFragmentsByTag(
        tag: String,
    ): List<Fragment> = fragments
        .filter { fragment ->
            fragment.tag == tag
        }

    /**
     * The tag lookup keeps a second network dialog from stacking on the first.
     */
    fun showNetworkErrorDialog() {
        if (childFragmentManager.findFragmentByTag(NETWORK_DIALOG_TAG) == null) {
            showInfoDialog(
                InfoDialogFragment.DialogType.NETWORK,
                getString(R.string.error_occurred),
                getString(R.string.network_message),
                NETWORK_DIALOG_TAG,
                this
            )
        }
    }

    /**
     * Same tag guard for the disabled dialog.
     */
    fun showDisabledDialog(message: String, disableDuration: String) {
        if (childFragmentManager.findFragmentByTag(DISABLED_DIALOG_TAG) == null) {
            DisabledDialogFragment.newInstance(disableDuration, message).show(
                childFragmentManager,
                DISABLED_DIALOG_TAG
            )
        }
    }

    /**
     * With isAllowProgress false, any DialogFragment counts, including the progress dialog.
     */
    fun isDialogOpen(isAllowProgress: Boolean = false): Boolean {
        // When this fragment has no children, the parent manager's fragments are checked instead.
        val fragmentList = if (childFragmentManager.fragments.isNotEmpty()) {
            childFragmentManager.fragments
        } else {
            parentFragmentManager.fragments
        }
        fragmentList
            .forEach {
                // Kotlin reads this as (DialogFragment and not an allowed progress dialog) or BiometricFragment.
                // A BiometricFragment instance therefore always counts as open. With isAllowProgress true, a
                // lone ProgressDialogFragment does not count.
                if (it is DialogFragment && (!isAllowProgress || it !is ProgressDialogFragment) || it is androidx.biometric.BiometricFragment) {
                    return true
                }
            }
        return false
    }

    /**
     * On API 31 and later the runtime Bluetooth permissions are requested; earlier versions ask
     * the system to enable Bluetooth. Both results land in the launchers above.
     */
    fun requestBlePermission(context: Context) {
        logMessage("BLE permission asked")
        if (BluetoothHelper.getInstance().isBluetoothSupported(context)) {
            logMessage("Bluetooth present on device -  - Yes")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                blePermissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_ADVERTISE
                    )
                )
            } else {
                bluetoothEnableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            }
        } else {
            logMessage("Bluetooth present on device -  - No")
            addAnalytics("EVENT_BLE_NOT_SUPPORTED", MoreFragment.TAG)
        }
    }

    /**
     * Builds the dialog data from the request's metadata: a make-credential request carries it,
     * and an assertion takes it from its first authenticator. Without metadata or a context, the
     * dialog is shown with default data and authentication is never started.
     */
    private fun showFidoRegisterDialog(
        context: Context?,
        ctapRequest: CTAP20Request,
        biometricHandler: FidoBiometricHandler
    ) {
        var fidoMetadata: FidoMetadata? = null
        val requestInfo = FIDOAuthDialogFragment.DialogData()
        if (ctapRequest is CTAP20MakeCredentialRequest) {
            fidoMetadata = ctapRequest.fidoMetadata
        } else if (ctapRequest is CTAP20GetAssertionRequest) {
            val authenticator = ctapRequest.authenticators?.firstOrNull()
            if (authenticator != null) {
                fidoMetadata = getFidoMetadata(authenticator)
            }
        }
        if (fidoMetadata != null && context != null) {
            requestInfo.date = ActivityUtils.formatDateTime(context, System.currentTimeMillis())
            requestInfo.rpName = fidoMetadata.getFidoRelyingPartyInfo().getDisplayName()
            requestInfo.rpId = fidoMetadata.getFidoRelyingPartyInfo().getRpId()
            requestInfo.userName = fidoMetadata.getFidoUserInfo().getDisplayName()
            requestInfo.denyText = context.getString(R.string.deny)
            requestInfo.allowText = context.getString(R.string.allow)
            requestInfo.isAssertion = ctapRequest is CTAP20GetAssertionRequest
            if (ctapRequest is CTAP20GetAssertionRequest) {
                // Each authenticator with metadata adds one display line; those without metadata
                // are skipped.
                ctapRequest.authenticators.forEach { authenticator ->
                    getFidoMetadata(authenticator)?.let { metadata ->
                        requestInfo.userNames.add(getDisplayUserName(metadata))
                    }
                }
            }
        }
        val dialog = FIDOAuthDialogFragment.newInstance(requestInfo)
        dialog.isCancelable = false
        dialog.setListener(this)
        // The sign-in dialog and any earlier FIDO dialog are closed first, so only one dialog
        // holds this tag.
        dismissSignInDialog()
        dismissFidoRegisterDialog()
        dialog.show(childFragmentManager, FIDO_REGISTER_DIALOG_TAG)
        fidoMetadata?.let { metadata ->
            dialog.startAuthentication(metadata, ctapRequest, biometricHandler)
        }
    }

    private fun dismissFidoRegisterDialog() {
        view?.let {
            if (findFragmentByTag(FIDO_REGISTER_DIALOG_TAG) is FIDOAuthDialogFragment) {
                (findFragmentByTag(FIDO_REGISTER_DIALOG_TAG) as FIDOAuthDialogFragment).apply {
                    if (showsDialog) dismiss()
                }
            }
        }
    }

    /**
     * Worked cases: display "Work phone" with name "user1" gives "Work phone - user1"; a blank
     * display gives "user1"; a blank name gives "Work phone"; both blank gives "".
     */
    private fun getDisplayUserName(
        fidoMetadata: FidoMetadata
    ): String {
        return when {
            fidoMetadata.fidoUserInfo.getDisplayName()
                .isBlank() && !fidoMetadata.fidoUserInfo.getName()
                .isBlank() -> fidoMetadata.fidoUserInfo.getName()
            fidoMetadata.fidoUserInfo.getDisplayName()
                .isNotBlank() && fidoMetadata.fidoUserInfo.getName()
                .isBlank() -> fidoMetadata.fidoUserInfo.getDisplayName()
            fidoMetadata.fidoUserInfo.getDisplayName()
                .isNotBlank() && fidoMetadata.fidoUserInfo.getName()
                .isNotBlank() -> "${fidoMetadata.fidoUserInfo.getDisplayName()} - ${fidoMetadata.fidoUserInfo.getName()}"
            else -> ""
        }
    }

    /**
     * Its action in onDialogAction denies the stored challenge.
     */
    fun showBiometricAttemptDialog() {
        showInfoDialog(
            InfoDialogFragment.DialogType.BIOMETRIC_ATTEMPT,
            getString(R.string.cannot_authenticate),
            "Attempt",
            BIOMETRIC_ATTEMPT_DIALOG_TAG,
            this
        )
    }

    /**
     * Its action in onDialogAction cancels the stored challenge.
     */
    private fun showBiometricLockedDialog() {
        showInfoDialog(
            InfoDialogFragment.DialogType.BIOMETRIC_LOCKED,
            getString(R.string.cannot_authenticate),
            getString(R.string.biometric_locked_desc),
            BIOMETRIC_LOCKED_DIALOG_TAG,
            this
        )
    }

    /**
     * Same cancel path on action as the locked dialog.
     */
    private fun showBiometricNotEnrolledDialog() {
        showInfoDialog(
            InfoDialogFragment.DialogType.BIOMETRIC_NOT_ENROLLED,
            getString(R.string.biometric_not_enroll_title),
            getString(R.string.biometric_not_enroll_desc),
            BIOMETRIC_NOT_ENROLLED_DIALOG_TAG,
            this
        )
    }

    override fun onFidoDenied(biometricHandler: FidoBiometricHandler) {
        DebugLogger.log("FIDO Notification- authentication denied........ ")
        biometricHandler.onDenied()
    }

    /**
     * Existing progress dialogs are closed first, so at most one stays up; any exception from show
     * is reported to AnalyticsTracker instead of propagating.
     */
    fun showAuthProgress() {
        dismissAuthProgressDialogs()
        if (view != null) {
            try {
                val dialog = ProgressDialogFragment.newInstance()
                dialog.isCancelable = false
                dialog.show(childFragmentManager, AUTH_PROGRESS_DIALOG_TAG)
            } catch (e: Exception) {
                AnalyticsTracker.logException(e)
            }
        }
    }

    /**
     * The default tag is this base class's simple name, not the subclass's.
     */
    fun addAnalytics(event: String, tag: String = TAG) {
        baseViewModel.addAnalytics(event, tag)
    }

    private fun logMessage(message: String) {
        baseViewModel.logMessage(message)
    }

    /**
     * Must run before onCreate, whose isInitialized check then keeps this model.
     */
    @VisibleForTesting
    fun injectBaseViewModel(model: BaseAuthViewModel) {
        baseViewModel = model
    }

    /**
     * Runs on the UI thread. A token is requested only when the view model is set and both ids are
     * non-null, yet showOtpScreen runs with its default false either way.
     */
    override fun onTokenRequested(challengeId: String?, tokenId: String?) {
        activity?.runOnUiThread {
            if (::baseViewModel.isInitialized && challengeId != null && tokenId != null) {
                baseViewModel.getSecurIDToken(
                    challengeId,
                    tokenId,
                    null
                )
            }
            showOtpScreen()
        }
    }

    /**
     * Only the dialog is posted to the UI thread; the log call runs on the caller's thread.
     */
    override fun onNoBiometricEnrolled() {
        logMessage("Biometric not enrolled for auth challenge response.")
        activity?.runOnUiThread {
            showBiometricNotEnrolledDialog()
        }
    }

    /**
     * With empty message and duration, the disabled dialog relies on whatever the fragment shows
     * for blanks.
     */
    override fun onAuthenticatorDisabled() {
        showDisabledDialog("", "")
    }

    /**
     * Sets skip-on-pause before the prompt appears; every prompt callback clears it again.
     */
    override fun onBiometricRequested(challengeContainer: AuthChallengeContainer, isFidoAuthentication: Boolean) {
        baseViewModel.setShouldSkipOnPause(true)
        createBiometricPrompt(challengeContainer, isFidoAuthentication)
    }

    /**
     * The dialog work is posted to the UI thread and does nothing without an activity.
     */
    override fun onFidoRequest(ctapRequest: CTAP20Request, biometricHandler: FidoBiometricHandler) {
        activity?.runOnUiThread {
            showFidoRegisterDialog(context, ctapRequest, biometricHandler)
        }
    }

    /**
     * Approve from the sign-in dialog follows the same request path as a biometric approval.
     */
    override fun onApprove(refId: String) {
        addAnalytics("EVENT_AUTH_CHALL_USER_ACTION_APPROVED")
        approveAuthChallenge(refId)
    }

    /**
     * Deny from the sign-in dialog goes straight to the deny request, with no attempt counting.
     */
    override fun onDeny(refId: String) {
        addAnalytics("EVENT_AUTH_CHALL_USER_ACTION_DECLINED")
        denyAuthChallenge(refId)
    }

    override fun onChallengeCancelled(refId: String) {
        cancelChallenge(refId)
    }

    /**
     * Dismissal is posted to the UI thread, like the other FIDO callbacks.
     */
    override fun onDismissFidoDialog() {
        activity?.runOnUiThread {
            dismissFidoRegisterDialog()
        }
    }

    /**
     * Other auth dialogs and progress are closed before the confirm dialog is built. When the
     * builder yields no dialog, nothing is shown and neither callback method runs.
     */
    override fun onResetFidoRequested(callback: ResetCallback) {
        activity?.runOnUiThread {
            dismissSignInDialog()
            dismissFidoRegisterDialog()
            dismissAuthProgressDialogs()
            val builder = ConfirmDialogFragment.Builder()
            builder.title = getString(R.string.reset_fido_title)
            builder.message = getString(R.string.reset_fido_description)
            builder.positiveText = getString(R.string.reset)
            builder.negativeText = getString(R.string.cancel)
            val dialog = ConfirmDialogFragment.newInstance(builder)
            resetFidoDialog = dialog
            if (dialog != null) {
                dialog.isCancelable = false
                dialog.setListener(object : ConfirmDialogFragment.Listener {
                    override fun onPositiveClick() {
                        callback.onReset()
                    }

                    override fun onNegativeClick() {
                        callback.onCancel()
                    }
                })
                dialog.show(
                    childFragmentManager,
                    RESET_FIDO_AUTHENTICATOR_DIALOG_TAG
                )
            }
        }
    }

    /**
     * Unlike onTokenRequested, this shows the one-time-code screen with true.
     */
    override fun onShowOtpScreen() {
        activity?.runOnUiThread {
            showOtpScreen(true)
        }
    }

    /**
     * The biometric flag is set on every call, but a prompt is built only when none is live, so
     * repeat calls do not stack prompts.
     */
    fun createBiometricPrompt(
        authChallengeContainer: AuthChallengeContainer,
        isFidoAuthentication: Boolean = false
    ) {
        baseViewModel.disableBiometricFlag(isFidoAuthentication)
        if (biometricPrompt == null) {
            biometricPrompt = BiometricHelper.showBiometricPrompt(
                this,
                getString(R.string.use_biometric_title),
                "",
                getString(R.string.use_biometric_description),
                getString(R.string.cancel),
                createBiometricAuthCallback(authChallengeContainer.transactionId, isFidoAuthentication)
            )
        }
    }

    /**
     * Idle means no locked, not-enrolled or progress dialog and no live prompt.
     */
    fun isBiometricIdle(): Boolean {
        return findFragmentByTag(BIOMETRIC_LOCKED_DIALOG_TAG) == null &&
                findFragmentByTag(BIOMETRIC_NOT_ENROLLED_DIALOG_TAG) == null &&
                findFragmentByTag(AUTH_PROGRESS_DIALOG_TAG) == null &&
                biometricPrompt == null
    }

    /**
     * Reports false when there is no view, so callers then act as if no time-out dialog is
     * showing.
     */
    private fun isTimeOutDialogShowingNow(): Boolean {
        return view?.let {
            childFragmentManager.findFragmentByTag(TIME_OUT_DIALOG_TAG) is InfoDialogFragment
        } ?: false
    }

    /**
     * The dialog is dismissed first. Time-out calls isTimedOut, attempt denies the stored
     * challenge, locked and not-enrolled cancel it, and any other type is only dismissed; with no
     * stored challenge, nothing further runs.
     */
    override fun onDialogAction(type: InfoDialogFragment.DialogType, fragment: InfoDialogFragment) {
        fragment.dismiss()
        if (type == InfoDialogFragment.DialogType.TIME_OUT) {
            isTimedOut()
        } else if (type == InfoDialogFragment.DialogType.BIOMETRIC_ATTEMPT) {
            baseViewModel.getAuthChallengeContainerState()?.transactionId?.let {
                denyAuthChallenge(it)
            }
        } else if (type == InfoDialogFragment.DialogType.BIOMETRIC_LOCKED || type == InfoDialogFragment.DialogType.BIOMETRIC_NOT_ENROLLED) {
            baseViewModel.getAuthChallengeContainerState()?.transactionId?.let {
                cancelChallenge(it)
            }
        }
    }

    /**
     * Reactions to the outcomes of the biometric prompt.
     */
    interface BiometricCallback {
        fun onBiometricNotEnrolled()

        fun onBiometricLocked()

        fun onCancelChallenge(transactionId: String)

        fun onAuthFailed(transactionId: String)

        fun onAuthApproved(transactionId: String, isFidoAuthentication: Boolean)

        fun onAuthDeclined(transactionId: String)

        fun onAttemptRequested(transactionId: String)
    }

    /**
     * These tags are the keys that the child fragment manager lookups in this class use to find
     * and dismiss each dialog.
     */
    companion object {
        /**
         * Simple name of this base class, used as the default analytics tag and the flow launcher
         * tag.
         */
        val TAG: String = BaseAuthFragment::class.java.simpleName

        const val FIDO_REGISTER_DIALOG_TAG = "fido_register_dialog"
        const val RESET_FIDO_AUTHENTICATOR_DIALOG_TAG = "reset_fido_authenticator_dialog"
        const val SIGN_DIALOG_TAG = "sign_dialog"
        const val TIME_OUT_DIALOG_TAG = "time_out_dialog"
        const val AUTH_PROGRESS_DIALOG_TAG = "auth_progress_dialog_tag"
        const val BIOMETRIC_NOT_ENROLLED_DIALOG_TAG = "biometric_not_enrolled_dialog"
        const val BIOMETRIC_LOCKED_DIALOG_TAG = "biometric_locked_dialog"
        const val BIOMETRIC_ATTEMPT_DIALOG_TAG = "biometric_attempt_dialog"
        const val NETWORK_DIALOG_TAG = "network_dialog"
        const val ERROR_DIALOG_TAG = "error_dialog"
        const val DISABLED_DIALOG_TAG = "disabled_dialog"
    }
}
