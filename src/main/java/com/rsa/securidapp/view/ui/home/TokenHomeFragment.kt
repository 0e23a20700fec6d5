package com.rsa.securidapp.view.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.databinding.DataBindingUtil
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.rsa.mfasecuridlib.authenticator.policy.FeaturePolicy
import com.rsa.securidapp.R
import com.rsa.securidapp.view.ui.base.BaseTokenHomeFragment.Companion.ADD_ACCOUNT_FROM_TOKEN_HOME_TAG
import com.rsa.securidapp.view.ui.base.BaseTokenHomeFragment.Companion.ADD_ACCOUNT_TAG
import lh.navigate
import tokens.TokenCount

/**
 * The token home: the list of tokens with their live codes, their menu (rename, delete, details,
 * PIN), the import of a token link the app was opened with, adding an account and the reset of the app.
 */
class TokenHomeFragment : TokenHomeListFragment() {
    /** Expiring tokens are announced once, when the screen first opens; not again on the way back to it. */
    private var expiryChecked = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.token_home, container, false)
        binding.lifecycleOwner = viewLifecycleOwner
        tokenAdapter = TokenCount(this)
        binding.tokenListView.layoutManager = LinearLayoutManager(requireContext())
        binding.tokenListView.adapter = tokenAdapter
        binding.toolbarTokenHome.inflateMenu(R.menu.token_home)
        binding.toolbarTokenHome.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.resetApp -> showResetDialog()
                R.id.addAccount -> navigate(
                    NavHostFragment.findNavController(this), R.id.action_navigation_token_home_to_navigation_register,
                    bundleOf(ADD_ACCOUNT_TAG to true, ADD_ACCOUNT_FROM_TOKEN_HOME_TAG to true)
                )
            }
            true
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeTokens()
        homeViewModel.loadTokens(requireContext())
        // A link the app was opened with comes first: a dialog in front would hold off the sign-in request it leads to.
        if (savedInstanceState == null && !expiryChecked && homeViewModel.pendingUrl() == null) checkTokenExpiry()
        expiryChecked = true
    }

    private fun observeTokens() {
        homeViewModel.tokens.observe(viewLifecycleOwner) { tokens ->
            tokenAdapter?.setTokens(tokens)
            showOtpScreen(true)
            scheduleBiometricCheck()
        }
        homeViewModel.codeUpdate.observe(viewLifecycleOwner) { token ->
            if (token != null) tokenAdapter?.refreshItem(token, true)
        }
        homeViewModel.importResult.observe(viewLifecycleOwner) { result ->
            if (result != null) {
                homeViewModel.importResult.value = null
                handleMfaTokenResult(result)
            }
        }
        homeViewModel.renameResult.observe(viewLifecycleOwner) { token ->
            if (token != null) {
                homeViewModel.renameResult.value = null
                postRenameResult(token)
            }
        }
        homeViewModel.removedToken.observe(viewLifecycleOwner) { tokenId ->
            if (tokenId != null) {
                homeViewModel.removedToken.value = null
                onTokenRemoved(tokenId)
            }
        }
        homeViewModel.pinStatus.observe(viewLifecycleOwner) { status ->
            if (status != null) {
                homeViewModel.pinStatus.value = null
                handleMfaAuthPinStatus(status)
            }
        }
        homeViewModel.message.observe(viewLifecycleOwner) { message ->
            if (message != null) {
                homeViewModel.message.value = null
                showMessageDialog(requireContext(), childFragmentManager, message.first, message.second)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        preventScreenCapture(this, true)
        tokenAdapter?.start()
        importPendingUrl()
    }

    override fun onPause() {
        super.onPause()
        tokenAdapter?.stop()
        preventScreenCapture(this)
    }

    /** The list replaces the loading view; its first showing starts FIDO. */
    override fun showOtpScreen(show: Boolean) {
        if (show && binding.contentView.visibility != View.VISIBLE) {
            binding.loadingView.visibility = View.GONE
            binding.contentView.visibility = View.VISIBLE
            onTokenHomeVisible(true)
        }
    }

    /** Starts FIDO over Bluetooth when an account's policy allows it, and stops it otherwise. */
    fun initFido() {
        val allowed = homeViewModel.tokens.value.orEmpty().any { token ->
            homeViewModel.getAuthenticator(token.tokenId)?.getCachedAuthenticatorPolicies(FeaturePolicy::class.java)
                ?.any { it.isFeatureEnabled(FeaturePolicy.Feature.FidoBle) } == true
        }
        fidoBleViewModel.notifyObservers(allowed, requireContext(), childFragmentManager) {
            homeActivityViewModel.requestBleAction(it)
        }
    }
}
