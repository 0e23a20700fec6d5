package tokens

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import base.BaseViewModel
import hh.AuthenticatorRepository
import com.rsa.mfasecuridlib.MfaCloud
import com.rsa.mfasecuridlib.MfaSecurID
import com.rsa.mfasecuridlib.authenticator.Authenticator
import com.rsa.mfasecuridlib.authenticator.MfaAuthenticator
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
import com.rsa.mfasecuridlib.internal.AuthStorage
import com.rsa.mfasecuridlib.internal.OtpAuthProtection
import com.rsa.mfasecuridlib.internal.PinPolicyEntity
import com.rsa.mfasecuridlib.model.OtpAuthProtectionToken
import com.rsa.mfasecuridlib.model.token.TokenMetadata
import com.rsa.securidapp.R
import jh.Result
import jh.ServiceResult
import model.Token
import oh.ChallengeSource
import oh.ChallengeSource.ChallengeSourceType
import oh.ImportViewModel
import security.ThreatCallbackHandler
import java.text.DateFormat
import java.util.concurrent.Executor

/**
 * The token home's model: the tokens of the SDK with their codes, renaming and deleting them,
 * importing a token from a link (a CTF link carries the token, a provisioning link or URL names the
 * server that issues it) and the PIN protection of the codes. Results reach the screen as LiveData.
 */
class HomeViewModel : ImportViewModel() {
    private val tokenList = MutableLiveData<List<Token>>()
    val tokens: LiveData<List<Token>> get() = tokenList

    /** A token whose code (or details) changed. */
    val codeUpdate = MutableLiveData<Token?>()
    val renameResult = MutableLiveData<Token?>()
    val removedToken = MutableLiveData<String?>()

    /** A message (title, text) for the message dialog. */
    val message = MutableLiveData<Pair<String, String>?>()
    val pinStatus = MutableLiveData<Result<Pair<String, Int>>?>()

    private var selected: Token? = null
    private var pendingDelete: String? = null

    fun loadTokens(context: Context = appContext) {
        appContext = context.applicationContext
        tokenList.value = sdk().authenticators.mapNotNull { a -> metadata(a)?.let { toToken(a, it) } }
    }

    /** A token whose account's policy asks for the PIN shows its code only once the PIN opened the protection. */
    private fun toToken(a: MfaAuthenticator, m: TokenMetadata) = Token(
        a.uniqueId, m.nickname ?: m.serialNumber, m.serialNumber, a.userAccount?.email, a.userAccount != null,
        a.appId != null, !m.isDisabled, a.isOtpAuthProtected || requiresPin(a), m.expirationDate, m.otpInterval
    ).apply {
        isPinRequired = m.isPinRequired
        isAuthenticated = protection != null
        hasThreatDetails = a.userAccount != null && getThreatDetails(a).isNotEmpty()
        hasOsUpdate = getOsUpdateDetails(a).isNotEmpty()
    }

    private fun current() = tokenList.value.orEmpty()

    fun getAuthenticator(tokenId: String): MfaAuthenticator? = sdk().authenticators.firstOrNull { it.uniqueId == tokenId }

    private fun method(tokenId: String) = getAuthenticator(tokenId)?.getAuthMethod(OtpAuthMethod::class.java)

    private fun metadata(tokenId: String) = method(tokenId)?.tokenMetadata

    // ---- codes ----

    /** Shows the token's current code, until [Token.otpExpiry]. */
    fun generateCode(token: Token) = showCode(token, false)

    fun loadNextCode(token: Token) = showCode(token, true)

    private fun showCode(token: Token, next: Boolean) {
        val method = method(token.tokenId) ?: return
        try {
            val otp = if (next) method.getNextOtp(null) else method.getOtp(null, protection)
            token.otp = otp.code
            token.otpExpiry = otp.expirationTime
        } catch (e: MfaException) {
            log("No code for ${token.serialNumber}: ${e.status}")
            token.otp = ""
            token.otpExpiry = System.currentTimeMillis() + token.interval * 1000L
        }
        codeUpdate.value = token
    }

    /** A code of an account behind the PIN: shown once the PIN opened the protection. */
    fun authenticate(token: Token) {
        if (token.isOtpProtected && protection == null) {
            setPinToken(token)
            pinStatus.value = Result(Result.ENTER_PIN, "" to 1)
        } else {
            generateCode(token)
        }
    }

