package oh

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.rsa.mfasecuridlib.MfaCloud
import com.rsa.mfasecuridlib.MfaMigration
import com.rsa.mfasecuridlib.authenticator.MfaAuthenticator
import com.rsa.mfasecuridlib.callback.AuthChallengeResponseCallback
import com.rsa.mfasecuridlib.callback.AuthChallengesCallback
import com.rsa.mfasecuridlib.exception.MfaException
import com.rsa.mfasecuridlib.model.AuthChallenge
import com.rsa.mfasecuridlib.model.AuthChallengeConfirmationMethodType
import com.rsa.mfasecuridlib.model.PushNotification
import jh.AuthChallengeContainer
import jh.AuthFlowState
import lh.AnalyticsTracker
import lh.DebugLogger

/**
 * The sign-in requests of the signed-in screens, shared by the screens of one activity: a push
 * names a pending request, which is fetched from the server and shown; the user's answer goes back
 * to the server, and how that ended goes to the screen in front.
 */
class BaseAuthViewModel : ViewModel() {
    private val challengeContainer = MutableLiveData<AuthChallengeContainer?>()
    private val authFlowState = MutableLiveData<AuthFlowState?>()
    private val biometricShowing = MutableLiveData<Boolean>()

    /** The request on screen. */
    private var container: AuthChallengeContainer? = null

    /** The requests fetched from the server, by id. */
    private val challenges = HashMap<String, AuthChallenge>()
    private var context: Context? = null
    private var pushUserId: String? = null
    private var pushChallengeId: String? = null
    private var adaptiveRequired = false
    private var fidoAuthenticators: List<MfaAuthenticator>? = null
    private var biometricAttempts = 0
    private var skipOnPause = false
    private var closedApp = false
    private var timedOut = false
    private var uniqueId: String? = null

    fun getPushChallengeData(): LiveData<PushNotification?>? = pushes

    fun getAuthChallengeContainerLiveData() = challengeContainer

    fun getAuthFlowStateResult() = authFlowState

    fun isBiometricFallBack(): LiveData<Boolean>? = biometricShowing

    fun getAuthChallengeContainerState() = container

    fun setAuthChallengeContainer(container: AuthChallengeContainer?) {
        this.container = container
    }

    /** Takes in the push of a request: its user, its id, and whether approving needs biometrics. */
    fun fetchAuthChallenge(context: Context, userId: String, challengeId: String, adaptiveRequired: Boolean) {
        this.context = context.applicationContext
        pushUserId = userId
        pushChallengeId = challengeId
        this.adaptiveRequired = adaptiveRequired
        pushes.value = null
    }

    /** Fetches the user's pending requests and hands on the one the push named. */
    fun getAuthChallengesFromServer() {
        val context = context ?: return
        val userId = pushUserId
        val challengeId = pushChallengeId
        MfaCloud.getAuthChallenges(context, userId, object : AuthChallengesCallback {
            override fun onError(code: Int) {
                logMessage("Auth challenge fetch failed: $code")
                if (isNetworkError(code)) authFlowState.value = AuthFlowState(AuthFlowState.NETWORK_UNAVAILABLE, false, null)
            }

            override fun onSuccess(list: List<AuthChallenge>) {
                val challenge = list.firstOrNull { it.refId == challengeId } ?: return
                challenges[challenge.refId] = challenge
                getFidoAuthenticators(true)
                val fido = fidoAuthenticators.orEmpty().any { it.userAccount?.userId == userId }
                val code = challenge.confirmationCode.takeIf { challenge.confirmationMethod != AuthChallengeConfirmationMethodType.NONE }
                challengeContainer.value = AuthChallengeContainer(
                    challenge.refId, challenge.applicationName, challenge.userAccount?.userId, code, fido, adaptiveRequired
                )
            }
        })
    }

    /** The accounts that passkeys (FIDO) are enabled for, read again when [force]d. */
    fun getFidoAuthenticators(force: Boolean) {
        val context = context ?: return
        if (force || fidoAuthenticators == null) {
            fidoAuthenticators = try {
                MfaCloud.getFidoAuthenticators(context)
            } catch (e: MfaException) {
                AnalyticsTracker.logException(e)
                emptyList()
            }
        }
    }

    fun isFidoAuthenticators() = !fidoAuthenticators.isNullOrEmpty()

    fun startAuthChallenge(context: Context, transactionId: String, isFido: Boolean, isAdaptive: Boolean) {
        this.context = context.applicationContext
        biometricAttempts = 0
        logMessage("Auth challenge $transactionId shown (FIDO: $isFido, adaptive: $isAdaptive).")
    }

    fun approveAuthenticationChallengeResponse(context: Context, transactionId: String) =
        respond(context, transactionId, MfaCloud.APPROVE)

