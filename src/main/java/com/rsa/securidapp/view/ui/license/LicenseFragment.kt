/*
 * Shows the license agreement screen and routes the user on from it. When no accepted value is
 * stored yet, view creation first starts the fresh-install auth flow and resets the view model as
 * a fresh install. setupViews then turns two phrases of the description into clickable links and
 * wires the accept and deny buttons. The view model, attached to this fragment, calls back through
 * the onNavigate and onShowCollectUsage methods. The usage dialog answers through
 * onCollectUsageAccepted or onCollectUsageDenied, which store the choice and move on.
 */
package com.rsa.securidapp.view.ui.license

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import base.BaseFragment
import com.rsa.securidapp.R
import common.CollectUsageDialog
import common.ViewModelFactory
import databinding.FragmentLicenseBinding
import licensing.LicenseViewModel
import spans.clearSpans
import lh.ActivityUtils
import lh.AuthFlowLauncher
import lh.AuthType
import util.InstallType
import lh.navigateSafely
import util.setFont
import util.setLinks
import java.util.Locale

class LicenseFragment : BaseFragment(), CollectUsageDialog.Listener {

    /**
     * Either supplied through setLicenseViewModel before onCreate or obtained from
     * ViewModelProvider there; every lifecycle step after onCreate assumes it is set.
     */
    private lateinit var licenseViewModel: LicenseViewModel
    private var collectUsageDialog: CollectUsageDialog? = null
    /**
     * Null until onCreateView inflates the layout, so all view access goes through safe calls.
     */
    private var binding: FragmentLicenseBinding? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Attaching first lets the view model call back into this fragment's navigation and dialog
        // methods.
        licenseViewModel.attach(this)

        val welcome = licenseViewModel.getAccepted()
        // A null accepted value is handled as a fresh install: the fresh-install auth flow is
        // launched, and the view model is reset and marked as a fresh install before the views are
        // set up.
        if (welcome == null) {
            //here we are calling fresh install auth flow start
            AuthFlowLauncher.launch(true, AuthType.FRESH_INSTALL)

            licenseViewModel.reset()
            licenseViewModel.setInstallType(InstallType.APP_FRESH_INSTALL)
            licenseViewModel.setFreshInstall(true)
        }

        setupViews()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A view model already given through setLicenseViewModel is kept; only otherwise is one
        // obtained from the provider, scoped to this fragment.
        if (!this::licenseViewModel.isInitialized) {
            licenseViewModel = ViewModelProvider(
                this, ViewModelFactory.create(LicenseViewModel())
            ).get(LicenseViewModel::class.java)
        }
        registerViewModel(licenseViewModel)