    /** Reads the token's state again (it may have been renamed or disabled meanwhile). */
    fun refreshToken(token: Token) {
        val m = metadata(token.tokenId) ?: return
        token.nickname = m.nickname ?: m.serialNumber
        token.isActive = !m.isDisabled
    }

    fun isPinRequired(internalId: String) = metadata(internalId)?.isPinRequired == true

    fun hasAuthenticator(tokenId: String) = getAuthenticator(tokenId)?.userAccount != null

    fun isLinked(internalId: String) = hasAuthenticator(internalId)

    fun getTokenCount() = current().size

    // ---- selection, rename, delete ----

    fun setSelectedToken(token: Token) {
        selected = token
    }

    fun getSelectedToken() = selected

    /** Whether a token other than the selected one has this name. */
    fun containsNickname(tokens: List<Token>?, name: String) =
        tokens.orEmpty().any { it.tokenId != selected?.tokenId && it.nickname == name }

    fun containsToken(tokens: List<Token>?, tokenId: String): Boolean? = tokens?.any { it.tokenId == tokenId }

    fun saveNickname(context: Context, name: String, token: Token) {
        try {
            MfaSecurID.getInstance(context).renameAuthenticator(getAuthenticator(token.tokenId), name)
            token.nickname = name
            renameResult.value = token
        } catch (e: MfaException) {
            log("Rename failed: ${e.status}")
            message.value = context.getString(R.string.error_occurred) to context.getString(R.string.error_generic)
        }
    }

    fun updateToken(token: Token) {
        tokenList.value = current().map { if (it.tokenId == token.tokenId) token else it }
    }

    fun updateNickname(tokenId: String, nickname: String) {
        current().firstOrNull { it.tokenId == tokenId }?.nickname = nickname
    }

    /** A token the server removed, to delete from the device once the user confirmed. */
    fun pendingDeleteToken(): Any? = pendingDelete

    /** Deletes the token; an account is removed from its server first. [auto]: the server asked. */
    fun deleteToken(context: Context, tokenId: String, auto: Boolean) {
        val authenticator = getAuthenticator(tokenId) ?: return
        if (auto) pendingDelete = null
        if (authenticator.userAccount == null) {
            sdk().deleteAuthenticator(authenticator)
            removed(tokenId)
            return
        }
        MfaCloud.removeAuthenticator(context.applicationContext, authenticator, object : AuthenticatorCallback {
            override fun onError(i: Int) {
                message.value = context.getString(R.string.error_occurred) to context.getString(R.string.server_not_reachable)
            }

            override fun onProgress(i: Int) {}

            override fun onSuccess(authenticator: Authenticator) = removed(tokenId)
        })
    }

    private fun removed(tokenId: String) {
        tokenList.value = current().filter { it.tokenId != tokenId }
        removedToken.value = tokenId
    }

    // ---- token details ----

    /** Tokens that expire within [EXPIRY_WARNING_DAYS]: id to (name, expiration date). */
    fun getExpiringTokens(): Map<String, Pair<String, Long?>> {
        val limit = System.currentTimeMillis() + EXPIRY_WARNING_DAYS * 86_400_000L
        return current().filter { it.expirationDate in 1..limit }
            .associate { it.tokenId to (it.nickname to it.expirationDate) }
    }

    fun isNonExpiring(internalId: String) = (metadata(internalId)?.expirationDate ?: 0L) == 0L

    fun getExpirationDate(internalId: String): String =
        DateFormat.getDateInstance(DateFormat.MEDIUM).format(metadata(internalId)?.expirationDate ?: 0L)

