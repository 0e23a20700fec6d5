package com.rsa.securidapp.view.ui.qrScanner

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.rsa.securidapp.R
import com.rsa.securidapp.view.ui.base.BaseAuthFragment
import com.rsa.securidapp.view.ui.base.BaseTokenHomeFragment.Companion.BUN_TOKEN_IMPORT_TAG
import com.rsa.securidapp.view.ui.base.BaseTokenHomeFragment.Companion.QRCODE_CHALLENGE_ARG
import common.ViewModelFactory
import hh.ScanSession
import jh.MfaCloudRes
import jh.ServiceResult
import lh.ActivityUtils
import oh.ChallengeSource.ChallengeSourceType
import oh.DialogType

/**
 * Base of the QR scanner screen: it arms the scan session while the screen is in front, and does
 * what a scanned code leads to: a sign-in request is shown for approval, a token link is imported,
 * a registration QR code registers the account; each ends in the token home or a result dialog.
 * A sign-in link the app was opened with (argument qrcode_challenge_arg) is taken as if scanned.
 */
open class QRChallengeFragment : BaseAuthFragment(), DialogType.Listener {
    lateinit var qrChallengeModelView: QRChallengeViewModel

    /** The scanner was opened from the add-account screen: registration QR codes are taken. */
    val isAddFromTokenHome: Boolean get() = ScanSession.getInstance().fromTokenHome

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        qrChallengeModelView =
            ViewModelProvider(this, ViewModelFactory.create(QRChallengeViewModel()))[QRChallengeViewModel::class.java]
        qrChallengeModelView.attach(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        qrChallengeModelView.tokenImportDataState.observe(viewLifecycleOwner) { result ->
            result?.let {
                qrChallengeModelView.startImport()
                dismissAuthProgressDialogs()
                if (it.code == ServiceResult.CODES.registrationSuccess() || it.code == ServiceResult.CODES.tokenUpdated()) {
                    openTokenHome(it.data as String?)
                } else {
                    showErrorDialog(getString(R.string.error_occurred), getString(R.string.token_import_unsuccessful))
                }
            }
        }
        qrChallengeModelView.errorResult.observe(viewLifecycleOwner) { result ->
            result?.let {
                qrChallengeModelView.errorResult.value = null
                dismissAuthProgressDialogs()
                if (it.status == MfaCloudRes.SUCCESS) {
                    openTokenHome(qrChallengeModelView.currentToken())
                } else {
                    showErrorDialog(getString(R.string.unable_to_complete_registration), getString(R.string.contact_your_help_desk))
                }
            }
        }
        arguments?.getString(QRCODE_CHALLENGE_ARG)?.let {
            arguments?.remove(QRCODE_CHALLENGE_ARG)
            checkNetworkAndImport(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // The scanner reads a code only while the session is active; the first code read ends it.
        ScanSession.getInstance().isActive = true
    }

    override fun onDestroy() {
        super.onDestroy()
        ScanSession.getInstance().isActive = false
        if (activity?.isChangingConfigurations != true) ScanSession.getInstance().setAddFromTokenHome(false)
    }

    /** A sign-in QR code: shown for approval once the network is there. */
    fun checkNetworkAndImport(code: String) {
        if (!ActivityUtils.isNetworkAvailable(requireContext())) {
            showErrorDialog(getString(R.string.error_occurred), getString(R.string.network_message))
            return
        }
        val challenge = qrChallengeModelView.qrChallenge(code)
        if (challenge == null) {
            showErrorDialog(getString(R.string.qr_code_error_title), getString(R.string.qr_code_error_message))
        } else {
            baseViewModel.showQrChallenge(requireContext(), challenge)
        }
    }

    /** A token link: imported, then the token home shows it. */
    fun handleChallenge(code: String, type: ChallengeSourceType) {
        showAuthProgress()
        qrChallengeModelView.prepareImport(code)
        qrChallengeModelView.completeImport(requireContext(), type)
    }

    fun showErrorDialog(title: String, message: String) = showDialog(DialogType.DialogKind.ERROR, title, message)

    fun showDialog(kind: DialogType.DialogKind, title: String, message: String) {
        DialogType.newInstance(this, kind, title, message).apply { isCancelable = false }
            .show(parentFragmentManager, RESULT_DIALOG_TAG)
    }

    override fun onErrorDialogAction(type: DialogType.DialogKind) = onResultDialogAction(type)

    /** A result dialog was closed: back to where the scan was started from. */
    open fun onResultDialogAction(dialogType: DialogType.DialogKind) = navigateHome()

    /** Back to the token home when it is on the back stack, else to the screen before. */
    fun navigateHome() {
        val navController = findNavController()
        if (!navController.popBackStack(R.id.navigation_token_home, false)) navController.navigateUp()
    }

    private fun openTokenHome(tokenId: String?) = findNavController().navigate(
        R.id.navigation_token_home, bundleOf(BUN_TOKEN_IMPORT_TAG to tokenId),
        NavOptions.Builder().setPopUpTo(R.id.mobile_navigation, false).build()
    )

    /** The sign-in request was answered (or ended): the scan is done. */
    override fun respondAuthChallenge(approve: Boolean) {
        if (approve) navigateHome()
    }

    override fun resetChallengeState() {}

    companion object {
        private const val RESULT_DIALOG_TAG = "qr_error_dialog"
    }
}
