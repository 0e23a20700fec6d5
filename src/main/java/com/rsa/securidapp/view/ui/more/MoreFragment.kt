/*
 * Builds a settings screen: it inflates a data-bound layout, wires each row to a handler, and
 * shows or hides the migration, passkey and FIDO Bluetooth sections based on feature and device
 * checks. AboutViewModel holds the stored settings (theme, analytics, enhanced logs, BLE flag),
 * and HomeViewModel supplies accounts. Both view models are created in onViewCreated only if not
 * already set, so a model passed earlier through setViewModel is kept. Theme, mock-challenge and
 * tenant choices are made through dialogs. The theme dialog's open state goes through the view
 * model so the dialog reopens after recreation. Bluetooth permission is checked again on every
 * resume and turned into START or STOP actions for the activity-level view model.
 */
package com.rsa.securidapp.view.ui.more

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rsa.mfasecuridlib.authenticator.MfaAuthenticator
import com.rsa.securidapp.R
import com.rsa.securidapp.view.ui.base.BaseAuthFragment
import dh.PasskeyUtils
import hh.AuthenticatorRepository
import hh.ScanSession
import jh.AuthChallengeContainer
import l2.ViewUtils
import lh.ActivityUtils
import lh.AnalyticsTracker
import lh.DebugLogger
import lh.navigateSafely
import nh.FidoBleAction
import nh.TenantAdapter
import oh.MigrationDialog
import common.ViewModelFactory
import org.jetbrains.annotations.TestOnly
import databinding.DialogPreEnablementSelectBinding
import pg.FragmentMoreBinding
import tokens.HomeViewModel
import uh.AboutViewModel
import java.util.Locale

/**
 * Implements MigrationDialog.Listener so the migration dialog shown from this screen reports its
 * outcome back through onMigrationResult.
 */
class MoreFragment : BaseAuthFragment(), MigrationDialog.Listener {
    /**
     * Created in onViewCreated unless already set. Hooks that can run earlier, such as the back
     * callback from onAttach and onSaveInstanceState, check isInitialized before using it.
     */
    private lateinit var moreViewModel: AboutViewModel
    /**
     * Assigned only when the user picks a theme; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var selectedThemeName: String
    /**
     * Public for tests but settable only here. It is set in onCreateView, and every access goes
     * through ?., so view updates silently do nothing while it is null.
     */
    @get:TestOnly
    var binding : FragmentMoreBinding? = null
        private set
    /**
     * The system default until a theme name is observed.
     */
    private var themeIndex: Int = ThemeOption.THEME_SYSTEM_DEFAULT.ordinal
    /**
     * Loaded from resources in setupViews. showThemeName and onThemeChosen dereference it with !!,
     * so they rely on setupViews having run first.
     */
    private var themeNames: Array<String>? = null
    private var migrationDialog: MigrationDialog? = null
    /**
     * Labels for the mock-challenge dialog; the chosen label itself, not its index, is passed to
     * startMockChallenge.
     */
    private var authChallengeNames : Array<String>? = null
    /**
     * Set when the theme dialog opens and cleared on choose or dismiss; onSaveInstanceState
     * persists it through the view model.
     */
    private var isThemeDialogShowing : Boolean = false
    private var isChallengeDialogShowing : Boolean = false
    /**
     * -1 means no item chosen. onChallengeConfirmed reads it with getOrNull, so confirming without
     * a selection starts nothing.
     */
    private var authChallengeIndex : Int = -1
    /**
     * Built through ViewModelFactory around a new HomeViewModel instance; only the add-account row
     * uses it.
     */
    private lateinit var homeViewModel : HomeViewModel

