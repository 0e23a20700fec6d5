package base

import android.content.Context

/** The start-up router: licence first, then the route of [BaseViewModel.nextRoute]. */
class HomeViewModel : BaseViewModel() {

    fun needsLicense(): Boolean = !isLicenseAccepted()

    fun start(context: Context) = next(context)
}
