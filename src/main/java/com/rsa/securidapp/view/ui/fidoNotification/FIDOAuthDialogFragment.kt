/*
 * Shows a FIDO request as a dialog and turns the user's answer into a Listener call. The caller
 * builds it with newInstance, whose DialogData goes into the arguments and so comes back after
 * recreation. The caller must also call setListener and startAuthentication. The metadata, request
 * and handler are plain fields kept outside the arguments, so a recreated instance has them null
 * until they are set again.
 */
package com.rsa.securidapp.view.ui.fidoNotification

import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rsa.mfasecuridlib.authenticator.fido.FidoMetadata
import com.rsa.mfasecuridlib.authenticator.fido.request.CTAP20Request
import ug.FidoBiometricHandler
import java.io.Serializable

/**
 * A FIDO request from a relying party: allow (with the account picked, for a sign-in) or deny.
 */
class FIDOAuthDialogFragment : DialogFragment() {

    /**
     * Serializable so it fits in the argument Bundle. rpId, userName and date make up the message,
     * and userNames is the account list of a sign-in (assertion).
     */
    class DialogData : Serializable {
        var date = ""
        var rpName = ""
        var rpId = ""
        var userName = ""
        var denyText = ""
        var allowText = ""
        var isAssertion = false
        val userNames: MutableList<String> = ArrayList()
    }

    interface Listener {
        /** [index] is the account picked, or -1 when there is no choice. */
        fun onAuthenticatorSelected(metaData: FidoMetadata, ctapRequest: CTAP20Request, biometricHandler: FidoBiometricHandler, index: Int)
        fun onFidoDenied(biometricHandler: FidoBiometricHandler)
    }

    private var listener: Listener? = null
    private var metadata: FidoMetadata? = null
    private var request: CTAP20Request? = null
    private var handler: FidoBiometricHandler? = null
    /**
     * Index into userNames of the picked account. It stays -1 unless the dialog lists accounts.
     */
    private var selected = -1

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /** The request the buttons answer. */
    fun startAuthentication(metadata: FidoMetadata, request: CTAP20Request, handler: FidoBiometricHandler) {
        this.metadata = metadata
        this.request = request
        this.handler = handler
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        @Suppress("DEPRECATION")
        val data = requireArguments().getSerializable(DATA) as DialogData
        val builder = MaterialAlertDialogBuilder(requireContext())
            .setTitle(data.rpName)
            .setPositiveButton(data.allowText) { _, _ ->
                val meta = metadata ?: return@setPositiveButton
                // Only metadata is checked. The request and handler are asserted non-null, so
                // startAuthentication must have set all three before Allow is pressed.
                listener?.onAuthenticatorSelected(meta, request!!, handler!!, selected)
            }
            .setNegativeButton(data.denyText) { _, _ -> handler?.let { listener?.onFidoDenied(it) } }
        // An assertion with at least one account shows a single-choice list with the first one
        // preselected. For example, with two names, selected is 0 until the second is tapped, then
        // 1. Any other request shows rpId, userName and date, one per line.
        if (data.isAssertion && data.userNames.isNotEmpty()) {
            selected = 0
            builder.setSingleChoiceItems(data.userNames.toTypedArray(), selected) { _, which -> selected = which }
        } else {
            builder.setMessage(listOf(data.rpId, data.userName, data.date).joinToString("\n"))
        }
        return builder.create()
    }

    companion object {
        private const val DATA = "data"

        fun newInstance(data: DialogData) = FIDOAuthDialogFragment().apply { arguments = bundleOf(DATA to data) }
    }
}