    /**
     * Order matters here. Both view models must exist before setupViews, which loads and observes
     * moreViewModel, and before bindListeners, which seeds the switches from it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!::moreViewModel.isInitialized) {
            moreViewModel = ViewModelProvider(this).get(AboutViewModel::class.java)
        }
        if (!::homeViewModel.isInitialized) {
            homeViewModel = ViewModelProvider(
                this, ViewModelFactory.create(HomeViewModel())
            )[HomeViewModel::class.java]
        }
        setupViews()
        moreViewModel.attach(this)
        bindListeners()
    }

    /**
     * Reopens the theme dialog only on recreation, when saved state is non-null and the view model
     * reports it was open at save time. The == true comparison treats a null answer as false, and
     * a fresh start never shows the dialog.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Check if Theme Dialog was showing
        if (savedInstanceState != null) {
            if (moreViewModel.shouldShowThemeDialog() == true) {
                showThemeDialog()
            }
        }
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Must be called before onViewCreated for the injected model to be kept, because onViewCreated
     * creates one only when the field is still unset.
     */
    @TestOnly
    fun setViewModel(model: AboutViewModel) {
        moreViewModel = model
    }

    /**
     * Each switch gets its checked state from stored settings before its listener is attached, so
     * seeding it neither records analytics nor writes the setting back.
     */
    private fun bindListeners() {
        // About button
        binding?.tvAbout?.setOnClickListener { onAboutClicked(it) }
        binding?.tvEmailLogs?.setOnClickListener { onEmailLogsClicked(it) }
        binding?.switchCollectUsageData?.isChecked = moreViewModel.isAnalyticsEnabled()
        binding?.switchCollectUsageData?.setOnCheckedChangeListener { buttonView, isChecked -> onAnalyticsChanged(buttonView, isChecked) }
        binding?.tvHelp?.setOnClickListener { onHelpClicked(it) }
        binding?.includeToolbar?.btnBack?.setOnClickListener { onBackClicked(it) }
        binding?.tvMigration?.setOnClickListener { onMigrationClicked(it) }
        binding?.layoutTheme?.setOnClickListener { onThemeClicked(it) }
        binding?.switchEnhancedLogs?.isChecked = moreViewModel.isEnhancedLogs()
        binding?.switchEnhancedLogs?.setOnCheckedChangeListener { buttonView, isChecked -> onEnhancedLogsChanged(buttonView, isChecked) }
        // Test crash entry is hidden
        binding?.tvTestCrash?.visibility = View.GONE
        binding?.dividerTestCrash?.visibility = View.GONE
        // The listener is still attached, but the row is GONE and so receives no taps.
        binding?.tvTestCrash?.setOnClickListener { onTestCrashClicked(it) }

        // BLE
        binding?.tvFidoBle?.setOnClickListener { onFidoBleClicked(it) }

        // FIDO Passkey
        binding?.tvEnablePasskey?.setOnClickListener { onPasskeyEnableClicked(it) }
        binding?.tvSelectTenant?.setOnClickListener { onTenantClicked(it) }
        binding?.layoutMockChallenge?.setOnClickListener { onChallengeClicked(it) }
        binding?.layoutAddAccount?.setOnClickListener { onHomeRowClicked(it) }
        binding?.tvAppPermissions?.setOnClickListener { onPermissionsClicked(it) }
    }

    private fun onAboutClicked(view: View) {
        findNavController().navigateSafely(R.id.action_navigation_more_to_aboutFragment)
    }

    private fun onEmailLogsClicked(view: View) {
        addAnalytics("EVENT_EMAIL_LOGS", TAG)
        // The log file comes from the view model and is handed to ActivityUtils to be sent by
        // email.
        ActivityUtils.emailLogs(this, moreViewModel.getLogFile(requireContext()))
    }

    private fun onHelpClicked(view: View){
        addAnalytics("PAGE_HELP", TAG)
        ActivityUtils.openUrl(requireActivity(), getString(R.string.help_url))
    }

    /**
     * Goes to the token home screen when the view model allows it, otherwise pops the back stack.
     * If the fragment has no context, nothing happens.
     */
    private fun onBackClicked(view: View){
        addAnalytics("EVENT_MORE_BACK_BUTTON", TAG)
        context?.let {
            if(::moreViewModel.isInitialized && moreViewModel.canNavigateHome(it)) {
                findNavController().navigateSafely(R.id.action_navigation_more_to_navigation_token_home)
            } else {
                findNavController().navigateUp()
            }
        }
    }

    private fun onMigrationClicked(view: View){
        showMigrationDialog()
    }

    private fun onThemeClicked(view: View){
        showThemeDialog()
    }

