package lh

import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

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
}
