package base

import androidx.fragment.app.Fragment
import lh.AnalyticsTracker
import lh.DebugLogger

/**
 * Base of the start-up screens. A registered view model's routes reach the navigation callbacks;
 * each `navigateToX` spelling hands on to its `onNavigateToX` twin, so a screen overrides either.
 */
open class BaseFragment : Fragment() {
    private var viewModel: BaseViewModel? = null

    fun registerViewModel(vm: BaseViewModel) {
        viewModel = vm
        vm.attach(this)
        vm.routeEvents.observe(this) { route ->
            if (route != null) {
                vm.consumed()
                dispatch(route)
            }
        }
    }

    private fun dispatch(route: Route) = when (route) {
        Route.REFRESH -> onRefresh()
        Route.DEVICE_SAFE -> navigateToDeviceSafe()
        Route.TOKEN_HOME -> navigateToTokenHome()
        Route.MIGRATION -> onMigrationRequested()
        Route.REGISTER -> navigateToRegister()
        Route.COLLECT_USAGE -> onShowCollectUsage()
    }

    /** Logs the screen's page event. */
    protected fun setupViews(page: String = javaClass.simpleName.removeSuffix("Fragment").uppercase()) =
        logEvent("PAGE_$page")

    /** Runs the registered model's routing again. */
    protected fun refreshState() {
        viewModel?.next(requireContext())
    }

    /** After the licence: the usage question while it is unanswered, then the next route. */
    protected fun proceedAfterAccept() {
        val vm = viewModel ?: return
        if (vm.isUsageAnswered()) navigateNext() else onShowCollectUsage()
    }

    protected fun navigateNext() {
        viewModel?.next(requireContext())
    }

    fun logMessage(message: String) = DebugLogger.log(message)

    fun logEvent(event: String) = AnalyticsTracker.trackEvent(event)

    open fun onRefresh() {}
    open fun navigateToDeviceSafe() = onNavigateToDeviceSafe()
    open fun navigateToTokenHome() = onNavigateToTokenHome()
    open fun navigateToRegister() = onNavigateToRegister()
    open fun onMigrationRequested() = onNavigateToNext()
    open fun onShowCollectUsage() {}
    open fun onNavigateToNext() {}
    open fun onNavigateToTokenHome() {}
    open fun onNavigateToRegister() {}
    open fun onNavigateToDeviceSafe() {}
}
