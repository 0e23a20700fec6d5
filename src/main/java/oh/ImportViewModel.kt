package oh

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import base.BaseViewModel
import com.rsa.mfasecuridlib.MfaCloud
import com.rsa.mfasecuridlib.MfaSecurID
import com.rsa.mfasecuridlib.authenticator.Authenticator
import com.rsa.mfasecuridlib.authenticator.method.OtpAuthMethod
import com.rsa.mfasecuridlib.authenticator.request.AuthenticatorRequest
import com.rsa.mfasecuridlib.authenticator.request.specification.OtpAuthMethodSpecification
import com.rsa.mfasecuridlib.callback.AuthenticatorCallback
import com.rsa.mfasecuridlib.exception.CtfExpiredDeathDateException
import com.rsa.mfasecuridlib.exception.CtfPasswordIncorrectException
import com.rsa.mfasecuridlib.exception.CtfTypoChecksumException
import com.rsa.mfasecuridlib.exception.ExpiredTokenException
import com.rsa.mfasecuridlib.exception.InvalidCtfFormatException
import com.rsa.mfasecuridlib.exception.InvalidDeviceBindingException
import com.rsa.mfasecuridlib.exception.InvalidPasswordException
import com.rsa.mfasecuridlib.exception.MfaException
import com.rsa.mfasecuridlib.exception.TokenImportFailureException
import com.rsa.mfasecuridlib.exception.UnsupportedTokenFormatException
import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain
import com.rsa.mfasecuridlib.model.AuthChallenge
import com.rsa.mfasecuridlib.model.token.TokenMetadata
import jh.ServiceResult
import lh.AnalyticsTracker
import lh.DebugLogger
import oh.ChallengeSource.ChallengeSourceType
import java.util.concurrent.Executors

/**
 * What the screens that import tokens (token home, register) share: the import of a token from a
 * link (a CTF link carries the token, a provisioning link or URL names the server that issues it),
 * the state their result dialogs leave behind, the log, and the reset of the app.
 */
open class ImportViewModel : ViewModel() {
    protected lateinit var appContext: Context
    private var dialogState: Any? = null
    val importResult = MutableLiveData<ServiceResult<Any?>?>()
    private var replacing = false

    protected fun sdk() = MfaSecurID.getInstance(appContext)

    protected fun metadata(authenticator: Authenticator): TokenMetadata? =
        authenticator.getAuthMethod(OtpAuthMethod::class.java)?.tokenMetadata

    /** The link being imported and its password. */
    class AccessInfo {
        internal var link = ""
        internal var password = ""
        internal var acceptUntrusted = false

        fun url() = link
    }

    private val access = AccessInfo()

    fun accessInfo() = access

    /** Keeps what the open result dialog's button needs (e.g. the imported token's name). */
    fun setDialogState(state: Any?) {
        dialogState = state
    }

    fun getPendingData(): Any? = dialogState

    /** Forgets the import that just ended. */
    open fun clearData(context: Context) {
        dialogState = null
        resetState()
    }

    // ---- import from a link ----

    /** The sign-in request of a QR code (or link), when it names an account on this device. */
    fun qrChallenge(url: String): AuthChallenge? = sdk().challengeHelper.parseQRCode(url, null)

    fun isQrChallengeUrl(url: String) = qrChallenge(url) != null

    /** Takes the link and password to import; [acceptUntrusted]: the user trusts the server. */
    fun submitCode(url: String, pin: String, acceptUntrusted: Boolean, instanceId: String?) {
        access.link = url
        access.password = pin
        if (acceptUntrusted) access.acceptUntrusted = true
    }

    /** Imports the submitted link; the outcome arrives as [importResult]. */
    fun startChallenge(context: Context, source: ChallengeSourceType) {
        appContext = context.applicationContext
        val url = access.url()
        if (url.startsWith(CTF_PREFIX, ignoreCase = true)) {
            importCtf(url, access.password, source)
        } else {
            MfaCloud.provisionToken(appContext, url, access.password.ifEmpty { null }, access.acceptUntrusted,
                object : AuthenticatorCallback {
                    override fun onError(i: Int) {
                        importResult.value = provisioningError(i, url, source)
                    }

                    override fun onProgress(i: Int) {}

                    override fun onSuccess(authenticator: Authenticator) {
                        importResult.value = ServiceResult(nameOf(authenticator), ServiceResult.CODES.registrationSuccess())
                    }
                })
        }
    }

    private fun importCtf(url: String, password: String, source: ChallengeSourceType) {
        val specification = OtpAuthMethodSpecification.createFromCtf(url, password.ifEmpty { null })
        importResult.value = try {
            val replaced = replacing && removeStored(specification)
            val authenticator = sdk().addAuthenticator(AuthenticatorRequest(specification))
            val code = if (replaced) ServiceResult.CODES.tokenUpdated() else ServiceResult.CODES.registrationSuccess()
            ServiceResult(nameOf(authenticator), code)
        } catch (e: MfaException) {
            ctfError(e, url, source)
        } finally {
            replacing = false
        }
    }

