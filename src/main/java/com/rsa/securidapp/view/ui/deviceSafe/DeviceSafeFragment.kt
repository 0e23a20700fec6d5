package com.rsa.securidapp.view.ui.deviceSafe

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.rsa.securidapp.R
import lh.ActivityUtils
import common.ViewModelFactory
import compliance.DeviceRootedDialog
import compliance.DeviceSafeViewModel

/**
 * Fragment to catches compromised device scenario and prompt dialog to inform the user that app is terminated.
 *
 */
class DeviceSafeFragment : Fragment(), DeviceRootedDialog.Listener {
    private lateinit var deviceSafeViewModel: DeviceSafeViewModel

    /**
     * Called when the fragment's activity has been created and this
     * fragment's view hierarchy instantiated.
     * @param view  The View returned by [.onCreateView].
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Logged every time the view is created, including after recreation, unlike the one-time
        // log in onCreate.
        deviceSafeViewModel.logEvent("EVENT_DEVICE_NOT_COMPLIANCE")
        showDeviceRootedDialog()
    }

    /**
     * Listener called when the close button on [DeviceRootedDialog] is clicked. This
     * terminates the app.
     *
     *
     * Called from ui
     */
    override fun onCloseButtonClicked() {
        deviceSafeViewModel.log("Device rooted close button clicked")
        // The dialog is dismissed first so it is not left attached while the activity finishes.
        dismissDialog()
        // Finishes this activity and every activity below it in the task that shares its affinity.
        requireActivity().finishAffinity()
    }
    /**
     * Setter should be used only for testing purpose.
     *
     * @param model
     */
    fun setViewModel(model: DeviceSafeViewModel) {
        deviceSafeViewModel = model
    }
    /**
     * Shows blocker dialog to inform user that app will be terminated.
     */
    fun showDeviceRootedDialog() {
        deviceSafeViewModel.log("Prompt device rooted dialog.")
        // After a configuration change the manager has restored the dialog itself: it only needs
        // this screen as its listener again.
        (parentFragmentManager.findFragmentByTag(DEVICE_NOT_COMPLIANT_TAG) as? DeviceRootedDialog)?.let {
            it.setListener(this)
            return
        }
        val deviceRootedDialog: DeviceRootedDialog = DeviceRootedDialog.newInstance()
        // Back presses and outside taps cannot dismiss the dialog, so the close button is the only
        // way out.
        deviceRootedDialog.isCancelable = false
        deviceRootedDialog.setListener(this)
        // Shown on the parent manager under this tag so dismissDialog can look it up again.
        deviceRootedDialog.show(parentFragmentManager, DEVICE_NOT_COMPLIANT_TAG)
    }

    /**
     * Called when the email logs button is clicked. Starts an email intent with the logs.
     */
    override fun onEmailLogsClicked() {
        deviceSafeViewModel.log("Device rooted email logs button clicked")
        ActivityUtils.startEmailIntent(this, deviceSafeViewModel.emailLogsIntent(requireContext()))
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
        // Tests can inject a model through setViewModel before onCreate. The factory model is
        // built only when none was set.
        if (!this::deviceSafeViewModel.isInitialized) {
            deviceSafeViewModel = ViewModelProvider(this, ViewModelFactory.create(DeviceSafeViewModel()))
                    .get(DeviceSafeViewModel::class.java)
        }
        // Logged only on first creation, not when the fragment is restored from saved state.
        if (savedInstanceState == null) {
            deviceSafeViewModel.log("Device rooted screen")
        }
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation).  This will be called between
     * [.onCreate] and [.onActivityCreated].
     *
     *
     * If you return a View from here, you will later be called in
     * [.onDestroyView] when the view is being released.
     *
     * @param inflater The LayoutInflater object that can be used to inflate
     * any views in the fragment,
     * @param container If non-null, this is the parent view that the fragment's
     * UI should be attached to.  The fragment should not add the view itself,
     * but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     *
     * @return Return the View for the fragment's UI, or null.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_device_safe, container, false)
    }

    /**
     * Dismisses the [DeviceRootedDialog] if it is still active.
     */
    fun dismissDialog() {
        // A null context means the fragment is detached. parentFragmentManager throws when the
        // fragment has no manager, so the lookup is skipped.
        if (context != null) {
            val deviceRootedFragment = parentFragmentManager.findFragmentByTag(DEVICE_NOT_COMPLIANT_TAG)
            // The tag could belong to another fragment type, and the dialog itself may already be
            // gone, hence the type check and the safe call.
            if (deviceRootedFragment != null && deviceRootedFragment is DeviceRootedDialog) {
                deviceRootedFragment.dialog?.dismiss()
            }
        }
    }

    companion object {
        /**
         * Tag associated with compromised device [DialogFragment].
         */
        const val DEVICE_NOT_COMPLIANT_TAG = "Device_not_compliant"
    }
}
