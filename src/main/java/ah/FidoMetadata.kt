package ah

import com.rsa.mfasecuridlib.authenticator.Authenticator
import com.rsa.mfasecuridlib.authenticator.MfaAuthenticator
import com.rsa.mfasecuridlib.authenticator.fido.FidoMetadata
import com.rsa.mfasecuridlib.authenticator.fido.FidoRelyingPartyInfo
import com.rsa.mfasecuridlib.authenticator.fido.FidoUserInfo

/**
 * The relying party and user of an account's passkey: the account's tenant and user. Null for an
 * authenticator that is not an account.
 */
fun getFidoMetadata(authenticator: Authenticator): FidoMetadata? {
    val account = (authenticator as? MfaAuthenticator)?.userAccount ?: return null
    return FidoMetadata(
        FidoRelyingPartyInfo(account.tenant, account.tenant, null),
        FidoUserInfo(account.userId.toByteArray(), account.userId, account.email.orEmpty(), null),
        0L
    )
}