    fun getDeviceName(context: Context): String =
        Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME) ?: Build.MODEL

    /** The threats found on this device, which its accounts' servers are told of. */
    fun getThreatDetails(authenticator: MfaAuthenticator) = ArrayList(ThreatCallbackHandler.threats())

    /** The update of the operating system that the account's server asks for (its device record), or "". */
    fun getOsUpdateDetails(authenticator: MfaAuthenticator): String {
        val database = AuthStorage.getInstance(appContext).database
        val user = (authenticator as? OtpAuthProtection)?.let { database.userDao().findByAuthenticatorId(it.authenticatorId) }
        val device = user?.let { database.enrolledDeviceDao().findByUserId(it.id) }?.takeIf { it.forceUpdate != 0 } ?: return ""
        return appContext.getString(R.string.os_update_details, authenticator.userAccount?.tenant, device.osVersion)
    }

    fun log(message: String) = recordMessage(message)

    // ---- import from a link ----

    private val queued = mutableListOf<String>()
    private var importPending = false
    private var autoImportPending = false

    /** The link the app was opened with, waiting for the token home. */
    fun pendingUrl(): String? = openedLink

    fun clearPendingUrl() {
        openedLink = null
    }

    /** Queues a link to import after the current one. */
    fun importUrl(url: String) {
        queued.add(url)
    }

    fun pendingUrls(): List<String> = queued.toList()

    fun consumePendingUrl(url: String) {
        queued.remove(url)
    }

    fun setPendingImport(pending: Boolean) {
        importPending = pending
    }

    fun isImportPending() = importPending

    fun setPendingAutoImport(pending: Boolean) {
        autoImportPending = pending
    }

    fun showRegisterSuccess(context: Context, name: String?) = log("Token ${name.orEmpty()} imported.")

    /** With no token left, tells the user how to get one. */
    fun showSessionPrompt(context: Context) {
        message.value = context.getString(R.string.no_tokens_title) to context.getString(R.string.no_tokens_message)
    }

    /** Syncs every account with its server; [done] runs on the main thread once all have answered. */
    fun fetchAccounts(context: Context, done: () -> Unit) {
        val accounts = AuthenticatorRepository.getInstance().getAuthenticators(context).orEmpty()
        var pending = accounts.size
        if (pending == 0) return done()
        val callback = object : AuthenticatorCallback {
            override fun onSuccess(authenticator: Authenticator) = answered()

            override fun onError(i: Int) = answered()

            override fun onProgress(i: Int) {}

            fun answered() {
                if (--pending == 0) done()
            }
        }
        accounts.forEach { MfaCloud.syncAuthenticator(context.applicationContext, it, callback) }
    }

    /** A sign-in request was answered: the list is read again. */
    fun respondWithBiometric(context: Context) = loadTokens(context)

    /** A sign-in flow ended: no token waits for a PIN and no prompt is to be restored. */
    fun resetAuthState() {
        pendingPin = null
        isBiometricAuthStarted = false
    }

    // ---- PIN protection of the codes ----

    /** The token whose code asked for the PIN. */
    var pendingPin: Token? = null
    var isBiometricAuthStarted = false
    var isPinProtectionEnabled = false
    var isPinRemoved = false
    @Volatile
    private var protection: OtpAuthProtectionToken? = null
    private var storedCrypto: BiometricPrompt.CryptoObject? = null
    private var credentialRequest: Pair<String, Int>? = null

    fun setPinToken(token: Token) {
        pendingPin = token
    }

    fun hasPin(context: Context) = MfaAuthenticator.isOtpAuthProtectionConfigured(context)

    fun isPinSet(context: Context) = hasPin(context)

    /** Wrong PINs in a row; kept with the settings, so a lock-out outlasts the screen. */
    private var failedPins: Int
        get() = BaseViewModel.settings(appContext).getInt(KEY_FAILED_PINS, 0)
        set(value) = BaseViewModel.settings(appContext).edit().putInt(KEY_FAILED_PINS, value).apply()

    fun isPinLocked() = failedPins >= MAX_PIN_ATTEMPTS

    fun getPinAttemptsLeft() = (MAX_PIN_ATTEMPTS - failedPins).coerceAtLeast(0)

    /** The PIN is asked for unless the device's strong biometrics can open the codes instead. */
    fun isPinPromptEnabled() =
        BiometricManager.from(appContext).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) !=
            BiometricManager.BIOMETRIC_SUCCESS

    fun isReVerify() = failedPins > 0

    // ---- the PIN policies the accounts' servers set ----

    private fun policy(a: MfaAuthenticator): PinPolicyEntity? = (a as? OtpAuthProtection)?.let {
        AuthStorage.getInstance(appContext).pinPolicies.findPinPolicy(it.authenticatorId)
    }

    private fun requiresPin(a: MfaAuthenticator) = (policy(a)?.pinRequired ?: 0) > 0

    private fun policies() = sdk().authenticators.mapNotNull { policy(it) }

    /** An account whose protection no longer matches its policy (the codes must be protected again). */
    private fun policyDiffers(a: MfaAuthenticator) =
        metadata(a) != null && policy(a) != null && requiresPin(a) != a.isOtpAuthProtected

    /** The length a new PIN must have: the longest the policies ask for, at least the SDK's shortest. */
    fun getPinMinLength() =
        policies().filter { it.pinRequired > 0 }.maxOfOrNull { it.pinMinLength }?.takeIf { it > MIN_PIN_LENGTH } ?: MIN_PIN_LENGTH

    /** The length of the PIN in use, unless the policy now asks for a longer one. */
    fun getPinLength() = maxOf(BaseViewModel.settings(appContext).getInt(KEY_PIN_LENGTH, 0), getPinMinLength())

    fun setPinLength(length: Int) {
        BaseViewModel.settings(appContext).edit().putInt(KEY_PIN_LENGTH, length).apply()
    }

    fun getPinConfig() = getPinMinLength()

    /** The PIN in use is shorter than the policy asks for now. */
    fun isPinLengthChanged() = BaseViewModel.settings(appContext).getInt(KEY_PIN_LENGTH, 0) in 1 until getPinMinLength()

    /** An account's policy now asks for the PIN, or no longer does, while others still do. */
    fun isPolicyChanged(context: Context) =
        hasPin(context) && !isAllPolicyChanged(context) && sdk().authenticators.any { policyDiffers(it) }

    /** No policy asks for the PIN any more. */
    fun isAllPolicyChanged(context: Context) =
        hasPin(context) && policies().let { it.isNotEmpty() && it.none { p -> p.pinRequired > 0 } }

    fun isPinPolicyUpdated(tokens: List<Token>?) = tokens.orEmpty().any { isTokenPolicyChanged(it.serialNumber) }

    fun isTokenPolicyChanged(serialNumber: String) = hasPin(appContext) &&
        sdk().authenticators.any { metadata(it)?.serialNumber == serialNumber && policyDiffers(it) }

    // The policies are read from the SDK's storage at each check.
    fun refreshPinPolicy() {}

    /** Brings the protection of each account in line with its policy. */
    fun updatePolicy(policy: String, context: Context) {
        try {
            MfaAuthenticator.reapplyOtpAuthProtection(context)
        } catch (e: MfaException) {
            log("Policy not applied: ${e.status}")
        }
    }

    fun onTokensRefreshed() {}

    // ---- the PIN steps; each outcome reaches the screen as [pinStatus] ----

    /** A protected code is asked for while biometrics can open it: the prompt unlocks the SDK's key. */
    fun startPinSetup(context: Context, type: Int) {
        pinStatus.value = try {
            storedCrypto = MfaAuthenticator.getCryptoObject(context)
            Result(Result.VIEW_CODE, "" to type)
        } catch (e: MfaException) {
            Result(Result.START_PIN_FLOW, "" to type)
        }
    }

    fun startAuthChallenge() {
        pinStatus.value = Result(Result.ENTER_PIN, "" to 1)
    }

    /** The biometric prompt was refused or failed: the PIN is asked for instead. */
    fun showBiometricAttemptDialog() {
        storedCrypto = null
        startAuthChallenge()
    }

    /** Creates the PIN that protects the codes. */
    fun clearPin(pin: String, context: Context) = pinCall(Result.SUCCESS, pin, 0) {
        MfaAuthenticator.addOtpAuthProtection(pin.toByteArray(), context)
    }

    /** Opens the protection with the PIN, or with the biometric key when [pin] is empty. */
    fun storePin(context: Context, pin: String, type: Int) = pinCall(Result.PIN_VERIFIED, pin, type) {
        protection = MfaAuthenticator.getOtpAuthProtectionToken(pin.ifEmpty { null }?.toByteArray(), storedCrypto, context)
        if (pin.isNotEmpty()) setPinLength(pin.length)
    }

    fun updatePinWithOld(context: Context, oldPin: String, newPin: String, type: Int) = pinCall(Result.PIN_UPDATED, newPin, type) {
        MfaAuthenticator.updateOtpAuthProtectionPin(oldPin.toByteArray(), newPin.toByteArray(), null, context)
        protection = null
    }

    /** Applies the protection again after the policy changed. */
    fun savePin(pin: String, context: Context, type: String) = pinCall(Result.PIN_VERIFIED, pin, 0) {
        MfaAuthenticator.reapplyOtpAuthProtection(context)
    }

    /** No policy asks for the PIN any more: the key unprotects the codes, then the PIN goes. */
    fun disablePinProtection(context: Context) = pinCall(Result.REMOVE_SUCCESS, "", 0) {
        MfaAuthenticator.reapplyOtpAuthProtection(context)
        MfaAuthenticator.removeOtpAuthProtection(null, null, context)
        protection = null
        setPinLength(0)
        loadTokens(context)
    }

    private fun pinCall(status: Int, pin: String, type: Int, call: () -> Unit) {
        try {
            call()
            pinStatus.value = Result(status, pin to type)
        } catch (e: MfaException) {
            log("PIN step failed: ${e.status}")
            when (e.status) {
                WRONG_PIN -> {
                    failedPins++
                    pinStatus.value = Result(Result.INVALID_PIN, pin to type)
                }
                PIN_ALREADY_SET -> pinStatus.value = Result(Result.ENTER_PIN, pin to 1)
                PIN_NOT_SET -> pinStatus.value = Result(Result.CREATE_PIN, pin to type)
                else -> message.value = appContext.getString(R.string.error_occurred) to appContext.getString(
                    if (e.status == PIN_MISSING || e.status == PIN_LENGTH) R.string.enter_valid_pin else R.string.error_generic
                )
            }
        }
    }

    /**
     * Sets the new PIN once the user passed the SDK's device credential prompt; a prompt that
     * ends otherwise leaves the PIN as it was ([Result.RESET_ERROR]).
     */
    fun authenticateWithCredential(
        fragment: Fragment, context: Context, newPin: String, executor: Executor,
        promptInfo: BiometricPrompt.PromptInfo, type: Int
    ) {
        val done = object : AuthenticatorCallback {
            override fun onError(i: Int) {
                pinStatus.postValue(Result(Result.RESET_ERROR, newPin to type))
            }

            override fun onProgress(i: Int) {}

            override fun onSuccess(authenticator: Authenticator?) {
                protection = null
                pinStatus.postValue(Result(Result.PIN_RESET, newPin to type))
            }
        }
        try {
            MfaAuthenticator.updateOtpAuthProtectionWithDevicePasscode(
                newPin.toByteArray(), fragment, executor, object : BiometricPrompt.AuthenticationCallback() {}, context, done
            )
        } catch (e: MfaException) {
            done.onError(e.status)
        }
    }

    fun saveCredentialRequest(data: String, type: Int) {
        credentialRequest = data to type
    }

    fun storeCrypto(cryptoObject: BiometricPrompt.CryptoObject?) {
        storedCrypto = cryptoObject
    }

    fun getStoredCrypto() = storedCrypto

    fun finishBiometricAuth() {
        isBiometricAuthStarted = false
    }

    fun cancelBiometricPrompt() = finishBiometricAuth()

    /** A prompt was up when the screen was rebuilt: it is shown again. */
    fun isBiometricEnabled() = isBiometricAuthStarted

    fun resetPinState() {
        protection = null
    }

    fun resetPinEntryState() {
        failedPins = 0
    }

    fun clearPinState() {
        failedPins = 0
        credentialRequest = null
    }

    /** The protection is open: the protected codes are shown. */
    fun onPinVerified(context: Context, tokens: List<Token>?) {
        tokens.orEmpty().filter { it.isOtpProtected }.forEach {
            it.isAuthenticated = true
            generateCode(it)
        }
        pendingPin = null
        storedCrypto = null
    }

    companion object {
        const val EXPIRY_WARNING_DAYS = 30
        const val MIN_PIN_LENGTH = 4
        const val MAX_PIN_ATTEMPTS = 5
        private const val KEY_PIN_LENGTH = "pin_length"
        private const val KEY_FAILED_PINS = "pin_failed_attempts"

        /** The SDK's answers to a PIN step. */
        private const val WRONG_PIN = 2404
        private const val PIN_MISSING = 2406
        private const val PIN_LENGTH = 2407
        private const val PIN_ALREADY_SET = 2408
        private const val PIN_NOT_SET = 2409

        /** The token link the app was opened with (a deep link), until the token home takes it. */
        @Volatile
        var openedLink: String? = null
    }
}
