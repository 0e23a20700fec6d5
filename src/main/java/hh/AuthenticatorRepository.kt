package hh

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.rsa.mfasecuridlib.MfaCloud
import com.rsa.mfasecuridlib.MfaSecurID
import com.rsa.mfasecuridlib.authenticator.Authenticator
import com.rsa.mfasecuridlib.authenticator.MfaAuthenticator
import com.rsa.mfasecuridlib.authenticator.policy.FeaturePolicy
import com.rsa.mfasecuridlib.authenticator.request.UpdateAuthMethodsRequest
import com.rsa.mfasecuridlib.authenticator.request.specification.FidoKeyAuthMethodSpecification
import com.rsa.mfasecuridlib.callback.AuthenticatorCallback
import com.rsa.mfasecuridlib.exception.MfaException
import lh.DebugLogger

/** The accounts registered with a tenant, as the SDK holds them, and their passkey enablement. */
class AuthenticatorRepository private constructor() {

    interface Callback {
        fun onSuccess(mfaAuthenticator: MfaAuthenticator)
        fun onFailure(errorCode: Int)
    }

    private val result = MutableLiveData<List<MfaAuthenticator>?>()
    private var context: Context? = null

    fun getAuthenticatorResult(context: Context): LiveData<List<MfaAuthenticator>?> {
        result.value = getAuthenticators(context)
        return result
    }

    /**
     * The accounts that belong to a tenant (imported tokens have none); null when the SDK cannot
     * be read. Also records whether one of them can still get passkeys ([ScanSession]).
     */
    fun getAuthenticators(context: Context): List<MfaAuthenticator>? {
        this.context = context.applicationContext
        return try {
            val list = MfaSecurID.getInstance(context).authenticators.filter { it.userAccount?.tenant != null }
            val enabled = MfaCloud.getFidoAuthenticators(context).map { it.uniqueId }
            ScanSession.getInstance().preEnablementAvailable =
                list.any { it.uniqueId !in enabled && it.allows(FeaturePolicy.Feature.Fido) }
            list
        } catch (e: MfaException) {
            DebugLogger.log("Accounts not read: ${e.message}")
            null
        }
    }

    /** Whether a tenant of the accounts allows [feature]. */
    fun isFeatureEnabled(context: Context, feature: FeaturePolicy.Feature) =
        getAuthenticators(context).orEmpty().any { it.allows(feature) }

    private fun MfaAuthenticator.allows(feature: FeaturePolicy.Feature) =
        getCachedAuthenticatorPolicies(FeaturePolicy::class.java).any { it.isFeatureEnabled(feature) }

    /** Asks the account's server to enable passkeys for it; the answer comes on the main thread. */
    fun enablePasskeyFor(authenticator: MfaAuthenticator, enable: Boolean, callback: Callback) {
        val context = context ?: return callback.onFailure(MfaCloud.INVALID_DATA)
        val request = UpdateAuthMethodsRequest(FidoKeyAuthMethodSpecification())
        MfaCloud.updateAuthenticator(context, authenticator, request, object : AuthenticatorCallback {
            override fun onSuccess(updated: Authenticator?) = callback.onSuccess(updated as? MfaAuthenticator ?: authenticator)

            override fun onError(code: Int) = callback.onFailure(code)

            override fun onProgress(progress: Int) {}
        })
    }

    companion object {
        private val instance = AuthenticatorRepository()

        @JvmStatic
        fun getInstance() = instance
    }
}