    private fun onEnhancedLogsChanged(
        buttonView: CompoundButton?,
        isChecked: Boolean
    ){
        // The event name follows the new switch state; for example, turning the switch on records
        // EVENT_ENABLE_ENHANCED_LOGS before the setting is stored.
        addAnalytics(if (isChecked) "EVENT_ENABLE_ENHANCED_LOGS" else "EVENT_DISABLE_ENHANCED_LOGS", TAG)
        moreViewModel.setEnhancedLogs(isChecked)
    }

    private fun onAnalyticsChanged(
        buttonView: CompoundButton?,
        isChecked: Boolean
    ){
        // addAnalytics and writeLog run before setAnalyticsEnabled, so both run while the previous
        // setting is still the stored one.
        addAnalytics(if (isChecked) "EVENT_ENABLE_COLLECT_USAGE_DATA" else "EVENT_DISABLE_COLLECT_USAGE_DATA", TAG)
        moreViewModel.writeLog(if (isChecked) "Analytics enabled" else "Analytics disabled")
        moreViewModel.setAnalyticsEnabled(isChecked)
    }

    private fun onTestCrashClicked(view: View) {
        addAnalytics("EVENT_TEST_CRASH_BUTTON", TAG)
        // Throws from the click handler on the main thread, so the exception is uncaught and ends
        // the app.
        throw RuntimeException("Test Crash")
    }

    private fun onFidoBleClicked(view: View?) {
        // Picks the event by comparing the row's current text with the enable label that
        // updateBleSection sets when permission is granted; any other text counts as a disable
        // click. ActivityUtils does the actual toggle.
        if(binding?.tvFidoBle?.text?.toString() == getString(R.string.more_enable_ble_for_fido_text)){
            AnalyticsTracker.trackEvent("EVENT_FIDO_BLE_ENABLE_CLICK")
        }
        else {
            AnalyticsTracker.trackEvent("EVENT_FIDO_BLE_DISABLE_CLICK")
        }
        ActivityUtils.toggleFidoBle(requireContext())
    }

    private fun onPasskeyEnableClicked(view: View) {
        DebugLogger.log("Enable passkey from app settings clicked from More")
        AnalyticsTracker.trackEvent("EVENT_ENABLE_PASSKEY_MORE")
        PasskeyUtils.enablePasskey(requireContext())
    }

    private fun onTenantClicked(view: View) {
        showTenantDialog()
    }

    private fun onChallengeClicked(view: View) {
        showChallengeDialog()
    }

    /**
     * Fetches accounts, then reads the repository's current authenticator list. If it has entries,
     * it fetches once more before going to the welcome screen; otherwise it navigates straight
     * away. Each fetch shows a progress dialog that is dismissed in its callback.
     */
    private fun onHomeRowClicked(view: View) {
        // Captured once as a non-null local so both nested callbacks reuse it; a detached fragment
        // returns early before any fetch.
        val context = context ?: return
        showAuthProgress()
        homeViewModel.fetchAccounts(context) {
            dismissAuthProgressDialogs()
            val repository = AuthenticatorRepository.getInstance()
            val authenticatorResult = repository.getAuthenticatorResult(context)
            val authenticators = authenticatorResult.value
            // The list value may be null; isNullOrEmpty treats null and empty alike, and both skip
            // the second fetch.
            if (!authenticators.isNullOrEmpty()) {
                showAuthProgress()
                homeViewModel.fetchAccounts(context) {
                    dismissAuthProgressDialogs()
                    findNavController().navigateSafely(R.id.action_navigation_more_to_navigation_welcome)
                }
            } else {
                findNavController().navigateSafely(R.id.action_navigation_more_to_navigation_welcome)
            }
        }
    }

    private fun onPermissionsClicked(view: View) {
        findNavController().navigateSafely(R.id.action_navigation_more_to_app_permission)
    }

