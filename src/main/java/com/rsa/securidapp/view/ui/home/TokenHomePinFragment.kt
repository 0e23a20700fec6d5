/*
 * Drives the device PIN and biometric screens of the token home view: it opens create, enter,
 * reset and error dialogs, reacts to their listener callbacks, and runs biometric or
 * device-credential prompts. Dialog and prompt callbacks pass pins and flow codes to the view
 * model through storePin, updatePinWithOld, clearPin or authenticateWithCredential.
 * handleMfaAuthPinStatus takes a Result carrying a string and a flow code and turns its status
 * into the next dialog or a success screen. Because the integer FLOW_ codes travel with each pin
 * as the second half of that pair, the same status can lead to different screens. The latest
 * create, enter and credential dialogs and the view-code prompt are kept in fields so later
 * callbacks can dismiss or cancel them, while the stored crypto object and the pending pin live in
 * the view model.
 */
package com.rsa.securidapp.view.ui.home

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricPrompt
import com.rsa.securidapp.R
import com.selrifen.annotation.FunctionGroup
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import jh.Result
import lh.ActivityUtils
import lh.BiometricHelper
import lh.DebugLogger
import lh.Logger
import oh.ConfirmDialog
import oh.DialogType
import rh.CreatePinDialog
import rh.CredentialDialog
import rh.EnterPinDialog
import views.PinFlow

/**
 * Implements all four dialog listener interfaces itself. Each dialog it shows is wired back to
 * this fragment, either with setListener(this) or, for the confirm dialog, by passing the fragment
 * as the first argument to newInstance.
 */
