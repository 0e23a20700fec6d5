package hh

/**
 * What the app's screens share about the current session, above all the camera scan: a scanner
 * reads a code only while [isActive], and the first code read clears it.
 */
class ScanSession private constructor() {
    /** A QR code scan is under way. */
    @Volatile
    var isActive = false

    /** An account of a tenant that allows passkeys has none yet ([AuthenticatorRepository]). */
    @Volatile
    var preEnablementAvailable = false

    /** The user refused the camera for good (the system no longer asks). */
    var isPermissionDenied = false
        private set

    /** The scanner was opened from the add-account screen to register an account. */
    var fromTokenHome = false
        private set

    fun isRunning() = isActive

    fun isPreEnablementAvailable() = preEnablementAvailable

    fun setCameraPermissionDenied(denied: Boolean) {
        isPermissionDenied = denied
    }

    fun setAddFromTokenHome(add: Boolean) {
        fromTokenHome = add
    }

    companion object {
        @JvmField
        val instance = ScanSession()

        @JvmStatic
        fun getInstance() = instance
    }
}
