package lh

enum class AuthType { FRESH_INSTALL, AUTHENTICATION }

/** Marks the start of an authentication flow of a given kind in the usage events. */
object AuthFlowLauncher {
    fun launch(forQrCode: Boolean, type: AuthType, tag: String? = null) =
        AnalyticsTracker.trackEvent("AUTH_FLOW_${type.name}" + if (forQrCode) "_QR" else "", tag)
}