@FunctionGroup(name = "obfuscation")
open class TokenHomePinFragment :
    TokenHomeBaseFragment(),
    CreatePinDialog.Listener,
    CredentialDialog.Listener,
    ConfirmDialog.Listener,
    EnterPinDialog.Listener {

    /**
     * Holds the last dialog from showInvalidPinDialog, which onDialogCancel dismisses. Dialogs
     * shown through showDialog are not kept here.
     */
    private var credentialDialog: CredentialDialog? = null
    /**
     * Holds the last dialog from showPinEntryDialog and is replaced on each show. onPinEntered,
     * onCancel and onDialogTagResult dismiss it.
     */
    private var enterPinDialog: EnterPinDialog? = null
    /**
     * Holds the last dialog from showPinDialog. onNewPinEntered and onCreatePinCancel dismiss it.
     */
    private var createPinDialog: CreatePinDialog? = null
    /**
     * Holds the prompt returned by BiometricHelper.showBiometricPrompt. It is cancelled on pause,
     * after a failed match when there are two or more tokens, and by checkBiometricState when a
     * prompt already exists. No code in this class sets it back to null, so once a prompt has been
     * shown, checkBiometricState takes its cancel branch.
     */
    private var viewCodePrompt: BiometricPrompt? = null

    /**
     * Steps of the pin setup that follows the biometric or device-credential check started by
     * startBiometricOrCredentialAuth. Only the private pinSetupListener implements it here.
     */
    interface PinSetupListener {
        fun onPinSetupDone()
        fun onDeviceLockRequested()
        fun onCreatePinRetry()
        fun onCreatePinConfirmed()
    }

    /**
     * Every branch except onDeviceLockRequested calls finishBiometricAuth first. This moves the
     * view model out of its biometric check before the next dialog or refresh happens.
     */
    private val pinSetupListener = object : PinSetupListener {

        override fun onPinSetupDone() {
            viewModel.finishBiometricAuth()
            createPinDialog()
        }

        override fun onDeviceLockRequested() {

            val keyguardManager =
                requireContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

            // Without a secure lock screen there is no credential to confirm, so the method
            // returns and no dialog follows.
            if (!keyguardManager.isKeyguardSecure) return

            DebugLogger.log("Create Pin show device lock screen when biometric HW not present")

            // The outcome arrives in deviceCredentialLauncher, which opens the create-pin dialog
            // only on RESULT_OK.
            deviceCredentialLauncher.launch(
                keyguardManager.createConfirmDeviceCredentialIntent(null, null)
            )
        }

        override fun onCreatePinRetry() {
            viewModel.finishBiometricAuth()
            val title = getString(R.string.pin_not_set_title)
            // showDeviceNotSecure fills in its default pin-not-set description.
            showDeviceNotSecure(title)
        }

        override fun onCreatePinConfirmed() {
            viewModel.finishBiometricAuth()
            // No pin is created on this path; the token list is only refreshed.
            refreshTokenList()
        }
    }

    @JvmField
    val biometricAuthCallback =
        object : BiometricPrompt.AuthenticationCallback() {

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                Logger.d("onAuthenticationError", errorCode.toString())
                DebugLogger.log("TokenHomePin Biometric Authentication Error:- $errorCode - $errString")
                // ERROR_HW_NOT_PRESENT falls back to confirming the lock screen. No enrolled
                // biometrics or no device credential shows the not-secure dialog. Any other error,
                // user cancel included, only refreshes the list.
                when (errorCode) {
                    BiometricPrompt.ERROR_NO_BIOMETRICS,
                    BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL -> {
                        pinSetupListener.onCreatePinRetry()
                    }

                    BiometricPrompt.ERROR_HW_NOT_PRESENT -> pinSetupListener.onDeviceLockRequested()
                    else -> {
                        pinSetupListener.onCreatePinConfirmed()
                    }
                }
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                // A successful match goes straight on to the create-pin dialog.
                pinSetupListener.onPinSetupDone()
            }
        }

    /**
     * Device Credential Activity Result
     */
    val deviceCredentialLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            when (result.resultCode) {
                // RESULT_OK means the lock screen was passed, so the same path as a biometric
                // success follows.
                Activity.RESULT_OK -> {
                    DebugLogger.log("Create Pin Device lock screen credential Entered")
                    viewModel.finishBiometricAuth()
                    createPinDialog()
                }

                else -> {
                    // Any other result code, cancel included, is only logged and no dialog
                    // follows.
                    logMessage("Device Pin entry is canceled")
                }
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The base class sets up the view first. checkBiometricState then reopens the view-code
        // prompt when a crypto object is stored, and may start the create-pin check.
        super.onViewCreated(view, savedInstanceState)
        // Prevent duplicate auth triggers
        checkBiometricState()
    }

    /**
     * Reports the outcomes of the view-code prompt built by createBiometricCallback and of the
     * view-code dialog handlers at the end of the class.
     */
    interface BiometricResultListener {

        fun onBiometricCancel()
        fun onBiometricFailure()
        fun onBiometricRetry()
        fun onBiometricCrypto(cryptoObject: BiometricPrompt.CryptoObject?)
        fun onBiometricSuccess()
    }

    private val biometricListener = object : BiometricResultListener {

        override fun onBiometricCancel() {
            viewModel.showBiometricAttemptDialog()
        }

        override fun onBiometricFailure() {
            logMessage("Biometric authentication failed for viewing Credential.")

            // With two or more tokens, a failed match cancels the prompt and shows the attempt
            // dialog. With fewer, startAuthChallenge runs and the prompt stays open. For example,
            // 3 tokens cancel and show the dialog, while 1 token starts the challenge.
            if (viewModel.getTokenCount() >= 2) {
                viewCodePrompt?.cancelAuthentication()
                viewModel.showBiometricAttemptDialog()
            } else {
                viewModel.startAuthChallenge()
            }
        }

        override fun onBiometricRetry() {
            viewModel.showBiometricAttemptDialog()
        }

        override fun onBiometricCrypto(cryptoObject: BiometricPrompt.CryptoObject?) {

            // The prompt is cancelled first. storeCrypto then keeps the object where
            // getStoredCrypto can read it, which the VIEW_CODE status and checkBiometricState both
            // use.
            viewModel.cancelBiometricPrompt()
            viewModel.storeCrypto(cryptoObject)

            // FLOW_BIOMETRIC marks the biometric path. handlePinAuthResult treats 6 as biometric success
            // and skips the pin length check.
            getProtectionToken(type = FLOW_BIOMETRIC)
        }

        // A cancel by the system (the screen paused, or the prompt cancelled after a failed
        // match) is no failed attempt: nothing more is shown.
        override fun onBiometricSuccess() {
        }

    }

    /**
     * The description defaults to the pin-not-set text. RESET_ERROR with FLOW_PIN_FORGOT passes
     * its own title and keeps this default.
     */
    fun showDeviceNotSecure(
        title: String,
        description: String = getString(R.string.pin_not_set_desc)
    ) {
        logMessage("The device does not have biometric and passcode.")
        showSuccessDialogWithDefaults(
            dialogType = DialogType.DialogKind.NO_DEVICE_CREDENTIAL,
            title = title,
            description = description,
            dialogTag = DEVICE_NOT_SECURE_TAG
        )
    }

    /**
     * The dialog tags also serve as lookup keys in childFragmentManager. The FLOW_ codes travel
     * with pins through the view model and come back in the Result pair. VIEW_TYPE and
     * PIN_CHANGED_TYPE are string markers used by savePin, createPinDialog and REMOVE_SUCCESS
     * data.
     */
    companion object {
        val TAG: String = TokenHomePinFragment::class.java.simpleName
        const val DEVICE_CREDENTIAL_DIALOG_TAG = "device_credential_dialog"
        const val CREATE_PIN_DIALOG_TAG = "create_pin_dialog"
        const val RESET_PIN_DIALOG_TAG = "reset_pin_dialog"
        const val PIN_LOCKED_DIALOG_TAG = "pin_locked_dialog"
        const val ENTER_PIN_DIALOG_TAG = "enter_pin_dialog"
        const val ENTER_OLD_PIN_DIALOG_TAG = "enter_old_pin_dialog"
        const val AUTH_PIN_SUCCESS_TAG = "auth_pin_success"
        const val PIN_SETTINGS_DIALOG_TAG = "pin_settings_dialog"
        const val DEVICE_NOT_SECURE_TAG = "device_not_secure"
        const val PIN_UN_SUCCESS_DIALOG_TAG = "pin_un_success_dialog"
        const val FLOW_PIN_RESET = 2
        const val FLOW_PIN_FORGOT = 3
        const val FLOW_PIN_ENTRY = 1
        const val FLOW_BIOMETRIC = 6
        const val FLOW_PIN_CREATED = 0

        const val FLOW_PIN_LENGTH_CHANGE = 8
        const val FLOW_PROTECTION_TOKEN = 4

        const val VIEW_TYPE = "view"
        const val PIN_CHANGED_TYPE = "pin_changed"
    }

    /**
     * credType is the flow code from an INVALID_PIN result. FLOW_PIN_RESET means the old pin was
     * wrong, so the pin state is kept and the dialog is typed OLD_INVALID_PIN, which onPinResult
     * turns into the reset dialog. Any other code resets the pin state and leads back to pin
     * entry.
     */
    fun showInvalidPinDialog(credType: Int) {
        logMessage("Invalid pin dialog displayed.")
        // Prevent showing the dialog if it is already visible — avoids duplicate stacking of UI dialogs
        if (childFragmentManager.findFragmentByTag(PIN_UN_SUCCESS_DIALOG_TAG) == null) {
            if (credType != FLOW_PIN_RESET) {
                viewModel.resetPinState()
            }

            val type = if (credType != FLOW_PIN_RESET) {
                CredentialDialog.Type.INVALID_PIN
            } else {
                CredentialDialog.Type.OLD_INVALID_PIN
            }

            // To show information about invalid pin state and error description message
            val builder = CredentialDialog.Builder(type).apply {
                title = getString(R.string.error_occurred)
                // The description joins two strings with a space; the second is formatted with the
                // remaining attempt count from the view model.
                description = getString(R.string.unsuccessful_authentication) + " " +
                    getString(R.string.pin_attempts_left, viewModel.getPinAttemptsLeft())
                positiveText = getString(R.string.try_again)
                negativeText = getString(R.string.cancel)
            }
            // Kept in credentialDialog so onDialogCancel can dismiss it. It is not cancelable, so
            // the user has to pick a button.
            credentialDialog = CredentialDialog.newInstance(builder)
            credentialDialog?.apply {
                isCancelable = false
                setListener(this@TokenHomePinFragment)
            }
            credentialDialog?.show(
                childFragmentManager,
                PIN_UN_SUCCESS_DIALOG_TAG
            )

        }
    }

    /**
     * Shows pin locked dialog
     */
    fun showPinLockedDialog() {
        logMessage("Pin Locked.")
        val type = CredentialDialog.Type.PIN_LOCKED
        val title = getString(R.string.pin_locked_title)
        val message = getString(R.string.pin_locked_desc)

        // The text is upper-cased with the default locale, so case rules follow the device
        // language.
        val positiveText = getString(R.string.reset_pin).uppercase(Locale.getDefault())
        val builder = CredentialDialog.Builder(type).apply {
            this.title = title
            this.description = message
            this.positiveText = positiveText
            this.negativeText = getString(R.string.cancel)
        }
        // Shown through showDialog, which does not keep the instance in a field.
        showDialog(builder, PIN_LOCKED_DIALOG_TAG)

        addAnalytics("EVENT_CAS_DEVICE_PIN_LOCKED", TAG)
    }

    /**
     * Defaults to the forgot flow at the minimum length from policy. The PIN_LOCKED and
     * onDialogTagResult paths pass the current pin length instead.
     */
    fun showResetPinDialog(
        type: CreatePinDialog.Type = CreatePinDialog.Type.FORGOT_PIN,
        pinLength: Int = viewModel.getPinMinLength()
    ) {
        resetPinDialog(pinLength, type)
    }

    /**
     * Handle the valid type after validate pin.
     */
    override fun onPinResult(tag: CredentialDialog.Type, data: String) {
        // For example, after a wrong pin, "try again" arrives as INVALID_PIN. If the view model
        // now reports the pin locked, the locked dialog opens; otherwise the entry dialog reopens.
        when (tag) {
            CredentialDialog.Type.INVALID_PIN -> {
                if (viewModel.isPinLocked()) {
                    showPinLockedDialog()
                } else {
                    enterPinDialog()
                }
            }

            CredentialDialog.Type.PIN_LOCKED -> showResetPinDialog(pinLength = viewModel.getPinLength())
            CredentialDialog.Type.OLD_INVALID_PIN -> showResetPinDialog(
                CreatePinDialog.Type.RESET_PIN
            )
            // FLOW_PIN_RESET marks the reset flow and FLOW_PIN_FORGOT the forgot flow. verifyDeviceCredential picks
            // the prompt type from this code.
            CredentialDialog.Type.DEVICE_CREDENTIAL_RESET -> verifyDeviceCredential(data, FLOW_PIN_RESET)
            CredentialDialog.Type.DEVICE_CREDENTIAL_FORGOT -> verifyDeviceCredential(data, FLOW_PIN_FORGOT)
            else -> {}
        }
    }

    /**
     * Shows pin setting changed dialog
     */
    fun showPinSettingsDialog() {
        val type = DialogType.DialogKind.PIN_SETTING
        val title = getString(R.string.token_code_setting_changed)
        val message = getString(R.string.token_code_setting_changed_des)
        showSuccessDialogWithDefaults(
            dialogType = type,
            title = title,
            description = message,
            dialogTag = PIN_SETTINGS_DIALOG_TAG
        )
    }

    /**
     * Only credentialDialog is dismissed, with state loss allowed, so this can run after the
     * fragment state is saved.
     */
    override fun onDialogCancel() {
        credentialDialog?.dismissAllowingStateLoss()
        refreshTokenList()
    }

    /**
     * The type string is not used. The entry dialog closes and the reset dialog opens at the
     * current pin length.
     */
    override fun onDialogTagResult(type: String) {
        enterPinDialog?.dismissAllowingStateLoss()

        ActivityUtils.hideKeyboard(this)
        showResetPinDialog(pinLength = viewModel.getPinLength())
    }

    /**
     * Callback listener to create a pin from create pin dialog
     */
    override fun onNewPinEntered(newPin: String, pin: String, type: CreatePinDialog.Type) {
        // An empty pin means there is no existing pin to check, so clearPin receives only the new
        // pin. Otherwise updatePinWithOld gets FLOW_PIN_LENGTH_CHANGE for a length change, which
        // the PIN_UPDATED status later routes to onPinUpdated, or FLOW_PIN_CREATED.
        if (pin.isEmpty()) {
            viewModel.clearPin(newPin, requireContext())
        } else {
            viewModel.updatePinWithOld(
                requireContext(), pin, newPin,
                if (type == CreatePinDialog.Type.PIN_LENGTH_CHANGED) FLOW_PIN_LENGTH_CHANGE else FLOW_PIN_CREATED
            )
        }
        createPinDialog?.dismissAllowingStateLoss()
    }

    /**
     * The new pin rides in the device-credential dialog and returns as data in onPinResult, which
     * hands it to verifyDeviceCredential. The pin argument is not used, and other types do
     * nothing.
     */
    override fun onResetPinRequested(pin: String, newPin: String, type: CreatePinDialog.Type) {
        when (type) {
            CreatePinDialog.Type.FORGOT_PIN ->
                showDeviceCredentialDialog(newPin, CredentialDialog.Type.DEVICE_CREDENTIAL_FORGOT)
            CreatePinDialog.Type.RESET_PIN ->
                showDeviceCredentialDialog(newPin, CredentialDialog.Type.DEVICE_CREDENTIAL_RESET)
            else -> {}
        }
    }

    /**
     * Cancelling pin creation dismisses the dialog and refreshes the token list, with no call to
     * the view model.
     */
    override fun onCreatePinCancel() {
        createPinDialog?.dismissAllowingStateLoss()
        refreshTokenList()
    }

    /**
     * Both branches hand the pin on before the entry dialog is dismissed.
     */
    override fun onPinEntered(tag: EnterPinDialog.Type, pin: String, oldPin: String) {
        if (tag == EnterPinDialog.Type.ENTER_OLD_PIN) {
            // FLOW_PIN_RESET marks the old-pin update. RESET_ERROR and OLD_PIN_REQUIRED with type 2 reopen
            // the old-pin dialog.
            viewModel.updatePinWithOld(requireContext(), pin, oldPin, FLOW_PIN_RESET)
        } else {
            // Normal entry goes through getProtectionToken with its default type, FLOW_PIN_ENTRY.
            getProtectionToken(pin)
        }

        enterPinDialog?.dismissAllowingStateLoss()
    }

    /**
     * The keyboard is hidden before the dialog closes, and then the list is refreshed.
     */
    override fun onCancel() {
        ActivityUtils.hideKeyboard(this)
        enterPinDialog?.dismissAllowingStateLoss()
        refreshTokenList()
    }

    /**
     * Shows reset dialog to ask new pin
     */
    fun resetPinDialog(
        pinMinLength: Int,
        type: CreatePinDialog.Type = CreatePinDialog.Type.RESET_PIN
    ) {
        // Only the log text differs between reset and forgot; both use the reset title.
        if (type == CreatePinDialog.Type.RESET_PIN) {
            logMessage("Reset pin dialog displayed.")
        } else {
            logMessage("Forgot pin dialog displayed.")
        }
        val builder = CreatePinDialog.Builder(type).apply {
            this.pinLength = pinMinLength
            title = getString(R.string.reset_pin)
            // The minimum length is passed to the description as a string format argument.
            description = getString(R.string.create_device_pin_desc, pinMinLength.toString())
        }
        showPinDialog(builder, RESET_PIN_DIALOG_TAG)
    }

    /**
     * Shows create pin dialog
     * @param type - [PIN_CHANGED_TYPE] when the pin length policy changed, otherwise a new pin is created
     * @param pin - pin handed on to the dialog
     */
    fun createPinDialog(type: String = "default", pin: String = "") {
        logMessage("Create pin dialog displayed.")
        // Any type other than PIN_CHANGED_TYPE, including the default "default", creates a new
        // pin.
        val pinType = if (type == PIN_CHANGED_TYPE) {
            CreatePinDialog.Type.PIN_LENGTH_CHANGED
        } else {
            CreatePinDialog.Type.CREATE_PIN
        }
        CreatePinDialog.Builder(pinType).apply {
            title = getString(R.string.create_pin)
            // pinLength is set before description inside apply, so the description is formatted
            // with the view model's current length.
            pinLength = viewModel.getPinLength()
            description = if (type == PIN_CHANGED_TYPE) {
                getString(R.string.create_device_pin_change_desc, pinLength.toString())
            } else {
                getString(R.string.create_device_pin_desc, pinLength.toString())
            }
            // handlePinAuthResult passes the verified pin here for a length change; otherwise it
            // stays empty.
            this.pin = pin
        }.also { showPinDialog(it, CREATE_PIN_DIALOG_TAG) }
    }

    fun showPinDialog(builder: CreatePinDialog.Builder, tag: String) {
        // Overwrites createPinDialog, so the callbacks can dismiss only the latest instance.
        createPinDialog = CreatePinDialog.newInstance(builder)
        createPinDialog?.apply {
            isCancelable = false
            setListener(this@TokenHomePinFragment)
        }
        createPinDialog?.show(childFragmentManager, tag)
    }

    /**
     * Show enter dialog to easily unlock token & tokenCode
     */
    fun enterPinDialog(type: String = VIEW_TYPE) {
        logMessage("Enter pin dialog displayed.")
        EnterPinDialog.Builder().apply {
            title = mContext.getString(R.string.enter_pin)
            // The re-verify text is chosen when the view model reports isReVerify.
            description = if (viewModel.isReVerify()) {
                mContext.getString(R.string.enter_pin_re_verify_desc)
            } else {
                mContext.getString(R.string.enter_pin_desc)
            }
            // The type string, VIEW_TYPE by default, goes into the builder's pin field.
            pin = type
        }.also { showPinEntryDialog(it, ENTER_PIN_DIALOG_TAG) }
    }

    /**
     * To enter old pin of new length update
     */
    fun showOldPinDialog(oldPin: String) {
        logMessage("Old pin dialog displayed.")
        EnterPinDialog.Builder().apply {
            title = getString(R.string.enter_old_pin_title)
            description = getString(R.string.enter_old_pin_message)
            // ENTER_OLD_PIN makes onPinEntered send both pins to updatePinWithOld instead of
            // getProtectionToken.
            type = EnterPinDialog.Type.ENTER_OLD_PIN
            pin = oldPin
        }.also { showPinEntryDialog(it, ENTER_OLD_PIN_DIALOG_TAG) }
    }

    fun showPinEntryDialog(builder: EnterPinDialog.Builder, tag: String) {
        // Overwrites enterPinDialog. show runs on the new instance only after isCancelable and the
        // listener are set.
        enterPinDialog = EnterPinDialog.newInstance(builder)
        enterPinDialog?.apply {
            isCancelable = false
            setListener(this@TokenHomePinFragment)
            show(this@TokenHomePinFragment.childFragmentManager, tag)
        }
    }

    /**
     * reset is false for a new pin from a SUCCESS result and true for PIN_UPDATED and PIN_RESET.
     * type is then the flow code, and FLOW_PIN_FORGOT selects the forgot-pin analytics event. The
     * default -1 matches no flow code.
     */
    fun successAuthPinCreation(pin: String, reset: Boolean = false, type: Int = -1) {
        viewModel.clearPinState()
        logMessage("successAuthPinCreation $reset")

        if (!reset) {
            try {
                logMessage("Token Home before create pin policy update ")

                // A pending pin in the view model makes the new pin go straight on with
                // FLOW_PIN_CREATED.
                if (viewModel.pendingPin != null) {
                    getProtectionToken(pin, FLOW_PIN_CREATED)
                }

                // Exceptions from these policy calls are caught and logged, so the success dialog
                // below still shows.
                viewModel.refreshPinPolicy()
                if (viewModel.isPolicyChanged(requireContext())) {
                    viewModel.updatePolicy("", requireContext())
                }
                logMessage("Token Home after create pin policy update ")
                logMessage("Pin created.")
                addAnalytics("EVENT_CAS_DEVICE_PIN_CREATED", TAG)

            } catch (e: Exception) {
                logMessage("successAuthPinCreation ${e.message}")
            }
        } else {
            if (type == FLOW_PIN_FORGOT) {
                logMessage("New pin set with Forgot Pin flow.")
                addAnalytics("EVENT_CAS_FORGOT_PIN_COMPLETED", TokenHomeBaseFragment.TAG)
            } else {
                logMessage("New pin set with Reset Pin flow.")
                addAnalytics("EVENT_CAS_RESET_PIN_COMPLETED", TokenHomeBaseFragment.TAG)
            }
            // The pending pin is sent unless all four policy checks are true. For example, if
            // policy and all-policy changed but the pin length did not, the whole condition is
            // false, the negation is true, and getProtectionToken runs.
            if (!(viewModel.isPolicyChanged(requireContext()) && viewModel.isAllPolicyChanged(
                    requireContext()
                ) &&
                viewModel.isPinLengthChanged() && viewModel.isPinPolicyUpdated(tokenAdapter?.getTokens()))
            ) {
                if (viewModel.pendingPin != null) {
                    getProtectionToken(pin, FLOW_PIN_CREATED)
                }
            }
        }
        // The stored length comes from the new pin, so a 6-character pin stores 6, before the
        // success dialog appears.
        viewModel.setPinLength(pin.length)
        val dialogType = DialogType.DialogKind.PIN_CREATE_SUCCESS
        val title = getString(R.string.reg_success_title)
        val message = if (reset) {
            getString(R.string.reset_pin_success_title)
        } else {
            getString(R.string.success_pin_creation_title)
        }
        showSuccessDialogWithDefaults(
            dialogType = dialogType,
            title = title,
            description = message,
            dialogTag = AUTH_PIN_SUCCESS_TAG
        )
    }

    /**
     * Follows the same steps as the tail of successAuthPinCreation, without the policy refresh and
     * always with the creation message.
     */
    fun onPinUpdated(pinValue: String) {
        viewModel.clearPinState()
        logMessage("Pin updated successfully for new length.")
        addAnalytics("EVENT_CAS_DEVICE_PIN_UPDATED", TAG)
        if (viewModel.pendingPin != null) {
            getProtectionToken(pinValue, FLOW_PIN_CREATED)
        }

        viewModel.setPinLength(pinValue.length)
        val type = DialogType.DialogKind.PIN_CREATE_SUCCESS
        val title = getString(R.string.reg_success_title)
        val message = getString(R.string.success_pin_creation_title)
        showSuccessDialogWithDefaults(
            dialogType = type,
            title = title,
            description = message,
            dialogTag = AUTH_PIN_SUCCESS_TAG
        )
    }

    fun scheduleBiometricCheck() {
        // Safe binding access
        val container = binding?.container

        // Posted to the container's queue, so the adapter update runs later on the main thread.
        // Without a binding nothing runs.
        container?.post {
            tokenAdapter?.updatePinState(viewModel.isPinSet(requireContext()))
            tokenAdapter?.getTokens()?.let { tokens ->
                // Reset tokens whose protection no longer applies
                tokens.filter {
                    // A token is reset only when it is OTP-protected and its policy changed or a
                    // pin is pending for it. Each such token loses its code and authentication,
                    // gets authState 3, and is redrawn.
                    it.isOtpProtected && (viewModel.isTokenPolicyChanged(it.serialNumber) || it.isPinPending)
                }.forEach { token ->
                    Logger.d("itAuth", token.tokenName + "_____________" + token.tokenType)
                    token.isAuthenticated = false
                    token.otpCode = ""
                    token.authState = 3
                    tokenAdapter?.refreshItem(token, true)
                }
                // Called once after the loop, even when no token matched, but only when the
                // adapter returned a list.
                viewModel.onTokensRefreshed()
            }
        }
    }

    /**
     * Builds a new callback for each view-code prompt, unlike the shared biometricAuthCallback
     * used for pin setup.
     */
    fun createBiometricCallback(): BiometricPrompt.AuthenticationCallback {

        return object : BiometricPrompt.AuthenticationCallback() {

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                Logger.d("onAuthenticationError", errorCode.toString())
                // ERROR_CANCELED reaches the empty onBiometricSuccess. Lockout, the negative
                // button, user cancel and no enrolment call onBiometricCancel. Any other error
                // calls onBiometricRetry. Both of these show the attempt dialog.
                when (errorCode) {
                    BiometricPrompt.ERROR_CANCELED -> {
                        biometricListener.onBiometricSuccess()
                    }

                    BiometricPrompt.ERROR_LOCKOUT,
                    BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                    BiometricPrompt.ERROR_LOCKOUT_PERMANENT,
                    BiometricPrompt.ERROR_USER_CANCELED,
                    BiometricPrompt.ERROR_NO_BIOMETRICS -> {
                        biometricListener.onBiometricCancel()
                    }

                    else -> {
                        biometricListener.onBiometricRetry()
                    }
                }
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                // The prompt unlocked the crypto object it was shown with; a result that does not
                // hand it back means that one.
                biometricListener.onBiometricCrypto(result.cryptoObject ?: viewModel.getStoredCrypto())
            }

            override fun onAuthenticationFailed() {
                // Called for each rejected match while the prompt stays open.
                super.onAuthenticationFailed()
                biometricListener.onBiometricFailure()
            }
        }
    }

    fun handleMfaAuthPinStatus(
        mfaAuthPin: Result<Pair<String, Int>>
    ) {
        logMessage("Token Home create pin status- ${mfaAuthPin.status}")
        // Most branches read data as a pair of a string and a flow code through an unchecked cast.
        when (mfaAuthPin.status) {
            Result.SUCCESS -> {
                // SUCCESS reports a newly created pin, so reset stays false.
                val (pin, _) = mfaAuthPin.data as Pair<String, Int>
                successAuthPinCreation(pin)
            }

            Result.PIN_VERIFIED -> {
                viewModel.resetPinEntryState()
                val (pin, type) = mfaAuthPin.data as Pair<String, Int>
                // FLOW_PIN_CREATED unlocks the tokens at once. FLOW_PIN_RESET opens the reset
                // dialog at the minimum length. Other codes go to handlePinAuthResult, which acts
                // only on entry and biometric codes.
                when (type) {
                    FLOW_PIN_CREATED -> onPinVerified()
                    FLOW_PIN_RESET -> resetPinDialog(viewModel.getPinMinLength())
                    else -> handlePinAuthResult(pin, type)
                }
            }

            Result.VIEW_CODE -> {
                // Without a stored crypto object this status is ignored.
                if (viewModel.getStoredCrypto() != null) {
                    logMessage("Viewing code initiated")
                    showDeviceCredential(viewModel.getStoredCrypto())
                }
            }

            Result.REMOVE_SUCCESS -> {
                val (data, _) = mfaAuthPin.data as Pair<String, Int>
                Logger.d(TAG, "MfaAuthPin.RemoveSuccess data = $data")
                // PIN_CHANGED_TYPE reopens pin creation for the new length. Any other non-empty
                // string removes pin protection, and an empty string does nothing.
                if (data == PIN_CHANGED_TYPE) {
                    createPinDialog(PIN_CHANGED_TYPE)
                } else if (data.isNotEmpty()) {
                    removePinProtectionUI()
                }
            }

            Result.START_PIN_FLOW -> startPinFlow()

            Result.CREATE_PIN -> createPinDialog()

            Result.RESET_ERROR -> {
                dismissAuthProgressDialogs()
                val (pin, type) = mfaAuthPin.data as Pair<String, Int>
                Logger.d("type", type.toString())
                // Only the reset and forgot codes have a branch; any other code just closes the
                // progress dialogs.
                if (type == FLOW_PIN_RESET) {
                    showOldPinDialog(pin)
                } else if (type == FLOW_PIN_FORGOT) {
                    showDeviceNotSecure(getString(R.string.pin_cannot_reset))
                }
            }

            // Sends an empty pin with FLOW_PROTECTION_TOKEN.
            Result.PROTECTION_TOKEN -> getProtectionToken(type = FLOW_PROTECTION_TOKEN)

            Result.PIN_UPDATED -> {
                val (pin, type) = mfaAuthPin.data as Pair<String, Int>
                // FLOW_PIN_LENGTH_CHANGE is the length-change update from onNewPinEntered. Every other type is
                // reported as a reset.
                if (type == FLOW_PIN_LENGTH_CHANGE) {
                    onPinUpdated(pin)
                } else {
                    successAuthPinCreation(pin, true, type)
                }
            }

            Result.PIN_RESET -> {
                val (pin, type) = mfaAuthPin.data as Pair<String, Int>
                // Progress dialogs close before the success dialog shows.
                dismissAuthProgressDialogs()
                successAuthPinCreation(pin, true, type)
            }

            Result.OLD_PIN_REQUIRED -> {
                dismissAuthProgressDialogs()
                val (pin, type) = mfaAuthPin.data as Pair<String, Int>
                if (type == FLOW_PIN_RESET) {
                    showOldPinDialog(pin)
                }
            }

            Result.INVALID_PIN -> {
                val (_, type) = mfaAuthPin.data as Pair<String, Int>
                // The invalid-pin dialog appears only while a pin is still set.
                if (viewModel.isPinSet(requireContext())) {
                    showInvalidPinDialog(type)
                }
            }

            Result.ENTER_PIN -> enterPinDialog()

            else -> {
                // Unhandled statuses close the progress dialogs and log the raw data.
                dismissAuthProgressDialogs()
                Logger.e("getTokenError", mfaAuthPin.data.toString())
            }
        }
    }

    fun handlePinAuthResult(pin: String, type: Int) {
        // Any type other than FLOW_PIN_ENTRY and FLOW_BIOMETRIC is ignored.
        if (type == FLOW_PIN_ENTRY || type == FLOW_BIOMETRIC) {
            addAnalytics("EVENT_CAS_ENTER_PIN_SUCCESS", TAG)

            // The checks run in order, so a policy change wins over an all-policy change. A pin
            // length change forces a new pin only for pin entry (FLOW_PIN_ENTRY), never for biometric
            // entry (FLOW_BIOMETRIC).
            when {
                viewModel.isPolicyChanged(requireContext()) -> {
                    Logger.d("otpProtectedPolicy", "isPolicyChanged")
                    // The stored crypto is dropped first, so a later VIEW_CODE status or
                    // checkBiometricState finds none to reuse.
                    viewModel.storeCrypto(null)
                    savePinForView(pin, VIEW_TYPE)
                }

                viewModel.isAllPolicyChanged(requireContext()) -> {
                    Logger.d("otpProtectedPolicy", "isAllPolicyChanged")
                    // Passing false leaves isPinRemoved false on this path.
                    removePinProtectionUI(false)
                }

                type == FLOW_PIN_ENTRY && viewModel.isPinLengthChanged() -> {
                    Logger.d("otpProtectedPolicy", "isPinLengthChanged")
                    createPinDialog(PIN_CHANGED_TYPE, pin)
                    addAnalytics("EVENT_PIN_LENGTH_CHANGED", TAG)
                }

                else -> {
                    Logger.d("otpProtectedPolicy", "noPolicyChanged")
                    if (type == FLOW_BIOMETRIC) {
                        addAnalytics("EVENT_CAS_VIEWTOKEN_BIOMETRIC_SUCCESS", TAG)
                        logMessage("Biometric authentication successful for viewing Credential.")
                    } else {
                        logMessage("Pin Authentication successful for viewing Credential.")
                    }
                    onPinVerified()
                }
            }
        }
    }

    fun showDeviceCredential(cryptoObject: BiometricPrompt.CryptoObject? = null) {
        // The prompt is hosted on the parent fragment. Without one nothing is shown, and
        // viewCodePrompt keeps its old value.
        val fragment = parentFragment

        fragment?.let {
            val title = getString(R.string.view_token_code_title)
            val description = getString(R.string.view_token_code_des)
            val message = getString(R.string.enter_pin)

            viewCodePrompt = BiometricHelper.showBiometricPrompt(
                it,
                title,
                description,
                message,
                cryptoObject,
                createBiometricCallback()
            )
        }
    }

    fun verifyDeviceCredential(data: String, type: Int) {
        // The request is saved before authenticateWithCredential runs. The forgot flow uses a
        // device-credential prompt, and the reset flow uses a biometric prompt with a cancel
        // button.
        viewModel.saveCredentialRequest(data, type)
        // Each call creates a new single-thread executor and passes it to the view model.
        val biometricExecutor: ExecutorService = Executors.newSingleThreadExecutor()
        val promptInfo = if (type == FLOW_PIN_FORGOT) {
            BiometricHelper.deviceCredentialPromptInfo(
                getString(R.string.verify_credentials),
                getString(R.string.verify_credentials_change_pin)
            )
        } else {
            BiometricHelper.biometricPromptInfo(
                getString(R.string.verify_credentials),
                getString(R.string.verify_credentials_change_pin),
                getString(R.string.cancel)
            )
        }
        requireParentFragment()
        viewModel.authenticateWithCredential(
            requireParentFragment(),
            requireContext(),
            data,
            biometricExecutor,
            promptInfo,
            type
        )
    }

    fun hasBiometricFragment(): Boolean {
        // Checks only this fragment's own child manager.
        return childFragmentManager.fragments.any { it is androidx.biometric.BiometricFragment }
    }

    fun checkBiometricState() {
        // With a stored crypto object, the view-code prompt opens only when there is neither a
        // BiometricFragment child nor an earlier prompt; otherwise the existing prompt is
        // cancelled. The create-pin check below runs whenever biometrics are enabled, whatever
        // this branch did.
        viewModel.getStoredCrypto()?.let { cryptoObject ->
            if (!hasBiometricFragment() && viewCodePrompt == null) {
                showDeviceCredential(cryptoObject)
            } else {
                viewCodePrompt?.cancelAuthentication()
            }
        }
        // auto-trigger biometric/device credentials
        if (viewModel.isBiometricEnabled()) {
            startBiometricOrCredentialAuth()
        }
    }

    override fun onPause() {
        super.onPause()
        // The view-code callback ignores a cancel reported as ERROR_CANCELED.
        viewCodePrompt?.cancelAuthentication()
    }

    fun startPinFlow() {
        when {
            // With a pin already set the user enters it. Without one, the biometric or
            // device-credential check leads to pin creation.
            viewModel.isPinSet(requireContext()) -> enterPinDialog()
            else -> startBiometricOrCredentialAuth()
        }
    }

    /** The reset-PIN flow of the token menu, for a PIN of the given length. */
    fun startPinFlow(action: PinFlow.Action, pinLength: Int) {
        // Any other action is ignored.
        if (action == PinFlow.Action.RESET_PIN) resetPinDialog(pinLength)
    }

    fun startBiometricOrCredentialAuth() {
        logMessage("Initiated biometric or device credentials for creating pin.")
        // The flag is set before authenticate, and the pinSetupListener branches call
        // finishBiometricAuth when the check ends.
        viewModel.isBiometricAuthStarted = true
        BiometricHelper.authenticate(
            this,
            getString(R.string.verify_credentials),
            getString(R.string.confirm_identity),
            biometricAuthCallback
        )
    }

    fun showDeviceCredentialDialog(
        newPin: String = "",
        type: CredentialDialog.Type
    ) {
        // newPin rides in the dialog so that onPinResult receives it back as data. The reset
        // variant has an empty title.
        if (type == CredentialDialog.Type.DEVICE_CREDENTIAL_RESET) {
            logMessage("Reset pin initiated.")
        } else {
            logMessage("Forgot pin initiated.")
        }
        val builder = CredentialDialog.Builder(type).apply {
            pin = newPin
            title = if (type == CredentialDialog.Type.DEVICE_CREDENTIAL_RESET) {
                ""
            } else {
                getString(R.string.forgot_credential_title)
            }
            description = if (type == CredentialDialog.Type.DEVICE_CREDENTIAL_RESET) {
                getString(R.string.reset_credentials_message)
            } else {
                getString(R.string.forgot_credential_des)
            }
            positiveText = getString(R.string.ok)
            negativeText = getString(R.string.cancel)
        }
        showDialog(builder, DEVICE_CREDENTIAL_DIALOG_TAG)
    }

    fun showDialog(builder: CredentialDialog.Builder, tag: String) {
        CredentialDialog.newInstance(builder).apply {
            isCancelable = false
            setListener(this@TokenHomePinFragment)
            show(this@TokenHomePinFragment.childFragmentManager, tag)
        }
    }

    fun showConfirmDialog(
        type: ConfirmDialog.Type,
        title: String,
        description: String,
        tag: String
    ) {
        // The confirm dialog takes this fragment as its listener through newInstance.
        // onDialogAction refreshes the list whatever the type.
        val dialog = ConfirmDialog.newInstance(this, type, title, description)
        dialog.isCancelable = false
        dialog.show(childFragmentManager, tag)
    }

    /**
     * Called with no arguments, this sends an empty pin with type FLOW_PIN_ENTRY.
     */
    fun getProtectionToken(
        pin: String = "",
        type: Int = FLOW_PIN_ENTRY
    ) {
        viewModel.storePin(mContext, pin, type)
    }

    override fun onDialogAction(type: ConfirmDialog.Type) {
        refreshTokenList()
    }

    fun savePinForView(pin: String, pinType: String) {
        // pinType is a string marker such as VIEW_TYPE.
        viewModel.savePin(pin, requireContext(), pinType)
    }

    fun onPinVerified() {
        // The current adapter tokens, which may be null, go to the view model before the list is
        // refreshed.
        viewModel.onPinVerified(requireContext(), tokenAdapter?.getTokens())
        refreshTokenList()
    }

    fun removePinProtectionUI(isRemoved: Boolean = true) {
        // isPinProtectionEnabled is set to true before disablePinProtection runs. isRemoved is
        // false only on the all-policy path in handlePinAuthResult.
        viewModel.isPinProtectionEnabled = true
        viewModel.isPinRemoved = isRemoved
        viewModel.disablePinProtection(requireContext())
        showPinSettingsDialog()
    }

    /**
     * The positive button continues to the create-pin dialog, while the negative button only
     * refreshes the list.
     */
    private fun onCreatePinDialogPositive(dialog: DialogInterface, which: Int) {
        Logger.info(TAG, "Biometric Authentication success ")
        pinSetupListener.onPinSetupDone()
    }

    private fun onCreatePinDialogNegative(dialog: DialogInterface, which: Int) {
        Logger.info(TAG, "Biometric Authentication cancelled ")
        pinSetupListener.onCreatePinConfirmed()
    }

    /**
     * Only logs; no listener is called.
     */
    private fun onCreatePinDialogFailed(view: View) {
        Logger.info(TAG, "Biometric Authentication failed ")
    }

    /**
     * Builds a crypto object through BiometricHelper and hands it to onBiometricCrypto, as a
     * prompt success would.
     */
    private fun onViewCodeDialogPositive(dialog: DialogInterface, which: Int) {
        Logger.info(TAG, "Biometric Authentication success ")
        biometricListener.onBiometricCrypto(BiometricHelper.createCryptoObject(requireContext()))
    }

    private fun onViewCodeDialogNegative(dialog: DialogInterface, which: Int) {
        Logger.info(TAG, "Biometric Authentication cancelled ")
        biometricListener.onBiometricCancel()
    }

    /**
     * Takes the same path as a rejected prompt match, so the token-count rule in
     * onBiometricFailure applies.
     */
    private fun onViewCodeDialogFailed(view: View) {
        Logger.info(TAG, "Biometric Authentication failed ")
        biometricListener.onBiometricFailure()
    }
}
