/*
 * Builds the app permission screen. It shows a passkey entry whose look depends on device passkey
 * support and FIDO state, on/off labels for the notification, camera and Bluetooth permissions,
 * and a link to the system app details page. onCreateView inflates the binding, onViewCreated
 * fills the header and passkey views and wires the clicks, and onResume refreshes the permission
 * labels and starts or stops BLE passkey listening. BLE work is not done here; it is requested as
 * START or STOP actions through homeActivityViewModel. A bottom sheet lists distinct tenant names
 * and enables passkeys for one authenticator of the chosen tenant.
 */
package com.rsa.securidapp.view.ui.more

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.rsa.mfasecuridlib.authenticator.MfaAuthenticator
import com.rsa.securidapp.R
import com.rsa.securidapp.view.ui.base.BaseAuthFragment

import databinding.DialogPreEnablementSelectBinding
import databinding.FragmentAppPermissionBinding

import dh.PasskeyUtils

import hh.AuthenticatorRepository
import hh.ScanSession

import lh.ActivityUtils
import lh.AnalyticsTracker
import lh.DebugLogger
import lh.PermissionType

import nh.FidoBleAction
import nh.TenantAdapter

import uh.AboutViewModel

class AppPermissionFragment : BaseAuthFragment() {

    /**
     * Created on the first onViewCreated; later calls reuse it because of the isInitialized check.
     */
    private lateinit var viewModel: AboutViewModel
    /**
     * Set in onCreateView; every access uses ?. so UI updates do nothing while it is null.
     */
    private var binding: FragmentAppPermissionBinding? = null
    /**
     * Sent as the screen name with the back button analytics event.
     */
    private val TAG = AppPermissionFragment::class.java.simpleName

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // ViewModelProvider(this) scopes the view model to this fragment, so a recreated view gets
        // the same instance back.
        if (!::viewModel.isInitialized) {
            viewModel = ViewModelProvider(this).get(AboutViewModel::class.java)
        }

