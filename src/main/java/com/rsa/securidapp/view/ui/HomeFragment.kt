/*
 * Decides on arrival whether the user goes to the license screen or the home view model starts,
 * and supplies the navigation targets for the callbacks it overrides from BaseFragment. The view
 * model is created in onCreate unless setViewModel already set one, then registered with the base
 * class; onViewCreated reads it, so that order of calls must hold.
 */
package com.rsa.securidapp.view.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.VisibleForTesting
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import base.BaseFragment
import base.HomeViewModel
import com.rsa.securidapp.R
import common.ViewModelFactory
import databinding.FragmentHomeBinding
import lh.navigate

class HomeFragment : BaseFragment() {

    /**
     * Set either by setViewModel before onCreate or by the provider inside onCreate; the
     * isInitialized guard there keeps an injected model.
     */
    lateinit var homeViewModel: HomeViewModel

    /**
     * Null until onCreateView runs.
     */
    var binding: FragmentHomeBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_home, container, false)
        // Giving the binding a lifecycle owner lets LiveData used in the layout update the views.
        binding?.lifecycleOwner = this
        return binding?.root

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(!::homeViewModel.isInitialized) {
            homeViewModel =
                ViewModelProvider(this, ViewModelFactory.create(HomeViewModel())).get(
                    HomeViewModel::class.java
                )
        }
        registerViewModel(homeViewModel)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When a license is needed the fragment navigates away at once, so setupViews and start
        // are skipped.
        if (homeViewModel.needsLicense()) {
            navigate(findNavController(), R.id.action_navigation_home_to_licenseFragment)
        } else {
            setupViews()

            homeViewModel.start(requireContext())
        }
    }

    override fun onRefresh() {
        refreshState()
    }

    override fun navigateToDeviceSafe() {
        navigate(findNavController(), R.id.action_navigation_home_to_navigation_device_safe)
    }

    override fun navigateToTokenHome() {
        navigate(findNavController(), R.id.action_navigation_home_to_navigation_token_home)
    }

    override fun onMigrationRequested() {
        // Both migration and register requests lead to the same welcome destination.
        navigate(findNavController(), R.id.action_navigation_home_to_navigation_welcome)
    }

    override fun navigateToRegister() {
       navigate(findNavController(), R.id.action_navigation_home_to_navigation_welcome)
    }

    @VisibleForTesting
    fun setViewModel(model: HomeViewModel) {
        this.homeViewModel = model
    }
}
