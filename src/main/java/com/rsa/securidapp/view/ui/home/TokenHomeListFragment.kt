/*
 * Handles what the user can do with each entry of the home token list. It builds a token's popup
 * menu and sends the chosen item to the rename, delete, info or PIN dialogs, then answers the
 * callbacks those dialogs and the list send back. The selected token lives in homeViewModel:
 * showTokenPopupMenu and renameToken store it, and onMenuItemClick, onRenameConfirmed and
 * onDialogDismissed read it back, so a menu or dialog has to be shown before its callback can act.
 * A rename goes from onRenameConfirmed to applyRename, which saves the nickname; postRenameResult
 * later posts finishRename to the list view and reloads the list. Token updates pass through
 * updateTokenState, which sets PIN and link flags, and checkAuthentication then chooses between
 * authenticating and generating a code.
 */
package com.rsa.securidapp.view.ui.home

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.MenuItem
import android.view.View

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.FragmentManager

import com.google.android.material.snackbar.Snackbar
import com.rsa.mfasecuridlib.authenticator.MfaAuthenticator
import com.rsa.securidapp.R
import com.selrifen.annotation.FunctionGroup

import java.text.SimpleDateFormat
import java.util.Locale

import model.Token

import androidx.navigation.fragment.NavHostFragment
import lh.ActivityUtils
import lh.ClipboardUtils
import lh.Logger
import lh.navigate

import oh.CloudErrorDialog
import oh.InfoDialogFragment
import oh.InputDialog
import dialog.MessageDialog

import views.DeleteTokenDialog
import views.InfoRow
import views.OsUpdateDialog
import views.PinFlow
import views.RenameDialog
import views.TokenActionListener
import views.TokenInfoDialog

import security.ThreatDetailsDialog