        // Logs only on first creation, not when the fragment is restored from saved state.
        if (null == savedInstanceState) {
            logMessage("License screen.")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_license, container, false)
        // Lets data-bound expressions in the layout observe LiveData with this fragment's
        // lifecycle.
        binding?.lifecycleOwner = this
        return binding?.root
    }

    /**
     * Both dialog answers log their own event and then go through recordUsageChoice, which stores
     * the flag and navigates on.
     */
    override fun onCollectUsageAccepted() {
        logMessage("Collect usage accepted.")
        logEvent("EVENT_COLLECT_USAGE_ACCEPT")
        recordUsageChoice(true)
    }

    override fun onCollectUsageDenied() {
        logMessage("Collect usage denied.")
        logEvent("EVENT_COLLECT_USAGE_DENY")
        recordUsageChoice(false)
    }

    override fun onShowCollectUsage() {
        showCollectUsageDialog()
    }

    override fun onNavigateToNext() {
        navigateToWelcome()
    }

    override fun onNavigateToTokenHome() {
        findNavController().navigateSafely(R.id.action_licenseFragment_to_navigation_token_home)
    }

    /**
     * Uses the same welcome action as onNavigateToNext.
     */
    override fun onNavigateToRegister() {
        findNavController().navigateSafely(R.id.action_licenseFragment_to_navigation_welcome)
    }

    override fun onNavigateToDeviceSafe() {
        findNavController().navigateSafely(R.id.action_licenseFragment_to_navigation_device_safe)
    }


    private fun setupViews() {
        logEvent("PAGE_LICENSE")
        binding?.tvLicenseAgreementTitle?.let {
            setFont(it)
        }

        // Without a LinkMovementMethod the clickable spans set below would not receive taps.
        binding?.tvLicenseAgreementDesc?.movementMethod = LinkMovementMethod.getInstance()

        // The spanned text is set first; clearSpans and setLinks then act on the same view.
        applyTermsLinks()

        binding?.let {
            clearSpans(it.tvLicenseAgreementDesc)

            setLinks(
                it.tvLicenseAgreementDesc,
                getString(R.string.license_terms_of_service),
                getString(R.string.license_privacy_policy),
            )

            it.btnAccept.setOnClickListener { v ->
                logMessage("License agreement accepted.")
                logEvent("EVENT_LICENSE_ACCEPT")
                // The accepted flag is stored before proceedAfterAccept runs, and acceptLicense is
                // called only after it returns.
                licenseViewModel.setAccepted(true)
                proceedAfterAccept()

                licenseViewModel.acceptLicense(requireContext())
            }

            it.btnDeny.setOnClickListener { v ->
                logMessage("License agreement denied.")
                logEvent("EVENT_LICENSE_DENY")
                licenseViewModel.setAccepted(false)
                // Denying closes the activity and removes its task from the recents list, so the
                // app exits instead of staying on this screen.
                requireActivity().finishAndRemoveTask()
            }
        }
    }

    private fun showCollectUsageDialog() {
        logMessage("Collect usage dialog displayed")

        collectUsageDialog = CollectUsageDialog.newInstance(
            CollectUsageDialog.Builder().apply {
                setTitle(getString(R.string.allow_app_to_collect_anonymous_data))
                setMessage(getString(R.string.google_analytics_message))
                setPositiveText(getString(R.string.allow))
                setNegativeText(getString(R.string.deny))
            }
        )

        collectUsageDialog?.apply {
            // Not cancelable, so back presses and outside taps do not close it and the answer
            // arrives only through the listener.
            isCancelable = false
            setListener(this@LicenseFragment)
            show(this@LicenseFragment.parentFragmentManager, COLLECT_USAGE_TAG)
        }
    }


    /**
     * An empty url builds the terms-of-service span, which opens the fixed agreement PDF. Any other
     * url is opened as the privacy policy URL. Both spans drop the default link underline and
     * colour.
     */
    private fun createTermsSpan(url: String = ""): ClickableSpan {
        // Both callbacks use requireActivity or requireContext, so they throw if the fragment is
        // detached when the span is clicked or drawn.
        return object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (url.isEmpty()) {
                    logMessage("Terms of service clicked")
                    logEvent("EVENT_TERMS_OF_SERVICE")
                    ActivityUtils.openUrl(
                        requireActivity(),
                        "https://vendor.example/content/dam/en/terms/eula-shrinkwrap.pdf"
                    )
                } else {
                    logMessage("Privacy policy clicked")
                    logEvent("EVENT_PRIVACY_POLICY")
                    ActivityUtils.openUrl(requireActivity(), url)
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = requireContext().getColor(R.color.teal_200)
                ds.isUnderlineText = false
            }
        }
    }

    private fun applyTermsLinks() {
        try {
            val text = getString(R.string.license_agreement_desc).lowercase(Locale.getDefault())
            val terms =
                getString(R.string.license_terms_of_service).lowercase(Locale.getDefault())
            val privacyPolicy =
                getString(R.string.license_privacy_policy).lowercase(Locale.getDefault())

            // Start and end offsets for the terms of service link text.
            val termsStart = text.indexOf(terms)
            val termsEnd: Int = termsStart + terms.length

            // Start and end offsets for the privacy policy link text.
            val privacyStart = text.indexOf(privacyPolicy)
            val privacyEnd: Int = privacyStart + privacyPolicy.length

            val spannable = SpannableString(getString(R.string.license_agreement_desc))

            // The terms span uses the default empty url, so its click opens the agreement PDF; the
            // privacy span gets the privacy policy link string.
            spannable.setSpan(createTermsSpan(), termsStart, termsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(
                createTermsSpan(getString(R.string.privacy_policy_link)),
                privacyStart,
                privacyEnd,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            binding?.tvLicenseAgreementDesc?.text = spannable

        } catch (e: Exception) {
            // If either phrase is absent, indexOf gives -1 and setSpan throws, so control lands
            // here and the description keeps whatever text it had.
            e.printStackTrace()
        }
    }


    private fun recordUsageChoice(choice: Boolean) {
        licenseViewModel.setUsageCollection(choice)
        navigateNext()
    }

    private fun navigateToWelcome() {
        findNavController().navigateSafely(R.id.action_licenseFragment_to_navigation_welcome)
    }

    /**
     * When called before onCreate, the given view model is kept and registered instead of one from
     * the provider.
     */
    fun setLicenseViewModel(licenseViewModel: LicenseViewModel) {
        this.licenseViewModel = licenseViewModel
    }

    companion object {
        /**
         * Tag under which the usage dialog is added to the parent fragment manager.
         */
        const val COLLECT_USAGE_TAG = "collect_usage"
    }
}
