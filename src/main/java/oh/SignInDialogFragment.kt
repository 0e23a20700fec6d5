/*
 * Shows a sign-in request built from the AuthChallengeContainer in its arguments. It sends the
 * user's answer, keyed by the challenge's transaction id, to a listener set with setListener.
 * Approve leads to a biometric request for FIDO or adaptive challenges and to onApprove otherwise.
 * Deny calls onDeny, and cancelling the dialog calls onChallengeCancelled.
 */
package oh

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rsa.securidapp.R
import jh.AuthChallengeContainer

/**
 * A sign-in request: who asks and for which account. Approve asks for biometrics first when the
 * request is a FIDO one or needs adaptive authentication; back cancels the request.
 */
class SignInDialogFragment : DialogFragment() {

    interface Listener {
        fun onApprove(refId: String)
        fun onDeny(refId: String)
        fun onChallengeCancelled(refId: String)
        fun onBiometricRequested(challengeContainer: AuthChallengeContainer, isFidoAuthentication: Boolean)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * Read from the arguments on every access, so the container is still there after the fragment
     * is recreated.
     */
    private val container get() = @Suppress("DEPRECATION") (requireArguments().getSerializable(CONTAINER) as AuthChallengeContainer)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val challenge = container
        val isFido = requireArguments().getBoolean(FIDO)
        var message = getString(R.string.sign_in_request_message, challenge.applicationName.orEmpty(), challenge.userName.orEmpty())
        // A confirmation code, when present, goes on its own line under the request text; a
        // missing application or user name shows as an empty string.
        challenge.confirmationCode?.let { message += "\n" + getString(R.string.sign_in_request_code, it) }
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.sign_in_request_title)
            .setMessage(message)
            .setPositiveButton(R.string.approve) { _, _ ->
                if (isFido || challenge.isAdaptiveAuthenticationRequired) {
                    // Reached when the request is FIDO or needs adaptive authentication; e.g. a
                    // non-FIDO request with adaptive authentication required still comes here,
                    // with false passed on.
                    listener?.onBiometricRequested(challenge, isFido)
                } else {
                    listener?.onApprove(challenge.transactionId)
                }
            }
            .setNegativeButton(R.string.deny) { _, _ -> listener?.onDeny(challenge.transactionId) }
            .create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Fires for back presses and outside touches, not for the Approve or Deny buttons.
        listener?.onChallengeCancelled(container.transactionId)
    }

    companion object {
        private const val CONTAINER = "challenge"
        private const val FIDO = "fido"

        fun newInstance(container: AuthChallengeContainer, isFidoAuthentication: Boolean) =
            SignInDialogFragment().apply { arguments = bundleOf(CONTAINER to container, FIDO to isFidoAuthentication) }
    }
}
