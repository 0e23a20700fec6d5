package rh

import android.content.Context
import androidx.lifecycle.ViewModel
import com.rsa.mfasecuridlib.MfaCloud
import com.rsa.mfasecuridlib.authenticator.Authenticator
import com.rsa.mfasecuridlib.callback.AuthenticatorCallback
import hh.AuthenticatorRepository

/** Brings the accounts up to date with their servers. */
class HomeViewModel : ViewModel() {

    /** Syncs every account with its server; [done] runs on the main thread once all have answered. */
    fun fetchAccounts(context: Context, done: () -> Unit) {
        val accounts = AuthenticatorRepository.getInstance().getAuthenticators(context).orEmpty()
        var pending = accounts.size
        if (pending == 0) return done()
        val callback = object : AuthenticatorCallback {
            override fun onSuccess(authenticator: Authenticator?) = answered()

            override fun onError(code: Int) = answered()

            override fun onProgress(progress: Int) {}

            fun answered() {
                if (--pending == 0) done()
            }
        }
        accounts.forEach { MfaCloud.syncAuthenticator(context.applicationContext, it, callback) }
    }
}
