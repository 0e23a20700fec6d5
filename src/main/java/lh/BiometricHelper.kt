package lh

import android.content.Context
import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.rsa.mfasecuridlib.authenticator.MfaAuthenticator
import com.rsa.mfasecuridlib.exception.MfaException

/** Shows the system biometric prompt over a screen; the outcome goes to the callback on the main thread. */
object BiometricHelper {
    fun showBiometricPrompt(
        fragment: Fragment,
        title: String,
        subtitle: String,
        description: String,
        negativeText: String,
        callback: BiometricPrompt.AuthenticationCallback
    ): BiometricPrompt {
        val prompt = BiometricPrompt(fragment, ContextCompat.getMainExecutor(fragment.requireContext()), callback)
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setDescription(description)
                .setNegativeButtonText(negativeText)
                .build()
        )
        return prompt
    }

    /** The prompt to view a protected code: the key of [crypto] opens only after the user passes it. */
    fun showBiometricPrompt(
        fragment: Fragment,
        title: String,
        description: String,
        negativeText: String,
        crypto: BiometricPrompt.CryptoObject?,
        callback: BiometricPrompt.AuthenticationCallback
    ): BiometricPrompt? {
        val prompt = BiometricPrompt(fragment, ContextCompat.getMainExecutor(fragment.requireContext()), callback)
        val info = biometricPromptInfo(title, description, negativeText)
        if (crypto != null) prompt.authenticate(info, crypto) else prompt.authenticate(info)
        return prompt
    }

    fun deviceCredentialPromptInfo(title: String, subtitle: String): BiometricPrompt.PromptInfo =
        BiometricPrompt.PromptInfo.Builder().setTitle(title).setSubtitle(subtitle)
            .setAllowedAuthenticators(Authenticators.DEVICE_CREDENTIAL).build()

    fun biometricPromptInfo(title: String, subtitle: String, negativeText: String): BiometricPrompt.PromptInfo =
        BiometricPrompt.PromptInfo.Builder().setTitle(title).setSubtitle(subtitle)
            .setAllowedAuthenticators(Authenticators.BIOMETRIC_STRONG).setNegativeButtonText(negativeText).build()

    /** Asks for biometrics or, without them, the device's screen lock. */
    fun authenticate(fragment: Fragment, title: String, subtitle: String, callback: BiometricPrompt.AuthenticationCallback) {
        BiometricPrompt(fragment, ContextCompat.getMainExecutor(fragment.requireContext()), callback).authenticate(
            BiometricPrompt.PromptInfo.Builder().setTitle(title).setSubtitle(subtitle)
                .setAllowedAuthenticators(Authenticators.BIOMETRIC_WEAK or Authenticators.DEVICE_CREDENTIAL).build()
        )
    }

    /** The key that biometrics unlock to open the protected codes; null while there is none. */
    fun createCryptoObject(context: Context): BiometricPrompt.CryptoObject? = try {
        MfaAuthenticator.getCryptoObject(context)
    } catch (e: MfaException) {
        null
    }
}
