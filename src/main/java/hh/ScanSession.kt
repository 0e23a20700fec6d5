package hh

/** What the app's screens share about the current session. */
class ScanSession private constructor() {
    /** A QR code scan is under way. */
    @Volatile
    var isActive = false

    /** An account of a tenant that allows passkeys has none yet ([AuthenticatorRepository]). */
    @Volatile
    var preEnablementAvailable = false

    fun isRunning() = isActive

    fun isPreEnablementAvailable() = preEnablementAvailable

    companion object {
        private val instance = ScanSession()

        @JvmStatic
        fun getInstance() = instance
    }
}
