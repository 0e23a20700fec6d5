package com.rsa.securidapp.view.ui.home

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.rsa.securidapp.R
import com.rsa.securidapp.view.ui.base.BaseTokenHomeFragment
import com.selrifen.annotation.FunctionGroup
import lh.ActivityUtils
import lh.navigate
import oh.AccessDialog
import oh.AccessDialog.Type
import oh.ChallengeSource.ChallengeSourceType
import oh.InfoDialogFragment
import oh.InfoDialogFragment.DialogType as ErrorType
import oh.DialogType
import oh.DialogType.DialogKind
import oh.InputDialog
import common.ViewModelFactory
import databinding.TokenHomeBinding
import tokens.HomeViewModel
import tokens.TokenCount

/**
 * Base class for the token home fragment.
 */
@FunctionGroup(name = "obfuscation")
open class TokenHomeBaseFragment : BaseTokenHomeFragment(), DialogType.Listener,
        AccessDialog.Listener {
    lateinit var binding: TokenHomeBinding
    lateinit var homeViewModel: HomeViewModel
    var tokenAdapter: TokenCount? = null

    override val viewModel: HomeViewModel get() = homeViewModel

    /**
     * Imports a pending url if one is available.
     */
    fun importPendingUrl() {
        val url: String? = homeViewModel.pendingUrl()
        if (url != null) {
            // Cleared before handling so the same url is not processed a second time.
            homeViewModel.clearPendingUrl()
            // The url is handled directly only when no access url is stored and no challenge is
            // running. Otherwise it is passed to importUrl.
            if (!homeViewModel.accessInfo().url()
                            .isNotEmpty() && !isChallengeActive()
            ) {
                handleScannedUrl(url)
            } else {
                homeViewModel.importUrl(url)
            }
        }
    }

    /**
     * Does nothing here. Subclasses can override it to show progress.
     */
    override fun setProgressVisible(visible: Boolean) {}

    /**
     * Handles a scanned/enter url. If the url is a QR challenge it opens the challenge screen,
     * else it is imported as an access url.
     *
     * @param url enter or scanned qr code.
     */
    fun handleScannedUrl(url: String) {
        // An empty url is ignored.
        if (url.isNotEmpty()) {
            if (homeViewModel.isQrChallengeUrl(url)) {
                setProgressVisible(true)
                val args = bundleOf(QRCODE_CHALLENGE_ARG to url)
                navigate(
                        NavHostFragment.findNavController(this),
                        R.id.action_navigation_token_home_to_navigation_qr_challenge,
                        args)
            } else {
                homeViewModel.setPendingImport(true)
                importToken(url)
            }
        }
    }

    /**
     * Saves a token with a given access url/activation code. If the activation code is used then
     * the code must be parsed by the view model
     *
     * @param url           of access token
     * @param pin           of access token
     * @param acceptUntrusted If true then trust the certificate regardless of validity.
     * @param instanceId    passed on to the view model.
     */
    open fun importToken(url: String? = "", pin: String = "", acceptUntrusted: Boolean = false, instanceId: String? = "") {
        // clear the focus keyboard might still be visible.
        ActivityUtils.hideKeyboard(this)
        // A null url, for example one that buildActivationUrl could not build, only hides the
        // keyboard.
        if (url != null) {
            showAuthProgress()
            // Url and pin are trimmed, so surrounding spaces from pasted input are dropped.
            homeViewModel.submitCode(
                    url.trim(),
                    pin.trim(),
                    acceptUntrusted,
                    instanceId)
            // The challenge is started only after the code has been submitted.
            homeViewModel.startChallenge(requiredContext, ChallengeSourceType.DEEP)
        }
    }

    /**
     * Refreshes the list after an access token is saved/registered.
     */
    fun refreshTokenList() {
        homeViewModel.setPendingAutoImport(false)
        homeViewModel.setPendingImport(false)
        homeViewModel.resetState()
        // Queued urls are handled one per refresh. With two queued, this refresh handles urls[0]
        // and consumes it, and the next refresh handles the remaining one.
        val urls = homeViewModel.pendingUrls()
        if (urls.isNotEmpty()) {
            val pendingUrl = urls[0]
            handleScannedUrl(pendingUrl)
            homeViewModel.consumePendingUrl(pendingUrl)
        } else {
            ActivityUtils.hideKeyboard(this)
            // The auth state is reset only when handleTimeout reports that no timeout occurred.
            val timedOut = handleTimeout()
            if (!timedOut) {
                homeViewModel.resetAuthState()
            }
            if (context != null) {
                // The session prompt appears only when the count is known and is zero. A null
                // tokenAdapter skips it.
                if (tokenAdapter != null && tokenAdapter!!.count() == 0) {
                    homeViewModel.showSessionPrompt(requireContext())
                }
            }
        }
    }

    /** A sign-in request is on screen, or a link is being imported. */
    fun isChallengeActive() = baseViewModel.getAuthChallengeContainerState() != null || homeViewModel.isImportPending()

    /** The import ended without a token: the progress goes and the next queued link is taken. */
    override fun errorImportToken(retry: Boolean) {
        dismissAuthProgressDialogs()
        refreshTokenList()
    }

    fun setViewModel(viewModel: HomeViewModel) {
        homeViewModel = viewModel
    }

    fun showConfirmDialog(type: DialogKind, title: String, message: String, tag: String, listener: DialogType.Listener) {
        val dialog = DialogType.newInstance(
                listener,
                type,
                title,
                message)
        dialog.isCancelable = false
        dialog.show(parentFragmentManager, tag)
    }

    override fun onDialogAction(type: ErrorType, fragment: InfoDialogFragment) {
        // Timeout, network and disabled errors all dismiss the dialog and refresh. Every error
        // type is then passed on to super.
        if (type == ErrorType.TIME_OUT) {
            fragment.dismiss()
            refreshTokenList()
        } else if (type == ErrorType.NETWORK || type == ErrorType.DISABLED) {
            fragment.dismiss()
            refreshTokenList()
        }
        super.onDialogAction(type, fragment)
    }

    override fun onDuplicatedTokenAction() {
        homeViewModel.handleDuplicate(requiredContext)
    }

    override fun onErrorDialogAction(type: DialogKind) {
        ActivityUtils.hideKeyboard(this)
        when (type) {
            DialogKind.AUTO_DELETE -> {
                showAuthProgress()
                val token = homeViewModel.pendingDeleteToken()
                // The type check also rejects a null pending token.
                if (token is String) {
                    homeViewModel.deleteToken(requireContext(), token, true)
                }
            }
            else -> super.onErrorDialogAction(type)
        }
    }

    override fun onDialogRetryOrCancel(retry: Boolean) {
        dismissAuthProgressDialogs()
        refreshTokenList()
    }

    override fun onRegisterSuccessAction(message: String?) {
        homeViewModel.setPendingImport(false)
        // The list is swapped back from the loading view before the success message is shown.
        binding.loadingView.visibility = View.GONE
        binding.contentView.visibility = View.VISIBLE
        homeViewModel.showRegisterSuccess(requireContext(), message)
        homeViewModel.loadTokens()
    }

    /**
     * Called to do initial creation of a fragment.  This is called after
     * [.onAttach] and before
     * [.onCreateView]. This method is noticeably different
     * as it hands the Bundle it receives as a parameter.
     *
     * @param savedInstanceState If the fragment is being re-created from
     * a previous saved state, this is the state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Same injection rule as setViewModel: the factory model is used only when none was set
        // beforehand.
        if (!this::homeViewModel.isInitialized) {
            homeViewModel = ViewModelProvider(this, ViewModelFactory.create(HomeViewModel())).get(
                    HomeViewModel::class.java)
        }
    }

    override fun resetChallengeState() {}

    override fun retryToken(url: String, showMessage: Boolean) {
        importToken(url)
    }

    /**
     * Shows the input dialog to prompt for the Activation Code.
     *
     * @param input [InputDialog.Builder] Contains title and description for a dialog for
     * activation code.
     * @param url   Authentication Web Server URL
     */
    override fun showInputDialog(input: InputDialog.Builder, url: String) {
        input.type = Type.ACTIVATION
        input.url = url
        val fragment: AccessDialog = AccessDialog.newInstance(
                input)
        fragment.setListener(this)
        fragment.setCancelable(false)
        fragment.show(parentFragmentManager, ACCESS_DIALOG_TAG)
    }

    /**
     * Shows the input dialog to prompt for the passphrase.
     *
     * @param accessPin [InputDialog.Builder] Contains title and description for a dialog for passphrase.
     * @param url       Authentication Web Server URL
     */
    override fun showPasswordInputDialog(accessPin: InputDialog.Builder, url: String) {
        accessPin.url = url
        accessPin.type = Type.PIN
        val dialog = AccessDialog.newInstance(
                accessPin)
        dialog.setListener(this)
        dialog.isCancelable = false
        dialog.show(parentFragmentManager, PIN_DIALOG_TAG)
    }

    override fun respondAuthChallenge(shouldRespond: Boolean) {
        if (shouldRespond) {
            homeViewModel.respondWithBiometric(requireContext())
        } else {
            refreshTokenList()
        }
    }

    /**
     * Saves auth credentials to the local repository with an untrusted ssl certificate.
     *
     * @param url Authentication Web Server URL
     */
    override fun onUntrustedCertificateAccepted(url: String) {
        // acceptUntrusted set to true tells importToken to trust the certificate regardless of its
        // validity.
        importToken(url, acceptUntrusted = true)
    }

    fun showGenericError() {
        genericErrorDialog(message = getString(R.string.error_generic))
    }

    fun trackEvent(event: String) {
        addAnalytics(event, TAG)
    }

    /**
     * Invoked when user clicks on cancel button
     *
     * @param tag  type of the cancelled dialog
     */
    override fun onDialogCancelled(tag: Type) {
        if (tag == Type.PIN) {
            logMessage("Password dialog is cancelled.")
        } else if (tag == Type.ACTIVATION) {
            logMessage("Activation Code dialog cancelled")
        }
        refreshTokenList()
    }

    /**
     * Invoked when a password or activation code is submitted
     *
     * @param tag  type of the dialog
     * @param url  the authentication Web Server URL used to auth.
     * @param pin  entered by user in the dialog
     */
    override fun onDialogSubmit(tag: Type, url: String, pin: String) {
        if (tag == Type.PIN) {
            // On the password path the entered pin goes with the url. On the activation path the
            // code is folded into the url instead.
            importToken(url, pin)
            logMessage("Password is submitted from password dialog. ")
        } else if (tag == Type.ACTIVATION) {
            // May be null. importToken then submits nothing.
            val activationUrl: String? = homeViewModel.buildActivationUrl(url, pin)
            importToken(activationUrl)
            logMessage("Activation Code submitted from activation code dialog")
        }
    }

    companion object {
        /**
         * Logging tag for class.
         */
        val TAG: String = TokenHomeBaseFragment::class.java.simpleName
    }
    /**
     * @return binding if it has been initialized, otherwise null.
     */
    fun getBindingIfReady(): TokenHomeBinding? {
        // Lets callers check for the binding before it is set, instead of triggering
        // UninitializedPropertyAccessException.
        return if (this::binding.isInitialized) {
            binding
        } else {
            null
        }
    }
}
