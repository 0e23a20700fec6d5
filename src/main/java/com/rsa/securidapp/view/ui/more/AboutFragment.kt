/*
 * Runs the About screen: it inflates a data-bound layout, sets the toolbar title and fills the
 * binding ID and summary views from a MoreViewModel. The ViewModel is either handed in through
 * setViewModel before onCreate or built in onCreate from a factory. onViewCreated then asks it to
 * load app and device info and observes its bindingId and summary LiveData. Click handlers share a
 * message with the app version and displayed binding ID, copy that ID to the clipboard, navigate
 * up or open a certification page. The last snackbar is kept so onDestroyView can dismiss it.
 */
package com.rsa.securidapp.view.ui.more

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.google.android.material.snackbar.Snackbar
import com.rsa.securidapp.R
import com.rsa.securidapp.view.ui.base.BaseAuthFragment
import lh.ActivityUtils
import lh.ClipboardUtils
import common.ViewModelFactory
import pg.FragmentAboutBinding
import uh.MoreViewModel
import util.setFont

class AboutFragment : BaseAuthFragment(){

    /**
     * Must be set by setViewModel or onCreate before onViewCreated runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var aboutViewModel: MoreViewModel
    /**
     * Null until onCreateView runs, so every use goes through safe calls and does nothing while it
     * is absent.
     */
    private var binding:FragmentAboutBinding? = null
    /**
     * Holds the snackbar returned by the last clipboard copy so it can be dismissed with the view.
     */
    private var snackbar: Snackbar? = null

    companion object {
        val TAG: String = AboutFragment::class.java.simpleName
    }

    /**
     * Inflate the About screen using data binding.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_about, container, false)
        // Lets binding expressions in the layout observe LiveData for as long as this fragment is
        // alive.
        binding?.lifecycleOwner = this
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.toolbar?.toolbarTitle?.text = getString(R.string.about)
        binding?.toolbar?.toolbarTitle?.let { setFont(it) }
        binding?.setBindingName(ActivityUtils.getBindingName())
        setupViewModel()
        setupClickListeners()
    }

    /**
     * Observe the ViewModel's LiveData and trigger data collection.
     */
    private fun setupViewModel() {
        addAnalytics("PAGE_ABOUT", TAG)

        // The loads start before the observers are registered; a LiveData observer still gets the
        // latest value set before it subscribed.
        aboutViewModel.loadAppInfo(requireContext())
        aboutViewModel.loadDeviceInfo(requireContext())

        // The observers write each new value straight into the views.
        aboutViewModel.bindingId.observeForever({ id ->
            showBindingId(id)
        })

        aboutViewModel.summary.observeForever({ summary ->

            showSummary(summary)
        })
    }
    /**
     * A null ID is skipped, so the view keeps whatever text it already shows.
     */
    private fun showBindingId(bindingId:String?){
        if (bindingId != null)
            binding?.deviceBindingID?.text = bindingId
    }

    private fun showSummary(summary:String?){
        if (summary != null)
            binding?.summaryText?.text = summary
    }

    /**
     * Build the shareable text message containing app info and binding ID.
     *
     * @return StringBuilder with the full message
     */
    fun buildShareMessage(): StringBuilder {
        // Lines come out in this order: the application header, then app name, version and the
        // email_for_android text separated by spaces, a blank line, the binding ID header, and
        // finally the formatted ID. The ID is read from the displayed view text, not from the
        // ViewModel.
        return StringBuilder().apply {
            append("${getString(R.string.application)}:\n")
            append(getString(R.string.email_log_app_name))
            append(" ")
            append(ActivityUtils.getAppVersionName(requireContext()))
            append(" ")
            append("${getString(R.string.email_for_android)}\n\n")
            append("${getString(R.string.share_binding_id)}:\n")
            append("${aboutViewModel.formatBindingId(binding?.deviceBindingID?.text)}\n")
        }
    }

    /**
     * Open the share sheet with the binding ID.
     */
    private fun shareBindingId() {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Hey check out my app at: https://play.google.com/store/apps/details?id=com.example.authenticator")
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_binding_id_subject))
        shareIntent.putExtra(Intent.EXTRA_TEXT, buildShareMessage().toString())
        // The plain-text MIME type lets the system offer any app that accepts shared text.
        shareIntent.type = "text/plain"
        startActivity(shareIntent)
    }

    private fun setupClickListeners() {
        // Share binding button
        binding?.shareBindingIdButton?.setOnClickListener {
            onShareBindingClick(it)
        }

        // Back button
        binding?.toolbar?.backButton?.setOnClickListener {
            onBackClick(it)
        }

        // Copy binding ID
        binding?.deviceBindingID?.setOnClickListener {
            onCopyBindingIdClick(it)
        }

        // Open community certification page
        binding?.certificationLayout?.setOnClickListener {
            onCertificationClick(it)
        }
    }

    /**
     * Writes a debug log and an analytics event before the share sheet opens.
     */
    private fun onShareBindingClick(view: View) {
        aboutViewModel.logDebug("Binding id shared.")
        addAnalytics("EVENT_SHARE_BINDING_ID", MoreFragment.TAG)
        shareBindingId()

    }

    private fun onBackClick(view: View) {
        addAnalytics("EVENT_MORE_BACK_BUTTON", MoreFragment.TAG)
        findNavController().navigateUp()
    }

    private fun onCopyBindingIdClick(view: View?) {
        addAnalytics("EVENT_COPY_BINDING_ID", MoreFragment.TAG)
        // A null view records only the analytics event and copies nothing.
        if (view != null) {
            ActivityUtils.hideKeyboard(view)
            // The text is run through formatBindingId first, so the copied value matches the
            // shared one.
            snackbar = ClipboardUtils.copy(view.context, aboutViewModel.formatBindingId(binding?.deviceBindingID?.text), view)
        }
    }

    private fun onCertificationClick(view: View) {
        // activity is null once the fragment is detached, and then nothing opens.
        activity?.let { openCommunityCertificationPage(it) }
    }

    private fun openCommunityCertificationPage(activity: FragmentActivity) {
        ActivityUtils.openUrl(activity, "https://community.vendor.example/s/article/FIDO-Passkey-Certification-Status")
    }

    // This screen handles no auth challenges.
    override fun respondAuthChallenge(accept: Boolean) { }
    override fun resetChallengeState() {}

    /**
     * Sets the ViewModel used by this fragment.
     */
    fun setViewModel(viewModel: MoreViewModel) {
        // Calling this before onCreate stops onCreate from creating its own instance.
        this.aboutViewModel = viewModel
    }

    /**
     * Return the inflated binding, if any.
     */
    fun getBinding(): FragmentAboutBinding? {
        return binding
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The isInitialized check keeps an instance already supplied through setViewModel.
        if (!::aboutViewModel.isInitialized) {
            aboutViewModel = ViewModelProvider(this, ViewModelFactory.create(MoreViewModel())).get(MoreViewModel::class.java)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dismissing here stops a copy snackbar from staying on screen after this view is gone.
        snackbar?.dismiss()
    }
}