    /**
     * Every view change goes through binding?., so this must run after onCreateView has set the
     * binding.
     */
    private fun setupViews(){
        addAnalytics("PAGE_MORE", TAG)
        // A missing argument gives null, which takes the else branch just like false. In that case
        // the whole toolbar becomes INVISIBLE and still takes space, whereas true hides only the
        // title.
        val inbound = arguments?.getBoolean("moreScreen")
        if(inbound == true){
            binding?.includeToolbar?.tvTitle?.visibility = View.GONE
        } else {
            binding?.includeToolbar?.root?.visibility = View.INVISIBLE
        }

        // Handling the visibility of Migration Section.
        if(baseViewModel.isFeatureEnabled(requireContext())) {
            binding?.tvMigration?.visibility = View.VISIBLE
            binding?.dividerMigration?.visibility = View.VISIBLE
        } else {
            binding?.tvMigration?.visibility = View.GONE
            binding?.dividerMigration?.visibility = View.GONE
        }

        // Both resource arrays are read before the theme observer is registered, because
        // showThemeName indexes themeNames with !!.
        themeNames = resources.getStringArray(R.array.theme_array)
        authChallengeNames = resources.getStringArray(R.array.auth_challenge_list)
        moreViewModel.loadSettings(requireContext())
        // loadSettings runs before the observer is attached. Observing with viewLifecycleOwner
        // stops updates once the view is destroyed.
        moreViewModel.themeName.observe(viewLifecycleOwner) { showThemeName(it) }

        // Mock challenge and add account rows are hidden
        binding?.layoutMockChallenge?.visibility = View.GONE
        binding?.layoutAddAccount?.visibility = View.GONE


        // PASSKEY Setup
        if(ActivityUtils.isPasskeySupported(requireContext())) {
            binding?.layoutPasskeyNotSupported?.visibility = View.GONE
            binding?.tvEnablePasskey?.alpha = 1f
            binding?.tvEnablePasskey?.isEnabled = true
            updatePasskeyVisibility()

            setupLinkText(binding?.tvPasskeySubtitle, getString(R.string.enable_passkey_provider_subtitle), getString(
                R.string.enable_passkey_provider_subtitle_hyperlink), getString(R.string.passkey_link))
        } else {
            binding?.tvEnablePasskey?.alpha = 0.3f
            binding?.tvEnablePasskey?.isEnabled = false
            updatePasskeyVisibility()

            setupLinkText(binding?.tvPasskeySubtitle, getString(R.string.passkey_not_supported), getString(R.string.passkey_not_supported_hyperlink),
                getString(R.string.passkey_link))
        }

        // FIDO BLE Setup
        if (moreViewModel.isFidoEnabled()) {
            binding?.tvFidoPasskeyStatus?.text = getString(R.string.fido_passkey_enable_text)
            binding?.tvFidoBle?.isEnabled = true
            binding?.tvFidoBle?.alpha = 1f
            binding?.tvFidoPasskeyStatus?.contentDescription = getString(R.string.fido_passkey_enable_text)
            // The BLE section stays hidden whether or not a scan session is running
            if (ScanSession.getInstance().isRunning()) {
                binding?.layoutBleSection?.visibility = View.GONE
            } else {
                binding?.layoutBleSection?.visibility = View.GONE
            }
        } else {
            binding?.tvFidoPasskeyStatus?.text = getString(R.string.fido_passkey_disable_text)
            binding?.tvFidoBle?.isEnabled = false
            binding?.tvFidoBle?.alpha = 0.3f
            binding?.tvFidoPasskeyStatus?.contentDescription = getString(R.string.fido_passkey_disable_text)
            binding?.layoutBleSection?.visibility = View.GONE
        }
        // Each Bluetooth toggle value is forwarded to onBluetoothToggled for as long as the view
        // lifecycle is active.
        fidoBleViewModel.bluetoothEnabled.observe(viewLifecycleOwner) {
            onBluetoothToggled(it)
        }

        // BLE Link setup
        setupLinkText(binding?.tvFidoBluetoothInfo, getString(R.string.fido_bluetooth_info), getString(R.string.fido_setup_guide), getString(R.string.fido_help_link))
    }

