package xh

import android.content.Context
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.rsa.mfasecuridlib.MfaCloud
import com.rsa.mfasecuridlib.authenticator.Authenticator
import com.rsa.mfasecuridlib.authenticator.MfaAuthenticator
import com.rsa.mfasecuridlib.callback.AuthenticatorCallback
import com.rsa.mfasecuridlib.exception.MfaException
import data.SecureStore
import hh.ScanSession
import jh.MfaCloudRes
import jh.ResultState
import jh.ServiceResult
import lh.DebugLogger
import oh.ChallengeSource.ChallengeSourceType
import oh.ImportViewModel

/**
 * The add-account screen's model: what the form holds, the registration of this device with the
 * cloud (registration code, or e-mail and account name), and the import of a token from a scanned
 * or typed link. Results reach the screen as LiveData.
 */
open class RegisterViewModel : ImportViewModel() {
    var isCameraAvailable = false

    /** The camera was scanning (kept over a recreation of the screen). */
    var isCameraVisible: Boolean? = false
    var scanState: ScanState? = null
    val isCameraPermissionDenied: Boolean? get() = ScanSession.getInstance().isPermissionDenied

    val tokenImportDataState: LiveData<ServiceResult<Any?>?> get() = importResult
    val registerResultData = MutableLiveData<ScanState?>()
    val errorResult = MutableLiveData<MfaCloudRes<ResultState<MfaAuthenticator>>?>()
    val importSessionData = MutableLiveData<ResultState<Triple<String, String, String>>?>()

    private var code = ""
    private var email = ""
    private var accountName = ""
    private var manualEntry = false
    private var importStarted = false
    private var importedToken: String? = null

    /** The screen that uses the model: the SDK is opened with its application. */
    fun attach(context: Context) {
        appContext = context.applicationContext
    }

    /** What the form holds now. */
    fun setSubmissionData(code: String, email: String, accountName: String) {
        this.code = code
        this.email = email
        this.accountName = accountName
    }

    fun hasFormInput(): Boolean? = code.isNotEmpty() || email.isNotEmpty()

    /** The form is open for typing (true) or the camera scans (false). */
    fun setPasskeyPending(formOpen: Boolean) {
        manualEntry = formOpen
    }

    /**
     * The camera is to scan again: the form is closed and no token import was started here (its
     * result dialogs end the screen).
     */
    fun hasPendingRegistration() = !importStarted && !manualEntry

    /** The camera started (true) or stopped scanning. */
    fun setLoading(loading: Boolean) {
        if (loading == isCameraVisible) return
        isCameraVisible = loading
        registerResultData.postValue(ScanState().apply { isScanning = loading })
    }

    fun setImportedToken(tokenId: String?) {
        importedToken = tokenId
    }

    /** The token or account added here, if any. */
    fun currentToken() = importedToken

    /** The flow ended: its link, answers and form data are forgotten. */
    fun clearState() {
        resetState()
        setSubmissionData("", "", "")
        manualEntry = false
        importStarted = false
    }

    fun logDebug(message: String) = DebugLogger.debug(TAG, message)

    fun logWarning(message: String) = DebugLogger.log(message)

    // ---- what a code is ----

    /** A complete registration code, or a token link. */
    fun isValidCode(text: CharSequence?): Boolean {
        val code = text.toString().trim()
        return code.length == REGISTRATION_CODE_LENGTH && isValidRegistrationCode(code) || isTokenUri(code)
    }

    /** A registration code, or the start of one while it is typed. */
    fun isValidRegistrationCode(code: String) = code.trim().let { it.isNotEmpty() && it.length <= REGISTRATION_CODE_LENGTH && it.all(Char::isDigit) }

    /** A link that carries a token or names its provisioning server (mfatoken://ctf or ctkip). */
    fun isTokenUri(data: String) = data.trim().let { it.startsWith(CTF_PREFIX, true) || it.startsWith(CTKIP_PREFIX, true) }

    /** A provisioning URL with its activation code, by which a token moves to this device. */
    fun isMigrationUrl(data: String): Boolean {
        val uri = Uri.parse(data.trim())
        return uri.isHierarchical && uri.scheme in WEB_SCHEMES && uri.host != null &&
            !uri.getQueryParameter(ACTIVATION_CODE).isNullOrEmpty()
    }

    /** A FIDO link (as in a passkey sign-in QR code), which the system's passkey flow handles. */
    fun isPasskeyUrl(data: String) = data.trim().startsWith(PASSKEY_SCHEME, ignoreCase = true)

    /** An account on this device has passkeys enabled, so this app can answer a passkey request. */
    fun hasPasskeyProvider() = try {
        MfaCloud.getFidoAuthenticators(appContext).isNotEmpty()
    } catch (e: MfaException) {
        false
    }

    // ---- token import ----

    /**
     * Takes the link (or, with [serverUrl], the provisioning URL and its activation code [pin]) to
     * import; [acceptUntrusted]: the user trusts the server.
     */
    fun prepareImport(input: String, pin: String = "", acceptUntrusted: Boolean = false, serverUrl: String? = "") {
        if (serverUrl.isNullOrEmpty()) {
            submitCode(input, pin, acceptUntrusted, null)
        } else {
            submitCode(buildActivationUrl(serverUrl, pin) ?: serverUrl, "", acceptUntrusted, null)
        }
    }

    fun completeImport(context: Context, source: ChallengeSourceType) {
        importStarted = true
        startChallenge(context, source)
    }

    /** The import's result was shown. */
    fun startImport() {
        importResult.value = null
    }

    /** "Yes" to replacing the token stored already. */
    fun resumeImport(context: Context) = handleDuplicate(context)

    /**
     * Reads the token a migration URL names: its serial, activation code and provisioning URL go to
     * [onResolved] (the form shows them) and then to the import.
     */
    fun resolveAccessLink(context: Context, url: String, onResolved: (Triple<String, String, String>) -> Unit) {
        val uri = Uri.parse(url.trim())
        val code = uri.getQueryParameter(ACTIVATION_CODE)
        if (code == null) {
            importSessionData.value = ResultState.Error
            return
        }
        val link = Triple(uri.lastPathSegment.orEmpty(), code, uri.buildUpon().clearQuery().build().toString())
        onResolved(link)
        importSessionData.value = ResultState.Success(link)
    }

    // ---- registration with the cloud ----

    fun registerWithCode(context: Context, code: String, pin: String, url: String) {
        MfaCloud.registerWithCode(context.applicationContext, url, code, pin.ifEmpty { null }, SecureStore.getInstance().token, registration())
    }

    /** Registers with the e-mail address and account name of the form at the server [url]. */
    fun registerWithEmail(context: Context, url: String) {
        MfaCloud.registerWithEmail(context.applicationContext, url, email, accountName, SecureStore.getInstance().token, registration())
    }

    private fun registration() = object : AuthenticatorCallback {
        override fun onError(status: Int) {
            errorResult.value = MfaCloudRes(status, ResultState.Error)
        }

        override fun onProgress(progress: Int) {}

        override fun onSuccess(authenticator: Authenticator) {
            importedToken = authenticator.uniqueId
            errorResult.value = MfaCloudRes(MfaCloudRes.SUCCESS, ResultState.Success(authenticator as MfaAuthenticator))
        }
    }

    companion object {
        private const val TAG = "RegisterViewModel"
        const val REGISTRATION_CODE_LENGTH = 12
        private const val PASSKEY_SCHEME = "FIDO:/"
        private const val ACTIVATION_CODE = "activationCode"
        private val WEB_SCHEMES = setOf("http", "https")
    }
}
