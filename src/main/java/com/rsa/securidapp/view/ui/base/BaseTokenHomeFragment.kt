/*
 * Turns the outcomes of token import and registration into dialogs and sends the user's answers
 * back to hooks that subclasses implement. handleMfaTokenResult dispatches on the result's data. A
 * ChallengeSource.Payload goes to handleMfaError, a String is handled by its code, and anything
 * else goes to handleErrorResult. Outcome dialogs are DialogType instances, whose button reaches
 * onErrorDialogAction. Confirmation and retry dialogs are ErrorDialog instances built by
 * showTokenDialog, whose buttons reach onPositiveAction or onNegativeAction together with their
 * string payload. successDialog and genericErrorDialog write a value into the view model's dialog
 * state, and the SUCCESS branch of onErrorDialogAction reads it back, so the show step must come
 * before the action.
 */
package com.rsa.securidapp.view.ui.base

import android.content.Context
import android.content.Intent
import android.text.InputType
import androidx.fragment.app.Fragment
import com.rsa.securidapp.R
import com.rsa.securidapp.view.ui.home.TokenHomeBaseFragment
import com.selrifen.annotation.FunctionGroup
import jh.ServiceResult
import lh.ActivityUtils
import lh.AnalyticsTracker
import lh.ScreenCapture
import oh.ChallengeSource
import oh.DialogType
import oh.ErrorDialog
import oh.ImportViewModel
import oh.InputDialog
import rh.ResetDialog
import hh.AppStateHolder