    /**
     * Registers the hardware back handler with this fragment as its lifecycle owner, so the
     * dispatcher removes it when the fragment is destroyed.
     */
    override fun onAttach(context: Context){
        super.onAttach(context)
        // Override the Hardware Back Key
        val onBackPressedCallback: OnBackPressedCallback =
            object : OnBackPressedCallback(true /* enabled by default */) {
                override fun handleOnBackPressed() {
                    // Handle the back button event
                    if(::moreViewModel.isInitialized && moreViewModel.canNavigateHome(context)) {
                        findNavController().navigateSafely(R.id.action_navigation_more_to_navigation_token_home)
                    } else {
                        // Disabling the callback before calling onBackPressed lets the dispatcher
                        // pass the event to the next handler instead of back into this one. The
                        // callback stays disabled afterwards.
                        isEnabled = false
                        requireActivity().onBackPressed()
                    }
                }
            }
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            onBackPressedCallback
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates without attaching to the container because the fragment manager adds the
        // returned root itself. The binding's lifecycle owner is the fragment, not its view
        // lifecycle.
        binding = DataBindingUtil.inflate<FragmentMoreBinding>(inflater, R.layout.fragment_more, container, false)
        binding?.lifecycleOwner = this@MoreFragment
        return binding?.root
    }

    override fun onResume() {
        super.onResume()
        // Re-checked on every resume so a Bluetooth permission granted or revoked in system
        // settings shows on return.
        updateBleSection()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The flag is stored in the view model rather than outState, and onActivityCreated reads
        // it back. The isInitialized check covers a save that happens before onViewCreated has
        // run.
        if (::moreViewModel.isInitialized) {
            moreViewModel.saveThemeDialogState(isThemeDialogShowing)
        }
        super.onSaveInstanceState(outState)
    }

    private fun setupLinkText(textView: TextView?, text : String, linkPart: String, url:String){
        // LinkMovementMethod is what makes the ClickableSpan from applyLinkSpan respond to taps.
        // After the span is applied, the view is passed to ViewUtils.refreshLinks.
        textView?.setMovementMethod(LinkMovementMethod.getInstance())
        applyLinkSpan(text, linkPart, textView, url)
        ViewUtils.refreshLinks(textView)
    }