    /** Deletes the stored token with the serial number of the one in the link. */
    private fun removeStored(specification: OtpAuthMethodSpecification): Boolean {
        val serial = (specification as com.rsa.mfasecuridlib.internal.TokenSource).readToken().serialNumber
        val stored = sdk().authenticators.firstOrNull { metadata(it)?.serialNumber == serial } ?: return false
        sdk().deleteAuthenticator(stored)
        return true
    }

    private fun nameOf(authenticator: Authenticator) = metadata(authenticator)?.let { it.nickname ?: it.serialNumber }

    private fun ctfError(e: MfaException, url: String, source: ChallengeSourceType): ServiceResult<Any?> = when (e) {
        is InvalidPasswordException -> ServiceResult(ChallengeSource.Payload(url, ""), ServiceResult.CODES.passwordRequired())
        is CtfPasswordIncorrectException ->
            ServiceResult(ChallengeSource.Payload(url, e.message.orEmpty().ifEmpty { "invalid" }), ServiceResult.CODES.passwordRequired())
        is InvalidCtfFormatException, is CtfTypoChecksumException, is UnsupportedTokenFormatException ->
            ServiceResult(url to source, ServiceResult.CODES.qrCodeError())
        is CtfExpiredDeathDateException, is ExpiredTokenException -> ServiceResult(null, ServiceResult.CODES.registrationExpired())
        is InvalidDeviceBindingException -> ServiceResult(null, ServiceResult.CODES.deviceBindingError())
        is TokenImportFailureException -> ServiceResult(null, ServiceResult.CODES.duplicatedToken())
        else -> ServiceResult(null, ServiceResult.CODES.genericError())
    }

    private fun provisioningError(status: Int, url: String, source: ChallengeSourceType): ServiceResult<Any?> = when (status) {
        MfaCloud.ACTIVATION_CODE_REQUIRED -> ServiceResult(ChallengeSource.Payload(url, ""), ServiceResult.CODES.activationCodeRequired())
        MfaCloud.INVALID_ACTIVATION_CODE ->
            ServiceResult(ChallengeSource.Payload(withoutActivationCode(url), ""), ServiceResult.CODES.invalidActivationCode())
        MfaCloud.PASSWORD_REQUIRED -> ServiceResult(ChallengeSource.Payload(url, ""), ServiceResult.CODES.passwordRequired())
        MfaCloud.INVALID_PASSWORD -> ServiceResult(ChallengeSource.Payload(url, "$status"), ServiceResult.CODES.passwordRequired())
        MfaCloud.UNTRUSTED_CERTIFICATE -> ServiceResult(url, ServiceResult.CODES.untrustedCertificate())
        MfaCloud.SERVER_NOT_REACHABLE, MfaCloud.SERVICE_UNAVAILABLE -> ServiceResult(url, ServiceResult.CODES.serverNotReachable())
        MfaCloud.CONNECTION_TIMEOUT -> ServiceResult(null, ServiceResult.CODES.timeout())
        MfaCloud.DUPLICATE_TOKEN -> ServiceResult(null, ServiceResult.CODES.duplicatedToken())
        MfaCloud.EXPIRED -> ServiceResult(null, ServiceResult.CODES.registrationExpired())
        MfaCloud.MAX_ATTEMPTS -> ServiceResult(null, ServiceResult.CODES.maxAuthCodeError())
        MfaCloud.INVALID_URL -> ServiceResult(url to source, ServiceResult.CODES.qrCodeError())
        else -> ServiceResult(null, ServiceResult.CODES.genericError())
    }

    /** The provisioning link with the activation code the user typed; null without a code. */
    fun buildActivationUrl(url: String, code: String): String? {
        if (code.isBlank()) return null
        val base = withoutActivationCode(url)
        val link = if (base.startsWith(CTKIP_PREFIX, ignoreCase = true)) base else "${CTKIP_PREFIX}url=$base"
        return "$link&activationCode=${code.trim()}"
    }

    private fun withoutActivationCode(url: String) = url.replace(Regex("&activationCode=[^&]*"), "")

    /** "Yes" to replacing the token that is stored already: the same link is imported again. */
    fun handleDuplicate(context: Context) {
        replacing = true
        startChallenge(context, ChallengeSourceType.DEEP)
    }

    /** The import ended: its link and answers are forgotten. */
    fun resetState() {
        access.link = ""
        access.password = ""
        access.acceptUntrusted = false
        replacing = false
    }

    /** Deletes every account and token with the SDK's data, and the app's settings. */
    fun resetApp(context: Context) {
        val database = MfaDatabasePlain.getInstance(context)
        // Room refuses to clear its tables from the main thread.
        Executors.newSingleThreadExecutor().submit { database.clearAllTables() }.get()
        BaseViewModel.settings(context).edit().clear().commit()
        recordMessage("App reset.")
    }

    fun recordMessage(message: String) = DebugLogger.log(message)

    fun trackEvent(event: String, action: Int) = AnalyticsTracker.trackEvent(if (action == 0) event else "${event}_$action")

    companion object {
        const val CTF_PREFIX = "mfatoken://ctf"
        const val CTKIP_PREFIX = "mfatoken://ctkip?"
    }
}