@FunctionGroup(name = "obfuscation")
abstract class BaseTokenHomeFragment : BaseAuthFragment(),
    DialogType.Listener,
    ResetDialog.Listener,
    ErrorDialog.Listener {

    /**
     * Assigned in onAttach; reading it before the fragment is attached throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mContext: Context

    /** The model of the screen's imports: the token home's or the register screen's. */
    abstract val viewModel: ImportViewModel

    /**
     * Calls requireContext on every read, so it throws IllegalStateException when the fragment is
     * not attached.
     */
    val requiredContext: Context get() = requireContext()

    /**
     * The handlers below call this with true before they show an outcome dialog, and
     * onErrorDialogAction calls it with false once that dialog is answered.
     */
    abstract fun setProgressVisible(isVisible: Boolean)
    /**
     * Invoked when the user confirms the DUPLICATED dialog.
     */
    abstract fun onDuplicatedTokenAction()
    /**
     * Receives the URL that showUntrustedCertificateDialog stored as the dialog payload.
     */
    abstract fun onUntrustedCertificateAccepted(baseTokenName: String)
    /**
     * Receives a fully configured builder from showActivationCodeDialog; the subclass decides how
     * to show it.
     */
    abstract fun showInputDialog(builder: InputDialog.Builder, tokenName: String)
    abstract fun showPasswordInputDialog(builder: InputDialog.Builder, tokenName: String)
    /**
     * Invoked from onPositiveAction with the dialog payload. NETWORK and RETRY dialogs pass true
     * for showMessage and ERROR dialogs pass false.
     */
    abstract fun retryToken(tokenData: String, showMessage: Boolean = true)
    /**
     * Invoked when an ErrorDialog is dismissed with its negative button, and when a non-success
     * DialogType dialog is answered.
     */
    abstract fun errorImportToken(retry: Boolean = true)
    /**
     * Receives the token name that successDialog stored, or null when the dialog came from
     * showSuccessDialogWithDefaults.
     */
    abstract fun onRegisterSuccessAction(tokenName: String?)
    /**
     * Counts consecutive no-internet retries in handleNoInternet and is reset to zero when the
     * limit is reached.
     */
    private var mNetworkRetryCount = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            this.mContext = context
        } catch (exception: ClassCastException) {
            AnalyticsTracker.logException(exception)
            throw ClassCastException("$context must implement OnConfirmationDialogListener")
        }
    }

    protected fun preventScreenCapture(
        fragment: Fragment,
        isSecure: Boolean = false
    ) {
        ScreenCapture.setSecure(fragment, isSecure)
    }

    /**
     * The dialog cannot be cancelled, so the user must pick a button. Confirming it calls back
     * into onResetConfirmed.
     */
    protected fun showResetDialog() {
        val resetDialog = ResetDialog.newInstance()
        resetDialog.isCancelable = false
        resetDialog.setListener(this)
        resetDialog.show(parentFragmentManager, RESET_DIALOG_TAG)
    }

    fun showRegistrationSuccess(tokenName: String?) {
        // The view model's data is cleared first, and then successDialog stores tokenName as the
        // pending dialog state.
        viewModel.clearData(requireContext())
        successDialog(
            DialogType.DialogKind.SUCCESS,
            getString(R.string.reg_success_title),
            getString(R.string.reg_success_message),
            tokenName
        )
    }

    fun showTokenUpdatedSuccess(tokenName: String?) {
        successDialog(
            DialogType.DialogKind.SUCCESS,
            getString(R.string.reg_success_title),
            getString(R.string.token_updated_msg),
            tokenName
        )
    }

    /**
     * The finish flag is stored through setDialogState, the same slot that successDialog uses for
     * its argument.
     */
    fun genericErrorDialog(
        title: String = getString(R.string.error_occurred),
        message: String,
        type: DialogType.DialogKind = DialogType.DialogKind.ERROR,
        finish: Boolean = true
    ) {
        logMessage("Generic error : $message")
        setProgressVisible(true)
        viewModel.setDialogState(finish)
        // Shows the dialog only when none is already registered under ERROR_DIALOG_TAG, so a burst
        // of errors produces a single dialog.
        if (parentFragmentManager.findFragmentByTag(ERROR_DIALOG_TAG) == null) {
            val dialog = DialogType.newInstance(
                this,
                type,
                title,
                message
            )
            dialog.isCancelable = false
            dialog.show(parentFragmentManager, ERROR_DIALOG_TAG)
        }
    }

    /**
     * The payload is an empty string, which onPositiveAction does not read for the DUPLICATED
     * type.
     */
    private fun showDuplicateTokenDialog() {
        showTokenDialog(
            ErrorDialog.Type.DUPLICATED,
            DUPLICATE_TOKEN_TAG,
            getString(R.string.confirmation),
            getString(R.string.duplicated_token_msg),
            getString(R.string.yes),
            getString(R.string.no),
            ""
        )
    }

    private fun showInvalidActivationCodeDialog(visualIdentity: String) {
        logMessage("Invalid activation code dialog initiated.")
        tokenErrorDialog(
            visualIdentity,
            getString(R.string.activation_code_invalid),
            getString(R.string.token_import_unsuccessful),
            ErrorDialog.Type.RETRY
        )
    }

    /**
     * The activation code is handed to the builder as its value, while the visible text starts
     * empty.
     */
    fun showActivationCodeDialog(visualIdentity: String, activationCode: String) {
        logMessage("Activation Code dialog initiated.")
        val builder = InputDialog.Builder()
        builder.setTitle(getString(R.string.activation_code))
        builder.setMessage(getString(R.string.enter_the_activation_code))
        builder.setHint(getString(R.string.activation_code))
        builder.setValue(activationCode)
        builder.setInitialText("")
        builder.setPositiveText(getString(R.string.submit))
        builder.setNegativeText(getString(R.string.cancel))
        builder.setMaxLength(40)
        showInputDialog(builder, visualIdentity)
    }

    fun showPasswordDialog(visualIdentity: String, pwdError: String) {
        // A non-empty pwdError means a password was already rejected, so a RETRY error dialog is
        // shown in place of the input prompt.
        if (pwdError.isNotEmpty()) {
            logMessage("Invalid Password dialog initiated.")
            tokenErrorDialog(
                visualIdentity, getString(R.string.invalid_password_title),
                getString(R.string.invalid_password), ErrorDialog.Type.RETRY
            )
        } else {
            logMessage("Password dialog initiated.")
            val builder = InputDialog.Builder()
            builder.setTitle(getString(R.string.password))
            builder.setMessage(getString(R.string.enter_password_description))
            builder.setHint(getString(R.string.password))
            builder.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            // This branch runs only when pwdError is empty, so the value passed here is always
            // empty.
            builder.setValue(pwdError)
            builder.setInitialText("")
            builder.setPositiveText(getString(R.string.submit))
            builder.setNegativeText(getString(R.string.cancel))
            builder.setMaxLength(24)
            showPasswordInputDialog(builder, visualIdentity)
        }
    }

    /**
     * The URL becomes the payload, so accepting the dialog passes it to
     * onUntrustedCertificateAccepted.
     */
    fun showUntrustedCertificateDialog(url: String) {
        logMessage("CTKIP untrusted certificate dialog initiated")
        showTokenDialog(
            ErrorDialog.Type.UNTRUSTED, TRUSTED_DIALOG_TAG,
            getString(R.string.untrusted_title), getString(R.string.untrusted_message),
            getString(R.string.accept), getString(R.string.cancel), url
        )
    }

    /**
     * An Int is treated as a string resource id, a String is returned as is, and null or any other
     * type yields an empty string.
     */
    fun getMessageString(message: Any?): String {
        return when (message) {
            is Int -> getString(message)
            is String -> message
            else -> ""
        }
    }

    /**
     * The result data must be a Pair whose first item is the token identity. If the data is not a
     * Pair, the cast throws ClassCastException. A second item equal to QR selects the QR retry
     * dialog; any other value selects a generic error.
     */
    fun handleQrAndUrlError(response: ServiceResult<Any?>) {
        val data = response.data as Pair<String, *>
        val visualIdentity = data.first
        if (data.second == ChallengeSource.ChallengeSourceType.QR) {
            logMessage("QR code invalid.")
            tokenErrorDialog(visualIdentity, message = getString(R.string.qr_code_failed))
        } else {
            logMessage("Invalid URL.")
            genericErrorDialog(
                getString(R.string.error_occurred),
                getString(R.string.error_generic)
            )
        }
    }

    /**
     * Maps an error code to a dialog. maxAuthCodeError is the only code that passes finish =
     * false, and timeout is the only one that uses the TIMEOUT kind. unknownError and unmatched
     * codes fall back to the generic error message.
     */
    fun handleErrorResult(response: ServiceResult<Any?>) {
        when (response.code) {
            ServiceResult.CODES.qrCodeError() -> {
                handleQrAndUrlError(response)
            }
            ServiceResult.CODES.duplicatedToken() -> {
                showDuplicateTokenDialog()
            }
            ServiceResult.CODES.registrationExpired() -> {
                genericErrorDialog(
                    getString(R.string.error_occurred),
                    getString(R.string.registration_expired)
                )
            }
            ServiceResult.CODES.deviceBindingError() -> {
                genericErrorDialog(message = getString(R.string.error_device_binding_id))
            }
            ServiceResult.CODES.maxAuthCodeError() -> {
                genericErrorDialog(message = getString(R.string.max_auth_code_error_msg), finish = false)
            }
            ServiceResult.CODES.genericError() -> {
                genericErrorDialog(message = getString(R.string.error_generic))
            }
            ServiceResult.CODES.unknownError() -> {
                showGenericErrorFallback()
            }
            ServiceResult.CODES.timeout() -> {
                genericErrorDialog(
                    message = getString(R.string.unable_to_connect),
                    type = DialogType.DialogKind.TIMEOUT
                )
            }
            else -> showGenericErrorFallback()
        }
    }

    /**
     * Only three codes get a dialog. The payload supplies the token id and a value, which is the
     * activation code or the password error text. Any other code shows nothing.
     */
    fun handleMfaError(response: ServiceResult<Any?>, payload: ChallengeSource.Payload) {
        when (response.code) {
            ServiceResult.CODES.activationCodeRequired() -> {
                showActivationCodeDialog(payload.tokenId, payload.value)
            }
            ServiceResult.CODES.invalidActivationCode() -> {
                showInvalidActivationCodeDialog(payload.tokenId)
            }
            ServiceResult.CODES.passwordRequired() -> {
                showPasswordDialog(payload.tokenId, payload.value)
            }
        }
    }

    private fun showGenericErrorFallback() {
        genericErrorDialog(message = getString(R.string.error_generic))
    }

    /**
     * Also reached after a generic error dialog. Only SUCCESS goes to onRegisterSuccessAction;
     * every other kind calls errorImportToken with its default retry = true.
     */
    override fun onErrorDialogAction(type: DialogType.DialogKind) {
        setProgressVisible(false)
        AppStateHolder.instance().setStatus(0)
        when (type) {
            DialogType.DialogKind.SUCCESS -> {
                // The pending data is the arg that successDialog stored through setDialogState:
                // the token name, which may be null.
                val tokenName = viewModel.getPendingData() as String?
                onRegisterSuccessAction(tokenName)
            }
            else -> errorImportToken()
        }
    }

    /**
     * data is the payload set in showTokenDialog. The casts to String require a non-null String
     * payload for the UNTRUSTED, NETWORK, ERROR and RETRY types.
     */
    override fun onPositiveAction(type: ErrorDialog.Type, data: Any) {
        when (type) {
            ErrorDialog.Type.DUPLICATED -> onDuplicatedTokenAction()
            ErrorDialog.Type.UNTRUSTED -> {
                logMessage("CTKIP untrusted certificate dialog accepted")
                AppStateHolder.instance().setStatus(0)
                onUntrustedCertificateAccepted(data as String)
            }
            ErrorDialog.Type.NETWORK -> retryToken(data as String)
            ErrorDialog.Type.ERROR -> retryToken(data as String, false)
            ErrorDialog.Type.RETRY -> retryToken(data as String, true)
            else -> {}
        }
    }

    override fun onNegativeAction(type: ErrorDialog.Type) {
        when (type) {
            // DUPLICATED and UNTRUSTED share this branch, so the same log line is written for
            // both.
            ErrorDialog.Type.DUPLICATED, ErrorDialog.Type.UNTRUSTED -> {
                logMessage("CTKIP untrusted certificate dialog cancelled")
                AppStateHolder.instance().setStatus(0)
                errorImportToken()
            }
            ErrorDialog.Type.NETWORK, ErrorDialog.Type.ERROR, ErrorDialog.Type.RETRY -> errorImportToken(true)
            else -> {}
        }
    }

    override fun onResetConfirmed() {
        // The app state is reset before the restart. If the package has no launch intent, the
        // reset still happens but no restart or exit follows.
        viewModel.resetApp(requireContext())
        val launchIntentForPackage =
            requireContext().packageManager.getLaunchIntentForPackage(requireContext().packageName)
        if (launchIntentForPackage != null) {
            // Restart the app from its launcher activity
            requireContext().startActivity(Intent.makeRestartActivityTask(launchIntentForPackage.component))
            // The restart intent has already been handed to the system, so ending the process here
            // leaves only the relaunched task.
            Runtime.getRuntime().exit(0)
        }
    }

    /**
     * Dismisses any auth progress dialogs and marks progress visible before one of the outcome
     * dialogs below is shown.
     */
    fun handleMfaTokenResult(mfaTokenRes: ServiceResult<Any?>) {
        dismissAuthProgressDialogs()
        setProgressVisible(true)
        when (mfaTokenRes.data) {
            is ChallengeSource.Payload -> {
                handleMfaError(mfaTokenRes, mfaTokenRes.data as ChallengeSource.Payload)
            }
            is String -> {
                // A String result with a code not listed here shows no dialog.
                when (mfaTokenRes.code) {
                    ServiceResult.CODES.registrationSuccess() -> {
                        showRegistrationSuccess(mfaTokenRes.data as String)
                    }
                    ServiceResult.CODES.tokenUpdated() -> {
                        showTokenUpdatedSuccess(mfaTokenRes.data as String)
                    }
                    ServiceResult.CODES.untrustedCertificate() -> {
                        showUntrustedCertificateDialog(mfaTokenRes.data as String)
                    }
                    ServiceResult.CODES.serverNotReachable() -> {
                        // The server-unreachable message is chosen by whether the device reports a
                        // network connection.
                        if (!ActivityUtils.isNetworkAvailable(requireContext())) {
                            genericErrorDialog(
                                getString(R.string.error_occurred),
                                getString(R.string.server_not_reachable_no_internet)
                            )
                        } else {
                            genericErrorDialog(
                                getString(R.string.error_occurred),
                                getString(R.string.server_not_reachable)
                            )
                        }
                    }
                }
            }
            else -> handleErrorResult(mfaTokenRes)
        }
    }

    /**
     * Trace: calls one to five raise the count from 0 to 5, and each shows a NETWORK retry dialog.
     * The sixth call finds 5, resets the count to 0 and shows the network error dialog.
     */
    protected fun handleNoInternet(visualIdentity: String?) {
        logMessage("No internet connection.")
        if (5 == mNetworkRetryCount) {
            mNetworkRetryCount = 0
            showNetworkErrorDialog()
        } else {
            mNetworkRetryCount++
            showTokenDialog(
                ErrorDialog.Type.NETWORK, NETWORK_DIALOG_TAG,
                getString(R.string.error_occurred),
                getString(R.string.network_message),
                getString(R.string.retry), getString(R.string.cancel),
                visualIdentity
            )
        }
    }

    protected fun logMessage(message: String) {
        viewModel.recordMessage(message)
    }

    /**
     * The tag is always TOKEN_ERROR_DIALOG_TAG. The type defaults to ERROR, so Retry calls
     * retryToken with showMessage false unless a caller passes RETRY.
     */
    protected fun tokenErrorDialog(
        tokenName: String?, title: String = getString(R.string.error_occurred),
        message: String?, type: ErrorDialog.Type = ErrorDialog.Type.ERROR
    ) {
        showTokenDialog(
            type, TOKEN_ERROR_DIALOG_TAG, title,
            message, getString(R.string.retry), getString(R.string.cancel), tokenName
        )
    }

    /**
     * Unlike genericErrorDialog, this does not check for an existing dialog under the same tag
     * before showing a new one.
     */
    private fun showTokenDialog(
        type: ErrorDialog.Type, tag: String, title: String,
        message: String?, positiveText: String,
        negativeText: String, payload: String?
    ) {
        val builder = ErrorDialog.Builder(type)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveLabel(positiveText)
        builder.setNegativeLabel(negativeText)
        builder.setPayload(payload)
        ErrorDialog.newInstance(builder).show(parentFragmentManager, tag)
    }

    /**
     * Sends the event to the view model's tracker. The protected overload below takes a String tag
     * and forwards to addAnalytics.
     */
    fun analyticsEvent(
        message: String,
        action: Int = 0
    ) {
        viewModel.trackEvent(message, action)
    }

    protected fun analyticsEvent(
        message: String,
        tag: String = TokenHomeBaseFragment.TAG
    ) {
        addAnalytics(message, tag)
    }

    /** After an error or result dialog: true when a sign-in request timed out meanwhile. */
    open fun handleTimeout(): Boolean = isTimedOut()

    /**
     * Passes a null argument, so answering the dialog calls onRegisterSuccessAction(null).
     */
    fun showSuccessDialogWithDefaults(
        dialogType: DialogType.DialogKind,
        title: String,
        description: String,
        dialogTag: String = REGISTER_SUCCESS_DIALOG_TAG
    ) = successDialog(dialogType, title, description, null, dialogTag)

    private fun successDialog(
        type: DialogType.DialogKind,
        title: String,
        message: String,
        arg: Any? = null,
        tag: String = REGISTER_SUCCESS_DIALOG_TAG
    ) {
        // The argument must be stored before the dialog is shown, because onErrorDialogAction
        // reads it back when the user answers.
        viewModel.setDialogState(arg)
        val dialog = DialogType.newInstance(
            this, type,
            title, message
        )
        dialog.isCancelable = false
        dialog.show(parentFragmentManager, tag)
    }

    /**
     * Fragment tags under which dialogs are registered in the parent fragment manager, letting
     * code look them up with findFragmentByTag.
     */
    companion object {
        const val REGISTER_SUCCESS_DIALOG_TAG = "register_success_dialog"
        const val AUTO_DELETE_DIALOG_TAG = "auto_delete_dialog"
        const val DUPLICATE_TOKEN_TAG = "duplicate_token"
        const val TOKEN_INFORMATION_TAG = "tokenInformation"
        const val THREAT_DETAILS_TAG = "threatDetails"
        const val OS_UPDATE_DETAILS_TAG = "osUpdateDetails"
        const val RENAME_TOKEN_TAG = "renameToken"
        const val DELETE_TOKEN_TAG = "deleteToken"
        const val TRUSTED_DIALOG_TAG = "trusted_dialog"
        const val TOKEN_ERROR_DIALOG_TAG = "token_error_dialog"
        const val QR_ERROR_DIALOG_TAG = "qr_error_dialog"
        const val PIN_DIALOG_TAG = "pinDialog"
        const val PIN_ERROR_DIALOG_TAG = "pin_error_dialog"
        const val CLOUD_ERROR_DIALOG_TAG = "cloud_error_dialog"
        const val ACCESS_DIALOG_TAG = "access_dialog"
        const val CLOUD_TOKEN_DIALOG_TAG = "cloud_token_dialog"
        const val ADD_ACCOUNT_TAG = "addAccount"
        const val EMM_EMAIL_TAG = "emmEmail"
        const val EMM_TENANT_TAG = "emmTenant"
        const val TOKEN_EXPIRY_DIALOG_TAG = "tokenExpiryDialog"
        const val BASE_TOKEN_FRAGMENT_TAG = "BaseTokenFragment"
        const val RESET_DIALOG_TAG = "reset_dialog"
        const val BUN_TOKEN_IMPORT_TAG = "bun_token_import"
        const val DELETE_FAILED_DIALOG_TAG = "delete_failed_dialog"
        const val QRCODE_CHALLENGE_ARG = "qrcode_challenge_arg"
        const val JEWEL_ICON_CHANGE_DIALOG_TAG = "jewel_icon_change_dialog"
        const val JEWEL_ICON_CHANGE_SUCCESS_TAG = "jewel_icon_change_dialog_success"
        const val ADD_ACCOUNT_FROM_TOKEN_HOME_TAG = "addAccountFromTokenHome"
        const val FIDO_AVAILABLE_DIALOG_TAG = "fido_available_dialog"
        const val PASSKEY_AVAILABLE_DIALOG_TAG = "passkey_available_dialog"
    }
}