        // updatePasskeyViews reads viewModel.isFidoEnabled, so the view model must be set up
        // before this call.
        setupHeader()
        viewModel.attach(this)
        // Runs after onCreateView has set binding, so the listeners attach to the current views.
        setupClickListeners()

    }

    /**
     * Called from every onResume, so a change made to Bluetooth while away from the screen is
     * picked up on return.
     */
    private fun startPasskeyListening() {
        // Comparing with true sends anything other than true to the off branch.
        if (ActivityUtils.isBluetoothOn(requireContext()) == true) {
            viewModel.setBleEnabled(true)
            // Each BLE action the observer emits is forwarded unchanged to homeActivityViewModel.
            fidoBleViewModel.observeBleAction(requireContext()) {
                homeActivityViewModel.requestBleAction(it)
            }
        } else {
            viewModel.setBleEnabled(false)
            // With Bluetooth off, STOP is requested and the view model is told BLE is disabled.
            homeActivityViewModel.requestBleAction(FidoBleAction.STOP)
        }
    }

    /**
     * Handles three cases: FIDO BLE supported with Bluetooth on requests START; supported with
     * Bluetooth off requests nothing; unsupported requests STOP.
     */
    private fun syncPasskeyState() {
        if (ActivityUtils.isFidoBleSupported(requireContext())) {
            // context?.let with == true turns a detached fragment into the "Bluetooth off" case,
            // so no START is sent.
            if (context?.let { ActivityUtils.isBluetoothOn(it) } == true) {
                homeActivityViewModel.requestBleAction(FidoBleAction.START)
            }
        } else {
            homeActivityViewModel.requestBleAction(FidoBleAction.STOP)
        }
    }

    /**
     * Sets the passkey row in two steps. Device support picks the row's opacity, enabled state and
     * info link text. Then the FIDO state picks the status label and whether the tenant sub-entry
     * shows.
     */
    private fun updatePasskeyViews() {
        if (ActivityUtils.isPasskeySupported(requireContext())) {
            // Passkeys are supported on this device
            binding?.passkeyLayout?.visibility = View.VISIBLE
            binding?.enablePasskeyText?.alpha = 1f
            binding?.enablePasskeyText?.isEnabled = true
            // The START/STOP decision is made by syncPasskeyState in both branches, not by passkey
            // support itself.
            syncPasskeyState()

            context?.let {
                ActivityUtils.setHyperlinkText(
                    binding?.passkeyInfoText,
                    getString(R.string.app_permission_passkey_provider_info),
                    getString(R.string.app_permission_learn_more_passkey_hyperlink),
                    getString(R.string.passkey_link),
                    it
                )
            }
        } else {
            // Passkeys are not supported on this device
            binding?.enablePasskeyText?.alpha = 0.3f // Disable the setting entry
            binding?.enablePasskeyText?.isEnabled = false
            syncPasskeyState()

            context?.let {
                ActivityUtils.setHyperlinkText(
                    binding?.passkeyInfoText,
                    getString(R.string.passkey_not_supported),
                    getString(R.string.passkey_not_supported_hyperlink),
                    getString(R.string.passkey_link),
                    it
                )
            }
        }

        // For example, FIDO enabled with pre-enablement available shows the enabled label and the
        // tenant entry; FIDO disabled always hides the entry.
        if (viewModel.isFidoEnabled()) {
            binding?.passkeyStatusText?.text = getString(R.string.fido_passkey_enable_text)
            binding?.passkeyStatusText?.contentDescription = getString(R.string.fido_passkey_enable_text)

            // Tenant name sub-entry visibility
            if (ScanSession.getInstance().isPreEnablementAvailable()) {
                binding?.preEnablementLayout?.visibility = View.VISIBLE
            } else {
                binding?.preEnablementLayout?.visibility = View.GONE
            }
        } else {
            binding?.passkeyStatusText?.text = getString(R.string.fido_passkey_disable_text)
            binding?.passkeyStatusText?.contentDescription = getString(R.string.fido_passkey_disable_text)

            // Tenant name sub-entry visibility
            binding?.preEnablementLayout?.visibility = View.GONE
        }
    }

    /**
     * Called from onViewCreated before the click listeners are set.
     */
    private fun setupHeader() {
        binding?.header?.root?.visibility = View.VISIBLE
        binding?.header?.titleText?.text = getString(R.string.app_permission_title)
        updatePasskeyViews()
    }

    /**
     * Each view is null-checked, so a missing binding leaves its row without a listener.
     */
    private fun setupClickListeners() {
        binding?.header?.backButton?.setOnClickListener { onBackButtonClicked() }
        binding?.enablePasskeyText?.setOnClickListener { onEnablePasskeyClicked() }
        binding?.preEnablementLayout?.setOnClickListener { onTenantGroupClicked() }
        binding?.appSettingsText?.setOnClickListener { onAppSettingsClicked() }
    }

    private fun onBackButtonClicked() {
        addAnalytics("EVENT_APP_PERMISSION_BACK_BUTTON_CLICK", TAG)
        // Returns to the previous destination in the navigation graph rather than finishing the
        // activity.
        findNavController().navigateUp()
    }

    private fun onEnablePasskeyClicked() {
        DebugLogger.log("Enable passkey from app settings clicked from More")
        AnalyticsTracker.trackEvent("EVENT_ENABLE_PASSKEY_MORE")
        // The event is logged and tracked before the enable call, so it is recorded even if
        // enabling does not finish.
        PasskeyUtils.enablePasskey(requireContext())
    }

    private fun onTenantGroupClicked() {
        showTenantPicker()
    }

    private fun onAppSettingsClicked() {
        openAppSettings()
    }

    /**
     * Does nothing when the fragment is not attached to a context.
     */
    private fun openAppSettings() {
        context?.let { context ->
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // The package: scheme with this app's package name makes the settings intent open this
            // app's own details page.
            val uri = Uri.parse("package:" + context.packageName)
            intent.data = uri
            startActivity(intent)
        }
    }

    /**
     * Runs on each onResume, so permissions changed in system settings show up when the user comes
     * back.
     */
    private fun updatePermissionStatuses() {
        context?.let { context ->
            val notificationEnabled =
                ActivityUtils.isPermissionGranted(context, PermissionType.PUSH_NOTIFICATION)
            val cameraEnabled =
                ActivityUtils.isPermissionGranted(context, PermissionType.CAMERA)
            val bluetoothEnabled =
                ActivityUtils.isPermissionGranted(context, PermissionType.BLUETOOTH)

            binding?.let {
                if (notificationEnabled) {
                    // The same enabled/disabled strings as the passkey status are used for each
                    // permission label.
                    it.notificationStatusText.text = getString(R.string.fido_passkey_enable_text)
                } else {
                    it.notificationStatusText.text = getString(R.string.fido_passkey_disable_text)
                }

                if (cameraEnabled) {
                    it.cameraStatusText.text = getString(R.string.fido_passkey_enable_text)
                } else {
                    it.cameraStatusText.text = getString(R.string.fido_passkey_disable_text)
                }

                if (bluetoothEnabled) {
                    it.bluetoothStatusText.text = getString(R.string.fido_passkey_enable_text)
                } else {
                    it.bluetoothStatusText.text = getString(R.string.fido_passkey_disable_text)
                }
            }
        }
    }

    /**
     * The sheet is built fresh on each tap. If no activity is attached, dialog stays null and the
     * ?. calls skip setContentView and show.
     */
    private fun showTenantPicker() {
        try {
            var dialog: BottomSheetDialog? = null
            // Inflated with a null parent, because the dialog's setContentView supplies the
            // container.
            val bottomSheetLayout =
                DataBindingUtil.inflate<DialogPreEnablementSelectBinding>(
                    LayoutInflater.from(context),
                    R.layout.dialog_pre_enablement_select,
                    null,
                    false
                )
            activity?.let {
                dialog = BottomSheetDialog(it)
            }

            bottomSheetLayout?.let {
                // Set content view to inflated bottom sheet layout.
                dialog?.setContentView(it.root)

                val authenticators =
                    AuthenticatorRepository.getInstance().getAuthenticators(requireContext())
                // When the repository returns null, no adapter is set, but the dialog is still
                // shown below.
                authenticators?.let { authenticatorList ->
                    // Update Dialog with the list of group names
                    val tenantArray = ArrayList<String>()
                    // Removes duplicate tenant names, which are then sorted, so tenants
                    // [B, A, B] become [A, B].
                    for (authenticator in authenticatorList) {
                        // contains keeps the first occurrence of each tenant name and skips later
                        // duplicates.
                        if (!tenantArray.contains(authenticator.userAccount.tenant))
                            tenantArray.add(authenticator.userAccount.tenant)
                    }

                    val groupNames = tenantArray.toTypedArray()
                    // Sorts in natural String order, which is case-sensitive, so uppercase names
                    // come before lowercase ones.
                    groupNames.sort()

                    val dynamicViewAdapter =
                        TenantAdapter(groupNames, requireContext())
                    dynamicViewAdapter.setOnItemClickListener { groupName, _ ->
                        Log.i(
                            MoreFragment.TAG,
                            "On Enablement Tenant Select Click: $groupName"
                        )

                        // Only the first authenticator whose tenant matches the tapped name is
                        // enabled; break stops the loop after it.
                        for (authenticator in authenticatorList) {
                            if (authenticator.userAccount.tenant == groupName) {
                                AuthenticatorRepository.getInstance()
                                    .enablePasskeyFor(authenticator, true, object :
                                        AuthenticatorRepository.Callback {
                                        // The toast adds the tenant of the authenticator the
                                        // callback returns.
                                        override fun onSuccess(mfaAuthenticator: MfaAuthenticator) {
                                            activity?.let {
                                                ActivityUtils.showToast(
                                                    it,
                                                    it.getString(R.string.passkey_enablement_succeeded_text) + " " + mfaAuthenticator.userAccount.tenant
                                                )
                                            }
                                        }

                                        // The toast shows the raw error code after the failure
                                        // text.
                                        override fun onFailure(errorCode: Int) {
                                            activity?.let {
                                                ActivityUtils.showToast(
                                                    it,
                                                    it.getString(R.string.passkey_enablement_failed_text) + " " + errorCode
                                                )
                                            }
                                        }
                                    })
                                break
                            }
                        }
                        // The sheet closes right after the request starts, so the toast from the
                        // callback may appear after it is gone.
                        dialog?.dismiss()
                    }

                    it.rvFidoPreEnablementTenant.adapter = dynamicViewAdapter
                }
                // Called after the adapter is set, so the list is filled when the sheet appears.
                dialog?.show()
            }
        } catch (ex: Exception) {
            // Any exception while building or showing the sheet is printed and the screen stays as
            // it was.
            ex.printStackTrace()
        }
    }

    // region overrides for Base Fragment
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToParent is false because the fragment framework adds the returned root to the
        // container itself.
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_app_permission,
            container,
            false
        )
        // Lets bound LiveData expressions in the layout follow this fragment's lifecycle.
        binding?.lifecycleOwner = this
        return binding?.root
    }

    override fun onResume() {
        super.onResume()
        // Permission labels are refreshed before BLE listening is started or stopped.
        updatePermissionStatuses()
        startPasskeyListening()
    }

    /**
     * Left empty, so auth challenges have no effect on this screen.
     */
    override fun respondAuthChallenge(accepted: Boolean) {
        // Do nothing
    }

    /**
     * Left empty, since this screen keeps no challenge state to reset.
     */
    override fun resetChallengeState() {
        // Do nothing
    }

    // endregion
}