    /**
     * Launches the system request to turn Bluetooth on.
     */
    private val enableBluetoothLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> onBluetoothEnableResult(result) }

    /**
     * RESULT_OK stores BLE as enabled and requests START only if Bluetooth is actually on, with a
     * null answer counted as off. Any other result, such as the user declining, stores BLE as
     * disabled.
     */
    private fun onBluetoothEnableResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            moreViewModel.setBleEnabled(true)
            if (ActivityUtils.isBluetoothOn(requireContext()) == true) {
                homeActivityViewModel.requestBleAction(FidoBleAction.START)
            }
        } else {
            moreViewModel.setBleEnabled(false)
        }
    }

    /**
     * Null emissions are ignored. true launches the system enable-Bluetooth request and leaves the
     * stored flag to onBluetoothEnableResult; false stores disabled at once.
     */
    private fun onBluetoothToggled(isEnabled: Boolean?) {
        if (isEnabled == null) return

        if (isEnabled) {
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            enableBluetoothLauncher.launch(intent)
        } else {
            moreViewModel.setBleEnabled(false)
        }
    }

    /**
     * Decides on the runtime Bluetooth permission, not the adapter state. With permission, the row
     * shows the enable label, the flag is stored as enabled, and BLE actions observed by
     * fidoBleViewModel are forwarded to homeActivityViewModel. Without it, the row shows the
     * disable label and STOP is sent.
     */
    private fun updateBleSection() {
        val context = requireContext()
        val bleEnabled = context.hasBluetoothPermission()

        if (bleEnabled) {
            showBleStatus(getString(R.string.more_enable_ble_for_fido_text))

            binding?.tvFidoBle?.contentDescription = getString(R.string.more_enable_ble_for_fido_text)
            moreViewModel.setBleEnabled(true)
            fidoBleViewModel.observeBleAction(requireContext()) { action ->
                homeActivityViewModel.requestBleAction(action)
            }
        } else {
            showBleStatus(getString(R.string.more_disable_ble_for_fido_text))
            binding?.tvFidoBle?.contentDescription = getString(R.string.more_disable_ble_for_fido_text)
            moreViewModel.setBleEnabled(false)

            // Stop FIDO BLE actions
            homeActivityViewModel.requestBleAction(FidoBleAction.STOP)
        }
    }


    /**
     * The FIDO BLE layout ends up GONE either way. The support check only decides between sending
     * START, and then only with Bluetooth permission, and sending STOP.
     */
    private fun updatePasskeyVisibility() {
        val passkeySupported = ActivityUtils.isFidoBleSupported(requireContext())
        if (passkeySupported) {
            binding?.layoutFidoBle?.visibility = View.GONE

            if (context?.hasBluetoothPermission() == true) {
                homeActivityViewModel.requestBleAction(FidoBleAction.START)
            }
        } else {
            binding?.layoutFidoBle?.visibility = View.GONE

            homeActivityViewModel.requestBleAction(FidoBleAction.STOP)
        }
    }

    /**
     * Android 12 (API S) and later check the runtime BLUETOOTH_CONNECT permission; older versions
     * check BLUETOOTH, which is granted at install time.
     */
    fun Context.hasBluetoothPermission(): Boolean {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_CONNECT
        } else {
            Manifest.permission.BLUETOOTH
        }

        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * requireActivity and requireContext are called at click or draw time, not at creation, so
     * they throw if the fragment is detached then. Links are coloured teal_200 with the default
     * underline removed.
     */
    private fun createLinkSpan(url: String = ""): ClickableSpan {
        return object : ClickableSpan() {
            override fun onClick(view: View) {
                ActivityUtils.openUrl(requireActivity(), url)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = requireContext().getColor(R.color.teal_200)
                ds.isUnderlineText = false
            }
        }
    }

    /**
     * Finds linkText inside text ignoring case, by lowercasing both with the default locale, and
     * spans that range of the original text. For example, "Read the guide" with "Guide" gives
     * start 9 and end 14. If linkText is absent, start is -1, setSpan throws, the trace is printed
     * and the view's text is left unchanged.
     */
    private fun applyLinkSpan(text: String, linkText: String, textView: TextView?, url: String) {
        try {
            val lowerCaseText = text.lowercase(Locale.getDefault())
            val lowerCaseLinkText = linkText.lowercase(Locale.getDefault())
            val linkTextStartIndex = lowerCaseText.indexOf(lowerCaseLinkText, 0, false)
            val linkTextEndIndex: Int = linkTextStartIndex + lowerCaseLinkText.length
            val ss = SpannableString(text)
            ss.setSpan(
                createLinkSpan(url),
                linkTextStartIndex, linkTextEndIndex,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            textView?.text = ss
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Underlines the whole string (flags 0) and colours the row teal_200, so the row looks like a
     * link in both the enable and disable states.
     */
    private fun showBleStatus(status: String) {
        val content = SpannableString(status)
        content.setSpan(UnderlineSpan(), 0, status.length, 0)
        binding?.tvFidoBle?.setTextColor(requireContext().getColor(R.color.teal_200))
        binding?.tvFidoBle?.text = content
    }

    /**
     * Migration
     */

    private fun showMigrationDialog(){
        // Shown with a close button and not cancelable, so back presses and outside taps do not
        // dismiss it. The outcome comes back through onMigrationResult, since this fragment is
        // passed as listener.
        val options = MigrationDialog.Options().apply {
            showCloseButton = true
        }
        migrationDialog = MigrationDialog.newInstance(options, this)
        migrationDialog?.isCancelable = false
        migrationDialog?.show(parentFragmentManager, MIGRATION_DIALOG_KEY)
    }

    /**
     * Only MIGRATION_SUCCESS navigates to token home; every other status leaves the user on this
     * screen.
     */
    override fun onMigrationResult(status: MigrationDialog.MigrationStatus) {
        when (status) {
            MigrationDialog.MigrationStatus.MIGRATION_SUCCESS -> {
                findNavController().navigateSafely(R.id.action_navigation_more_to_navigation_token_home)
            }

            else -> {
            }
        }
    }

    /**
     * Auth Challenge Dialog
     */
    private fun onPushChallengeReceived(challenge: AuthChallengeContainer?) {
        // A null challenge is ignored; any other is passed to handleAuthChallenge.
        challenge?.let {
            handleAuthChallenge(it)
        }
    }

    override fun respondAuthChallenge(approve: Boolean) {
    }

    override fun resetChallengeState(){
    }

    /**
     * Opens with no item checked (-1) and resets authChallengeIndex to match, so a choice from an
     * earlier opening is not reused.
     */
    private fun showChallengeDialog() {
        isChallengeDialogShowing = true
        authChallengeIndex = -1
        context?.let { ct ->
            MaterialAlertDialogBuilder(ct)
                .setTitle(R.string.mock_select_auth_challenge)
                .setSingleChoiceItems(authChallengeNames, -1) { _, which ->
                    onChallengeSelected(which)
                }
                .setOnDismissListener {
                    onChallengeDismissed()
                }
                .setPositiveButton(R.string.mock_auth_challenge_button) { dialog, _ ->
                    onChallengeConfirmed(dialog, ct)
                }
                .show()
        }
    }


    private fun onChallengeSelected(which: Int) {
        authChallengeIndex = which
    }

    private fun onChallengeDismissed() {
        isChallengeDialogShowing = false
    }

    /**
     * Calling dismiss also fires the dialog's dismiss listener, which clears the same flag again.
     */
    private fun onChallengeConfirmed(dialog: DialogInterface, context: Context) {
        // Dismiss the dialog after confirming the data
        dialog.dismiss()
        isChallengeDialogShowing = false

        // Start the mock challenge
        authChallengeNames?.getOrNull(authChallengeIndex)?.let { selectedAuthChallenge ->
            moreViewModel.startMockChallenge(context, selectedAuthChallenge)
        }
    }

    /**
     * Theme Dialog
     */
    private fun showThemeDialog() {
        isThemeDialogShowing = true
        // The current themeIndex preselects the stored theme in the list. Picking an item applies
        // it at once; there is no confirm button.
        context?.let { ct ->
            val dialogBuilder = MaterialAlertDialogBuilder(ct)
                .setTitle(R.string.app_theme)
                .setSingleChoiceItems(themeNames, themeIndex) { dialog, index ->
                    onThemeChosen(dialog, index)
                }
            dialogBuilder.setOnDismissListener {
                onThemeDismissed()
            }

            val dialog = dialogBuilder.create()
            // Once the dialog is showing, its window's decor view is passed to
            // ViewUtils.setLightStatusBar with the current dark-theme state, so the status bar
            // matches the theme.
            dialog.setOnShowListener {
                dialog.window?.let { window ->
                    window.decorView?.let{
                        ViewUtils.setLightStatusBar(it, ActivityUtils.isDarkTheme())
                    }
                }
            }
            dialog.show()
        }
    }

    /**
     * The list position is used directly as the ThemeOption ordinal; for example, position 2
     * applies THEME_DARK. The flag is cleared before dismiss, and the dismiss listener then clears
     * it again.
     */
    private fun onThemeChosen(dialog: DialogInterface, index: Int) {
        themeIndex = index
        selectedThemeName = themeNames!![themeIndex]
        moreViewModel.setTheme(ThemeOption.values()[themeIndex], TAG)
        isThemeDialogShowing = false
        dialog.dismiss()
    }

    private fun onThemeDismissed() {
        isThemeDialogShowing = false
    }


    /**
     * Compares the stored name with each constant's enum name. An unknown name falls back to the
     * system default ordinal; for example, "THEME_LIGHT" gives 1, while "light" gives 0.
     */
    private fun themeToIndex(themeName : String):Int {
        var indexOfTheme = ThemeOption.THEME_SYSTEM_DEFAULT.ordinal

        if(themeName == ThemeOption.THEME_SYSTEM_DEFAULT.toString()) {
            indexOfTheme = ThemeOption.THEME_SYSTEM_DEFAULT.ordinal
        } else if(themeName == ThemeOption.THEME_LIGHT.toString()) {
            indexOfTheme = ThemeOption.THEME_LIGHT.ordinal
        } else if(themeName == ThemeOption.THEME_DARK.toString()) {
            indexOfTheme = ThemeOption.THEME_DARK.ordinal
        }
        return indexOfTheme
    }

    /**
     * A null name leaves both themeIndex and the label unchanged. Otherwise both are updated, so
     * the next theme dialog preselects the stored theme.
     */
    private fun showThemeName(themeName : String?){
        themeName?.let {
            themeIndex = themeToIndex(it)
            binding?.tvThemeName?.text = themeNames!![themeIndex]
        }
    }

    /**
     * Tenant Dialog
     */
    private fun showTenantDialog() {
        // Lists each distinct tenant from the repository's authenticators, sorted, in a bottom
        // sheet; a tap goes to onTenantSelected. If the repository returns null, the sheet still
        // opens but has no adapter. Any exception is printed, and the sheet is not shown if it
        // happens before show.
        try {
            val layoutInflater = LayoutInflater.from(context)

            var bottomSheetDialog: BottomSheetDialog? = null

            val dialogBinding: DialogPreEnablementSelectBinding? =
                DataBindingUtil.inflate(
                    layoutInflater,
                    R.layout.dialog_pre_enablement_select,
                    null,
                    false
                )

            // The sheet is created only when an activity is present; without one, the later ?.
            // calls skip setting content and showing it.
            activity?.let { ct -> bottomSheetDialog = BottomSheetDialog(ct) }

            if (dialogBinding != null) {
                bottomSheetDialog?.let { dialog -> dialog.setContentView(dialogBinding.root) }

                val authenticators = AuthenticatorRepository.getInstance().getAuthenticators(requireContext())
                authenticators?.let {
                    val tenantList = ArrayList<String>()
                    // contains skips repeats, so two authenticators with the same tenant give one
                    // row. The later sort uses String natural order, which is case-sensitive.
                    for (auth in authenticators) {
                        if (!tenantList.contains(auth.userAccount.tenant)) {
                            val tenant: String = auth.userAccount.tenant
                            tenantList.add(tenant)
                        }
                    }
                    // Sort tenants
                    val itemList = tenantList.toTypedArray()
                    itemList.sort()
                    val tenantAdapter = TenantAdapter(
                        itemList,
                        requireContext()
                    )
                    // Copied into a val so the click lambda captures the sheet instance as it is
                    // at this point.
                    val sheetDialog = bottomSheetDialog
                    tenantAdapter.setOnItemClickListener { itemText, _ ->
                        onTenantSelected(authenticators, sheetDialog, itemText)
                    }
                    dialogBinding.rvFidoPreEnablementTenant.adapter = tenantAdapter
                }
                bottomSheetDialog?.show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Enables passkey only for the first authenticator whose tenant equals the tapped text, then
     * stops looking. The sheet is dismissed right away instead of waiting for the callback. The
     * callback reports success or the error code by toast only if the fragment still has an
     * activity.
     */
    private fun onTenantSelected(authenticators: List<MfaAuthenticator>, bottomSheetDialog: BottomSheetDialog?, itemText: String) {
        Log.i(TAG, "On Enablement Tenant Select Click: " + itemText)
        for (authenticator in authenticators) {
            if (authenticator.userAccount.tenant == itemText) {
                AuthenticatorRepository.getInstance().enablePasskeyFor(authenticator, true, object : AuthenticatorRepository.Callback {
                    override fun onSuccess(mfaAuthenticator: MfaAuthenticator) {
                        activity?.let { ct ->
                            ActivityUtils.showToast(ct, ct.getString(R.string.passkey_enablement_succeeded_text) + " " + mfaAuthenticator.userAccount.tenant)
                        }
                    }

                    override fun onFailure(errorCode: Int) {
                        activity?.let { ct ->
                            ActivityUtils.showToast(ct, ct.getString(R.string.passkey_enablement_failed_text) + " " + errorCode)
                        }
                    }
                })
                break
            }
        }
        if (bottomSheetDialog != null) {
            bottomSheetDialog.dismiss()
        }
    }

    companion object {
        /**
         * Simple class name, used as the analytics and log tag throughout this screen.
         */
        val TAG: String = MoreFragment::class.java.simpleName
        private const val MIGRATION_DIALOG_KEY = "SHOW_MIGRATION_DIALOG_MORE_SCREEN"
    }

    /**
     * Declaration order sets the ordinals that index theme_array and that onThemeChosen passes to
     * setTheme. Reordering the constants changes which theme each list entry applies.
     */
    enum class ThemeOption {
        THEME_SYSTEM_DEFAULT,
        THEME_LIGHT,
        THEME_DARK
    }
}
