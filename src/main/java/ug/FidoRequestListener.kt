package ug

import com.rsa.mfasecuridlib.authenticator.fido.request.CTAP20Request

/**
 * The screen in front ([qg.ActiveScreenTracker]) as seen by the FIDO transport and the SDK; called
 * off the main thread.
 */
interface FidoRequestListener {
    fun onFidoRequest(ctapRequest: CTAP20Request, biometricHandler: FidoBiometricHandler)

    fun onResetFidoRequested(callback: ResetCallback)

    fun onDismissFidoDialog()

    fun onNoBiometricEnrolled()

    fun onAuthenticatorDisabled()

    fun onTokenRequested(challengeId: String?, tokenId: String?)

    fun onShowOtpScreen() {}
}