    fun denyAuthenticationChallengeResponse(context: Context, transactionId: String) =
        respond(context, transactionId, MfaCloud.DENY)

    fun cancelChallenge(context: Context, transactionId: String, restartSDK: Boolean) =
        respond(context, transactionId, MfaCloud.CANCEL)

    /**
     * Sends the answer, once per request: the outcome is a completed flow (timed out when the server
     * says the request expired) or no network. A request already answered (e.g. the cancel of the
     * biometric prompt that follows an approval) just completes.
     */
    private fun respond(context: Context, transactionId: String, answer: Int) {
        val challenge = challenges.remove(transactionId)
        if (challenge == null) {
            authFlowState.postValue(AuthFlowState(AuthFlowState.COMPLETED, false, null))
            return
        }
        MfaCloud.respondToAuthChallenge(context.applicationContext, challenge, answer, object : AuthChallengeResponseCallback {
            override fun onSuccess() {
                authFlowState.value = AuthFlowState(AuthFlowState.COMPLETED, false, null)
            }

            override fun onError(code: Int) {
                logMessage("Auth challenge answer failed: $code")
                timedOut = code == MfaCloud.EXPIRED
                authFlowState.value = if (isNetworkError(code)) {
                    AuthFlowState(AuthFlowState.NETWORK_UNAVAILABLE, false, null)
                } else {
                    AuthFlowState(AuthFlowState.COMPLETED, timedOut, null)
                }
            }
        })
    }

    /** Whether the last request timed out; cleared once its dialog is up ([resetTimeOut]). */
    fun isTimeOutDialogBlocked() = timedOut

    fun resetTimeOut() {
        timedOut = false
    }

    /** Forgets the fetched requests once the one on screen has ended. */
    fun removeQuestAuthenticators() {
        challenges.clear()
        pushChallengeId = null
    }

    fun getBiometricAttemptsCount() = biometricAttempts

    fun incrementBiometricAttempt() {
        biometricAttempts++
    }

    fun resetBiometricAttempts() {
        biometricAttempts = 0
    }

    fun onBiometricUnavailable() = resetBiometricAttempts()

    /** Whether the biometric prompt is up, kept across a rotation. */
    fun disableBiometricFlag(showing: Boolean) {
        biometricShowing.value = showing
    }

    /** The activity's pause while the biometric prompt covers it is not the user leaving. */
    fun setShouldSkipOnPause(skip: Boolean) {
        skipOnPause = skip
    }

    /** Whether the request came while the app was closed; asked once per request. */
    fun isClosedApp() = closedApp.also { closedApp = false }

    /** The app opened from a push notification: its request is fetched like a push's. */
    fun applyExtras(context: Context, extras: Bundle) {
        this.context = context.applicationContext
        @Suppress("DEPRECATION")
        extras.getParcelable<PushNotification>(EXTRA_PUSH)?.let {
            closedApp = true
            pushes.value = it
        }
    }

    fun clearSession(context: Context) {
        container = null
        challenges.clear()
        pushUserId = null
        pushChallengeId = null
        biometricAttempts = 0
    }

    fun submitUniqueId(uniqueId: String) {
        this.uniqueId = uniqueId
    }

    /** A request answered with a token's code: the token home shows the code. */
    fun getSecurIDToken(challengeId: String, tokenId: String, extra: Any?) {
        logMessage("Auth challenge $challengeId answered with token $tokenId.")
    }

    fun syncAuthenticators(context: Context, authenticators: HashMap<String, MfaAuthenticator>) {
        authenticators.values.forEach { MfaCloud.syncAuthenticator(context.applicationContext, it, null) }
    }

    fun removeAuthenticators(context: Context, authenticators: HashMap<String, MfaAuthenticator>) {
        authenticators.values.forEach { MfaCloud.removeAuthenticator(context.applicationContext, it, null) }
    }

    /** Migration from the older app is offered while that app holds data to hand over. */
    fun isFeatureEnabled(context: Context) = MfaMigration.isDataAvailable(context)

    fun addAnalytics(event: String, tag: String) = AnalyticsTracker.trackEvent(event, tag)

    fun logMessage(message: String) = DebugLogger.log(message)

    private fun isNetworkError(code: Int) = code == MfaCloud.SERVER_NOT_REACHABLE || code == MfaCloud.CONNECTION_TIMEOUT

    companion object {
        /** Intent extra of a notification's push ([PushNotification]). */
        const val EXTRA_PUSH = "push_notification"

        /** The pushes of sign-in requests, from the push entry to whichever activity shows them. */
        private val pushes = MutableLiveData<PushNotification?>()

        fun onPushReceived(push: PushNotification) = pushes.postValue(push)
    }
}
