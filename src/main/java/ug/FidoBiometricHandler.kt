package ug

import android.content.Context
import com.rsa.mfasecuridlib.authenticator.Authenticator
import com.rsa.mfasecuridlib.authenticator.fido.FidoMetadata

/** Takes the user's answer to a FIDO request back to the transport it came from. */
interface FidoBiometricHandler {
    /** Allowed, for a new credential or with the only account. */
    fun authenticate(context: Context, metadata: FidoMetadata)

    /** Allowed with the account the user chose. */
    fun authenticate(context: Context, metadata: FidoMetadata, authenticator: Authenticator)

    fun onDenied()
}
