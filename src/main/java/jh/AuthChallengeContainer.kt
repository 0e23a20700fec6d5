package jh

import java.io.Serializable

/**
 * A sign-in request as the screens show it. A FIDO request and one that asks for adaptive
 * authentication are approved with biometrics; a cloaked one is not shown, only the authenticator's
 * disabled state ([disabledMessage], until [expirationTime]).
 */
class AuthChallengeContainer(
    val transactionId: String,
    val applicationName: String?,
    val userName: String?,
    val confirmationCode: String?,
    private val fidoAuthentication: Boolean,
    val isAdaptiveAuthenticationRequired: Boolean,
    private val cloaked: Boolean = false,
    val disabledMessage: String? = null,
    val expirationTime: String? = null,
) : Serializable {
    fun isFidoAuthentication() = fidoAuthentication

    fun isCloaked() = cloaked
}