@FunctionGroup(name = "obfuscation")
open class TokenHomeListFragment : TokenHomePinFragment(), TokenActionListener, RenameDialog.Listener,
    DeleteTokenDialog.Listener, TokenInfoDialog.Listener, PopupMenu.OnMenuItemClickListener {

    /**
     * Holds the Snackbar returned by the most recent copy in onCopyToken and is replaced on every
     * successful copy.
     */
    var snackbar: Snackbar? = null

    /**
     * Last popup built by showTokenPopupMenu, with this fragment set as its item click listener.
     */
    var popupMenu: PopupMenu? = null

    /**
     * Wraps the popup's menu so item icons are forced visible; this helper is what gets shown, not
     * popupMenu itself.
     */
    var menuHelper: MenuPopupHelper? = null

    private val messageDialogTag: String = "message_dialog"

    /**
     * Asks the adapter to redraw one token's row; does nothing while tokenAdapter is null.
     */
    private fun postTokenUpdate(token: Token) {
        tokenAdapter?.refreshItem(token, true)
    }

    /**
     * Saves the renamed token in the view model and records the event, with a log line that
     * depends on the account type. It then tells the adapter about the rename and updates the
     * stored nickname. It only runs when postRenameResult posts it to the list view.
     */
    private fun finishRename(token: Token) {
        homeViewModel.updateToken(token)
        trackEvent("EVENT_RENAME_SECURID_OTP_CREDENTIAL_SUCCESS")
        if (token.isAuthAccount)
            logMessage("Friendly name set for authenticator.")
        else
            logMessage("Rename successfully.")
        tokenAdapter?.notifyRenamed(token)
        homeViewModel.updateNickname(token.tokenId, token.nickname)
    }

    /**
     * Builds the popup for one token and stores that token as selected, so onMenuItemClick can act
     * on it later. The reset item reads "reset PIN" when a PIN exists and "create PIN" otherwise.
     * It is shown only for active auth accounts that are registered, PIN-enabled or have an
     * authenticator. Info is hidden for inactive or restricted tokens, rename is hidden for
     * inactive ones, and delete stays visible in every case.
     */
    @SuppressLint("RestrictedApi")
    override fun showTokenPopupMenu(
        anchor: View,
        token: Token,
        tvTimeCount: AppCompatTextView
    ) {
        trackEvent("EVENT_SECURID_OTP_CREDENTIAL_MORE")
        homeViewModel.setSelectedToken(token)
        val popup = PopupMenu(anchor.context, anchor)

        popup.menuInflater.inflate(R.menu.token_popup, popup.menu)
        popup.gravity = Gravity.END
        // The if expression yields the title and also sets the matching icon as a side effect, so
        // title and icon always agree.
        popup.menu.findItem(R.id.reset).title =
            if (homeViewModel.hasPin(requireContext())) {
                popup.menu.findItem(R.id.reset).setIcon(R.drawable.ic_reset_pin_menu)
                getString(R.string.reset_pin)
            } else {
                popup.menu.findItem(R.id.reset).setIcon(R.drawable.ic_add_menu)
                getString(R.string.create_pin)
            }
        // Example: an active auth account that is not registered, has no PIN enabled and has no
        // authenticator gets no reset item.
        popup.menu.findItem(R.id.reset).isVisible = token.isActive && token.isAuthAccount &&
                (token.isAuthRegistered || token.isPinEnabled || homeViewModel.hasAuthenticator(token.tokenId))
        popup.menu.findItem(R.id.tokenInfo).isVisible = token.isActive && !token.isRestricted
        popup.menu.findItem(R.id.rename).isVisible = token.isActive
        popupMenu = popup
        popupMenu?.setOnMenuItemClickListener(this)
        try {
            // MenuPopupHelper needs a MenuBuilder, and setForceShowIcon makes it draw the item
            // icons.
            @SuppressLint("RestrictedApi") val menu = popupMenu?.menu as MenuBuilder
            menuHelper = MenuPopupHelper(requireContext(), menu, anchor)
            menuHelper?.setForceShowIcon(true)
            menuHelper?.setGravity(Gravity.END)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Showing happens in finally, so it is tried even if building the helper threw; with
            // menuHelper null the ?. call shows nothing.
            menuHelper?.show()
        }
    }

    /**
     * A name that clashes with another token's name shows an error inside the dialog and keeps it
     * open. An unchanged name closes the dialog and the row without saving. Any other name goes to
     * applyRename. For example, current "Work" and entered "Home" take the else branch, and
     * applyRename runs if no other token is named "Home".
     */
    override fun onRenameConfirmed(
        dialog: RenameDialog,
        url: String,
        renamedText: String
    ) {
        val token = homeViewModel.getSelectedToken()
        // isExists is null when no token is selected, and in that case neither branch does
        // anything because token is null as well.
        val isExists = token?.let { renamedText.contains(it.nickname) }
        // When the new text contains the current name (e.g. "Work" to "Work 2"), the new text is
        // checked against the other tokens' names.
        if (isExists == true) { // new name contains the current name
            if (token?.let {
                    homeViewModel.containsNickname(
                        tokenAdapter?.getTokens(),
                        renamedText
                    )
                } == true) { // duplicate name
                showDuplicateNameError(token.isAuthAccount, dialog)
            }
            else if (token != null) {
                if (renamedText != token.nickname) {
                    applyRename(renamedText, dialog, token)
                } else {
                    dialog.dismiss()
                    tokenAdapter?.closeItem(token.tokenId)
                }
            }
        } else { // rename token
            when {
                token?.let {
                    homeViewModel.containsNickname(
                        tokenAdapter?.getTokens(),
                        renamedText
                    )
                } == true -> { // duplicate name
                    showDuplicateNameError(token.isAuthAccount, dialog)
                }
                token != null -> {
                    applyRename(renamedText, dialog, token)
                }
            }
        }
    }

    /**
     * Acts on the token stored by showTokenPopupMenu and hides the keyboard before any dialog
     * opens. It returns true even when no token is selected or the item id is unknown. Rename
     * passes manualRename true, so onDialogDismissed will always reload the list afterwards.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        val token = homeViewModel.getSelectedToken()
        if (token != null) {
            ActivityUtils.hideKeyboard(this)

            when (item?.itemId) {
                R.id.rename -> {
                    renameToken(token, true)
                }
                R.id.delete -> {
                    showDeleteDialog(token)
                }
                R.id.tokenInfo -> {
                    showTokenInfo(token)
                }
                R.id.reset -> resetPin(token)

            }
        }
        return true
    }

    /**
     * Closing a MANUAL_RENAME dialog always reloads the list. In other modes the list reloads only
     * when no token is selected or the selected token is no longer in the adapter's list.
     */
    override fun onDialogDismissed(dialog: RenameDialog, type: InputDialog.Mode) {
        dialog.dismiss()
        if (type == InputDialog.Mode.MANUAL_RENAME) {
            refreshTokenList()
        } else {
            val token = homeViewModel.getSelectedToken()
            if (token != null) {
                // Compares with false, so a null result (no tokenAdapter) does not trigger a reload.
                if (homeViewModel.containsToken(tokenAdapter?.getTokens(), token.tokenId) == false)
                    refreshTokenList()
            } else {
                refreshTokenList()
            }
        }
        // The selected token is read again after any reload, and its row is closed when one is
        // set.
        val token = homeViewModel.getSelectedToken()
        token?.let { tokenAdapter?.closeItem(it.tokenId) }
    }

    /**
     * Closes the auth progress dialogs and asks the view model to delete the token given by this
     * string.
     */
    override fun onTokenSubmitted(token: String) {
        dismissAuthProgressDialogs()
        homeViewModel.deleteToken(requiredContext, token, false)
    }

    /**
     * Closes progress dialogs, runs errorImportToken and closes the row of the given token id.
     */
    override fun onTokenDeleted(token: String) {
        dismissAuthProgressDialogs()
        errorImportToken()
        tokenAdapter?.closeItem(token)
    }

    override fun onTokenUpdated(token: Token) {
        // Nothing is done when view returns null.
        if (view != null) {
            // The token's flags are refreshed before checkAuthentication decides between
            // authenticating and generating a code.
            updateTokenState(token)
            Logger.d("getToken", token.isAuthRegistered.toString() + "_________" + token.email)
            checkAuthentication(token)
        }
    }

    /**
     * Authenticates only when a PIN exists and the token is an auth account that is registered or
     * has an authenticator. Otherwise a code is generated, but only if the code is visible.
     * Example: a software token (isAuthAccount false) with its code visible goes straight to
     * generateCode.
     */
    fun checkAuthentication(token: Token) {
        Logger.d("getAUth", token.isAuthRegistered.toString() + "_________" + token.email + "______" + homeViewModel.hasAuthenticator(token.tokenId))
        if ((homeViewModel.hasPin(requiredContext)) &&
            token.isAuthAccount && (token.isAuthRegistered || homeViewModel.hasAuthenticator(token.tokenId))
        ) {
            homeViewModel.authenticate(token)
        } else {
            if (token.isCodeVisible) {
                homeViewModel.generateCode(token)
            }
        }
    }

    override fun onAuthenticate(token: Token) {
        Logger.d("getAUth", token.isAuthRegistered.toString() + "_________" + token.email)
        homeViewModel.authenticate(token)
    }

    /**
     * Starts FIDO setup only when this instance is a TokenHomeFragment and the home is visible;
     * any other instance does nothing.
     */
    override fun onTokenHomeVisible(isVisible: Boolean) {
        if (this is TokenHomeFragment && isVisible) {
            initFido()
        }
    }

    /**
     * Stores the PIN token first so the dialog or flow that follows knows which token it serves.
     * The checks run in order: a locked PIN shows the locked dialog; an existing PIN with the
     * prompt enabled asks for it; an existing PIN with the prompt disabled starts PIN setup; with
     * no PIN, biometric or device-credential auth starts.
     */
    override fun onTokenPinRequired(token: Token, position: Int) {
        homeViewModel.setPinToken(token)
        if (homeViewModel.isPinLocked()) {
            showPinLockedDialog()
        } else {
            if (homeViewModel.hasPin(requireContext())) {
                if (homeViewModel.isPinPromptEnabled()) {
                    enterPinDialog()
                } else {
                    homeViewModel.startPinSetup(requireContext(), 1)
                }
            } else {
                startBiometricOrCredentialAuth()
            }
        }
    }

    /**
     * Shows an info dialog with this fragment as its listener, tagged PIN_ERROR_DIALOG_TAG.
     */
    override fun onPinError() {
        showInfoDialog(
            InfoDialogFragment.DialogType.PIN_ERROR,
            getString(R.string.error_occurred),
            getString(R.string.enter_valid_pin),
            PIN_ERROR_DIALOG_TAG,
            this
        )
    }

    /**
     * Reloads the list first, then closes the removed token's row in the adapter.
     */
    override fun onTokenRemoved(tokenId: String) {
        refreshTokenList()
        tokenAdapter?.closeItem(tokenId)
    }

    /**
     * Skipped when there is no view; the next code is loaded only for a token whose code is
     * visible.
     */
    override fun onNextTokenDisplayed(token: Token, position: Int) {
        if (view != null) {
            trackEvent("EVENT_NEXT_SECURID_OTP_CREDENTIAL_DISPLAYED")
            updateTokenState(token)
            if (token.isCodeVisible)
                homeViewModel.loadNextCode(token)
        }
    }

    override fun onOsUpdate(token: Token) {
        // Nothing is shown when the view model has no authenticator for this token id.
        homeViewModel.getAuthenticator(token.tokenId)?.let {
            showOsUpdateDetails(it)
        }
    }

    override fun onAuthenticatorInfo(token: Token) {
        // As with onOsUpdate, the threat dialog opens only when an authenticator exists for the
        // token.
        homeViewModel.getAuthenticator(token.tokenId)?.let {
            showThreatDetails(it)
        }
    }

    //Manage Token Updates
    private fun updateTokenState(token: Token) {
        // The PIN and link flags are looked up by internalId, not tokenId, and written onto the
        // token object itself.
        token.isPinRequired = homeViewModel.isPinRequired(token.internalId)
        token.isLinked = homeViewModel.isLinked(token.internalId)
        // With the code hidden, the row redraw is posted to the list view so it runs later on the
        // UI thread. With the code shown, the token is refreshed only when needsRefresh is set.
        if (!token.isCodeVisible) {
            binding.tokenListView.post {
                postTokenUpdate(token)
            }
        } else {
            if (token.needsRefresh)
                homeViewModel.refreshToken(token)
        }
    }

    /**
     * One expiring token gets a dialog naming it, two or more get a generic dialog, and an empty
     * map shows nothing.
     */
    fun checkTokenExpiry() {
        val expiry = homeViewModel.getExpiringTokens()
        when {
            expiry.size == 1 -> {
                showExpiryDialog(expiry.entries.first().value)
            }
            expiry.size > 1 -> {
                showMultipleExpiryDialog()
            }
        }
    }

    /**
     * Sends the token's email, its nickname as tenant, and the add-account flag to the register
     * screen, clearing the list selection before navigating.
     */
    override fun onAddAccount(token: Token) {
        val bundle = Bundle()
        bundle.putString(EMM_EMAIL_TAG, token.email)
        bundle.putBoolean(ADD_ACCOUNT_TAG, true)
        bundle.putString(EMM_TENANT_TAG, token.nickname)
        tokenAdapter?.clearSelection()
        navigate(
            NavHostFragment.findNavController(this),
            R.id.action_navigation_token_home_to_navigation_register,
            bundle
        )
    }

    /**
     * Reads the threat list and the tenant from the authenticator and shows them in a dialog on
     * parentFragmentManager, while the rename, info and delete dialogs use childFragmentManager.
     */
    private fun showThreatDetails(mfaAuthenticator: MfaAuthenticator) {
        val threats = homeViewModel.getThreatDetails(mfaAuthenticator)
        val tenant = mfaAuthenticator.getUserAccount().getTenant()
        ThreatDetailsDialog.newInstance(threats, tenant).show(parentFragmentManager, THREAT_DETAILS_TAG)
    }

    override fun onInfoClicked(authAccount: Boolean) {
        // The account type picks both the analytics event and which info URL opens in the
        // activity.
        val url = if (authAccount) {
            addAnalytics("EVENT_CAS_INFO_CLICKED", TokenHomeBaseFragment.TAG)
            getString(R.string.auth_info)
        } else {
            addAnalytics("EVENT_SECURID_INFO_CLICKED", TokenHomeBaseFragment.TAG)
            getString(R.string.software_token_info)
        }
        ActivityUtils.openUrl(requireActivity(), url)
    }

    /**
     * Rows appear in this order: name, serial number, expiration date (only for tokens that
     * expire), then device name. The dialog cannot be cancelled, and this fragment is its
     * listener.
     */
    private fun showTokenInfo(token: Token) {
        logMessage("Credential info dialog displayed.")
        trackEvent("EVENT_SECURID_OTP_CREDENTIAL_INFO")
        val manager = childFragmentManager
        val list = ArrayList<InfoRow>()
        list.add(InfoRow(getString(R.string.name), token.nickname))
        list.add(InfoRow(getString(R.string.serial_number), token.serialNumber))
        if (!homeViewModel.isNonExpiring(token.internalId)) {
            list.add(
                InfoRow(getString(R.string.expiration_date), homeViewModel.getExpirationDate(token.internalId))
            )
        }
        list.add(
            InfoRow(getString(R.string.device_name), homeViewModel.getDeviceName(requireContext()))
        )
        val dialog = TokenInfoDialog.newInstance(list, token.tokenId)
        dialog.isCancelable = false
        dialog.setListener(this)
        dialog.show(manager, TOKEN_INFORMATION_TAG)
    }

    private fun showOsUpdateDetails(authenticator: MfaAuthenticator) {
        OsUpdateDialog.newInstance(homeViewModel.getOsUpdateDetails(authenticator)).show(parentFragmentManager, OS_UPDATE_DETAILS_TAG)
    }

    private fun showExpiryDialog(expiredToken: Pair<String, Long?>) {
        homeViewModel.log("SecurID OTP credential Expires.")
        // Formats the expiry as MM/dd/yyyy with two-digit month and day, e.g. 03/05/ followed by
        // the year; a token without an expiry date gets no date.
        val date = expiredToken.second?.let { SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(it) }.orEmpty()
        showInfoDialog(
            InfoDialogFragment.DialogType.EXPIRY,
            getString(R.string.tokens_expire_title, expiredToken.first, date),
            getString(R.string.tokens_expire_des),
            TOKEN_EXPIRY_DIALOG_TAG,
            this
        )
    }

    /**
     * Unlike the single-token dialog, this one carries no token name or date.
     */
    private fun showMultipleExpiryDialog() {
        homeViewModel.log("Multiple Credential Expires.")
        showInfoDialog(
            InfoDialogFragment.DialogType.EXPIRY,
            getString(R.string.multiple_tokens_expire_title),
            getString(R.string.multiple_tokens_expire_des),
            TOKEN_EXPIRY_DIALOG_TAG,
            this
        )
    }

    /**
     * Stores the token as selected so onRenameConfirmed can read it, and pre-fills the current
     * nickname with a limit of 32 characters. The default manualRename false gives Mode.NONE, so
     * on dismissal the list reloads only if the token has gone.
     */
    fun renameToken(token: Token, manualRename: Boolean = false) {
        logMessage("Rename dialog displayed.")
        childFragmentManager
        val builder = InputDialog.Builder()
        builder.setMode(if (manualRename) InputDialog.Mode.MANUAL_RENAME else InputDialog.Mode.NONE)
        builder.setTitle(if (token.isAuthAccount) getString(R.string.rename_account) else getString(R.string.rename_token))
        builder.setMessage(if (token.isAuthAccount) getString(R.string.enter_unique_name_for_your_account) else getString(R.string.enter_unique_name_for_your_token))
        builder.setInputType(InputType.TYPE_CLASS_TEXT)
        builder.setHint(getString(R.string.enter_rename_token))
        builder.setText(token.nickname)
        builder.setPositiveText(getString(R.string.save))
        builder.setNegativeText(getString(R.string.cancel))
        builder.setMaxLength(32)
        trackEvent("EVENT_RENAME_SECURID_OTP_CREDENTIAL")
        homeViewModel.setSelectedToken(token)
        val dialog = RenameDialog.newInstance(builder)
        dialog.setListener(this)
        dialog.isCancelable = false
        dialog.show(childFragmentManager, RENAME_TOKEN_TAG)
    }

    /**
     * The listener ignores the close event, so the dialog only informs; showDeleteDialog uses it
     * for the offline error.
     */
    private fun showErrorDialog(
        title: String = getString(R.string.error_occurred),
        message: String,
        cloudErrorType: CloudErrorDialog.ErrorType = CloudErrorDialog.ErrorType.CLOUD_TOKEN
    ) {
        val dialog =
            CloudErrorDialog.newInstance(
                object : CloudErrorDialog.Listener {
                    override fun onDialogClosed(type: CloudErrorDialog.ErrorType) {
                        // nothing to do when the dialog closes
                    }
                },
                cloudErrorType,
                title,
                message
            )
        dialog.isCancelable = false
        dialog.show(childFragmentManager, CLOUD_ERROR_DIALOG_TAG)
    }

    /**
     * The OK button and dismissal both call handleTimeout. When newInstance returns null, nothing
     * is shown.
     */
    fun showMessageDialog(
        context: Context,
        manager: FragmentManager,
        title: String,
        message: String
    ) {
        val dialogBuilder = MessageDialog.Builder()
        dialogBuilder.setTitle(title)
        dialogBuilder.setMessage(message)
        dialogBuilder.setButtonText(context.getString(R.string.ok))
        val dialog = MessageDialog.newInstance(dialogBuilder)
        dialog?.run {
            isCancelable = false
            setListener(object : MessageDialog.Listener {
                override fun onPositiveClick() {
                    handleTimeout()
                }

                override fun onDismiss() {
                    handleTimeout()
                }
            })
            show(manager, messageDialogTag)
        }
    }

    /**
     * Copies the OTP only when the code is visible and copying is allowed; otherwise nothing
     * happens and snackbar keeps its old value.
     */
    override fun onCopyToken(token: Token, copyView: View) {
        if (token.isCodeVisible && token.isCopyAllowed) {
            addAnalytics("EVENT_COPY_SECURID_OTP", TokenHomeBaseFragment.TAG)
            snackbar = ClipboardUtils.copy(requireContext(), token.otp, copyView)
        }
    }

    /**
     * Does nothing when the fragment has no context. Deleting an auth account is blocked with a
     * network error while offline if the network check is on; software tokens can be deleted
     * offline.
     */
    private fun showDeleteDialog(token: Token) {
        context?.let { con ->
            if (!ActivityUtils.isNetworkAvailable(con) && token.isAuthAccount && ActivityUtils.isNetworkCheckEnabled())
                showErrorDialog(
                    getString(R.string.error_occurred),
                    getString(R.string.network_message),
                    CloudErrorDialog.ErrorType.NETWORK
                )
            else {
                logMessage("Delete dialog displayed.")
                trackEvent("EVENT_DELETE_SECURID_OTP_CREDENTIAL")

                val builder = DeleteTokenDialog.Builder(tokenId = token.tokenId)

                builder.setTitle(if (token.isAuthAccount) getString(R.string.delete_account) else (getString(R.string.delete_token)))
                builder.setMessage(if (token.isAuthAccount) getString(R.string.want_delete_account, token.nickname) else getString(R.string.want_delete_token, token.nickname))
                builder.setPositiveText(getString(R.string.delete))
                builder.setNegativeText(getString(R.string.cancel))
                val dialog = DeleteTokenDialog.newInstance(builder)
                dialog.setListener(this)
                dialog.isCancelable = false
                dialog.show(childFragmentManager, DELETE_TOKEN_TAG)
            }

        }
    }

    /**
     * Stores the PIN token, then either starts the reset flow with the PIN config when a PIN
     * exists or starts biometric or device-credential auth to create one.
     */
    private fun resetPin(token: Token) {
        homeViewModel.setPinToken(token)
        if (homeViewModel.hasPin(requireContext())) {
            startPinFlow(PinFlow.Action.RESET_PIN, homeViewModel.getPinConfig())
        } else {
            startBiometricOrCredentialAuth()
        }
    }

    /**
     * The error appears inside the rename dialog, which stays open for another try.
     */
    private fun showDuplicateNameError(isAuthAccount: Boolean, dialog: RenameDialog) {
        addAnalytics("EVENT_DUPLICATE_FRIENDLY_NAME_ERROR", TokenHomeBaseFragment.TAG)
        if (isAuthAccount) dialog.showError(getString(R.string.account_name_already)) else dialog.showError(getString(R.string.token_name_already))
    }

    /**
     * Dismisses the dialog and hides the keyboard before the save; the list itself is not touched
     * here, because finishRename does that.
     */
    private fun applyRename(renamedText: String, dialog: InputDialog, token: Token) {
        dialog.dismiss()
        ActivityUtils.hideKeyboard(this)
        homeViewModel.saveNickname(requiredContext, renamedText, token)
    }

    /**
     * finishRename is posted to the list view while refreshTokenList runs at once, so the reload
     * starts before finishRename runs.
     */
    fun postRenameResult(token: Token) {
        binding.tokenListView.post { finishRename(token) }
        refreshTokenList()
    }
}
